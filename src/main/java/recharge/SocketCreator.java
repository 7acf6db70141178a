package recharge;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** Form data for RechargeClient's card POST. */
final class SocketCreator {
    private SocketCreator() {
    }

    /** The map as "k=v&k=v", names and values URL-encoded (application/x-www-form-urlencoded). */
    static String buildPostData(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (data.length() > 0) {
                data.append('&');
            }
            data.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return data.toString();
    }
}
