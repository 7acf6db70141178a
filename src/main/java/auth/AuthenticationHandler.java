package auth;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthOption;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.MalformedChallengeException;

import java.util.Map;
import java.util.Queue;

import org.apache.http.protocol.HttpContext;

/**
 * Detects auth challenges in responses, chooses schemes to try, and is told whether each attempt
 * succeeded.
 */
public interface AuthenticationHandler {
	boolean isAuthenticationRequested(HttpHost host, HttpResponse response, HttpContext context);
	Map<String, Header> getChallenges(HttpHost host, HttpResponse response, HttpContext context) throws MalformedChallengeException;
	/**
	 * Returns the options in the order they should be tried.
	 */
	Queue<AuthOption> selectSchemes(Map<String, Header> challenges, HttpHost host, HttpResponse response, HttpContext context) throws MalformedChallengeException;
	void authSucceeded(HttpHost authhost, AuthScheme authScheme, HttpContext context);
	void authFailed(HttpHost authhost, AuthScheme authScheme, HttpContext context);
}
