package auth;

import com.elvalio.http.HttpResponse;
import com.elvalio.http.ProtocolException;

import message.HttpRequest;

import methods.HttpUriRequest;

import protocol.HttpContext;

/**
 * Decides whether a response is a redirect and builds the follow-up request.
 */
public interface RedirectStrategy {
	boolean isRedirectRequested(HttpRequest request, HttpResponse response);

	HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
			throws ProtocolException;

}
