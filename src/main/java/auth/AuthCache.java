package auth;

import authentication.AuthScheme;

import com.elvalio.http.HttpHost;

/**
 * Maps each host to the auth scheme last used for it.
 */
public interface AuthCache {
	AuthScheme get(HttpHost host);
	void put(HttpHost host, AuthScheme scheme);
	void remove(HttpHost host);
}
