/*
 * Sets up the shared auth handler for proxy challenges: status 407, the Proxy-Authenticate header,
 * and the config's proxy preferred schemes.
 */
package http.request;

import httpconfig.RequestConfig;

import java.util.Collection;

public final class ProxyAuthenticateHeader extends AbstractAuthHandler {
    static {
        new ProxyAuthenticateHeader();
    }

    public ProxyAuthenticateHeader() {
        super(407, "Proxy-Authenticate");
    }

    @Override
    final Collection<String> getPreferredAuthSchemes(RequestConfig requestConfig) {
        return requestConfig.getProxyPreferredAuthSchemes();
    }

}
