/*
 * Wraps an HttpUriRequest in a mutable copy: the constructor copies headers, params, URI and
 * method from the wrapped request, after which the URI can be replaced and the headers reset to
 * the wrapped request's. getRequestLine builds the line from the current method and URI, and falls
 * back to "/" when the URI is missing or renders empty. The protocol version is read from the
 * params on first use and then cached. A counter records how many times the request was executed,
 * and nothing here resets it.
 */
package http.request;

import org.apache.http.HttpRequest;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.params.HttpProtocolParams;

import java.net.URI;

@Deprecated
public class BaseRequest extends AbstractHttpMessage implements HttpUriRequest {

    /**
     * The request passed in, kept so resetHeaders can restore its headers and getWrappedRequest
     * can return it.
     */
    private final HttpRequest original;
    private ProtocolVersion protocolVersion;
    private URI uri;
    private String method;

    private int execCount;

    public BaseRequest(HttpUriRequest request) {
        this.original = request;
        setHeaders(request.getAllHeaders());
        setParams(request.getParams());
        this.uri = request.getURI();
        this.method = request.getMethod();
        // Left null so getProtocolVersion resolves it from the params on its first call.
        this.protocolVersion = null;
        this.execCount = 0;
    }

    public final void resetHeaders() {
        // Clearing first drops every header added since construction; setHeaders then puts back
        // the wrapped request's current headers.
        headergroup.clear();
        setHeaders(this.original.getAllHeaders());
    }

    @Override
    public final RequestLine getRequestLine() {
        ProtocolVersion ver = getProtocolVersion();
        String uritext = null;
        if (uri != null) {
            uritext = uri.toASCIIString();
        }
        if (uritext == null || uritext.isEmpty()) {
            uritext = "/";
        }
        return new BasicRequestLine(method, uritext, ver);
    }

    public final HttpRequest getWrappedRequest() {
        return this.original;
    }

    @Override
    public final boolean isAborted() {
        return false;
    }

    @Override
    public void abort() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public final void setUri(URI uri) {
        this.uri = uri;
    }

    public final void incrementExecCount() {
        this.execCount++;
    }

    public final int getExecCount() {
        return this.execCount;
    }

    public boolean isRepeatable() {
        return true;
    }

    @Override
    public final String getMethod() {
        return this.method;
    }

    @Override
    public final ProtocolVersion getProtocolVersion() {
        // Cached after the first call, so later changes to the params no longer change the
        // version.
        if (this.protocolVersion == null) {
            this.protocolVersion = HttpProtocolParams.getVersion(getParams());
        }
        return this.protocolVersion;
    }

    @Override
    public final URI getURI() {
        return this.uri;
    }

}
