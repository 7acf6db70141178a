package auth;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Decides whether a response is a redirect and builds the follow-up request.
 */
public interface RedirectStrategy {
	boolean isRedirectRequested(HttpRequest request, HttpResponse response);

	HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
			throws ProtocolException;

}
