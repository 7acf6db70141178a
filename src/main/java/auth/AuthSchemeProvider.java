package auth;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;

public interface AuthSchemeProvider {
    /**
     * Builds credentials for the given scope.
     */
    Credentials createScheme(AuthScope scope);
}
