package auth;

import authentication.AuthScope;
import authentication.Credentials;

public interface AuthSchemeProvider {
    /**
     * Builds credentials for the given scope.
     */
    Credentials createScheme(AuthScope scope);
}
