/*
 * Sets up the shared auth handler for server challenges: status 401, the WWW-Authenticate header,
 * and the config's target preferred schemes.
 */
package http.request;

import httpconfig.RequestConfig;

import java.util.Collection;

public final class WwwAuthenticateHeader extends AbstractAuthHandler {
    static {
        new WwwAuthenticateHeader();
    }

    public WwwAuthenticateHeader() {
        super(401, "WWW-Authenticate");
    }

    @Override
    final Collection<String> getPreferredAuthSchemes(RequestConfig requestConfig) {
        return requestConfig.getTargetPreferredAuthSchemes();
    }

}
