package auth;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScheme;

/**
 * Maps each host to the auth scheme last used for it.
 */
public interface AuthCache {
	AuthScheme get(HttpHost host);
	void put(HttpHost host, AuthScheme scheme);
	void remove(HttpHost host);
}
