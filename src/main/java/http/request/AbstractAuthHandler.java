package http.request;

import httpconfig.RequestConfig;

import java.util.Collection;

/**
 * Base of the 401 and 407 handlers: the challenge status and the header each one answers to.
 */
abstract class AbstractAuthHandler {
    final int challengeCode;
    final String headerName;

    AbstractAuthHandler(int challengeCode, String headerName) {
        this.challengeCode = challengeCode;
        this.headerName = headerName;
    }

    abstract Collection<String> getPreferredAuthSchemes(RequestConfig requestConfig);
}
