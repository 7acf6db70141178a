package http.request;

import client.UriRequest;
import com.elvalio.http.ProtocolVersion;
import com.elvalio.http.RequestLine;
import com.elvalio.http.m_2;
import com.elvalio.http.message.BasicRequestLine;
import com.elvalio.http.params.HttpProtocolParams;
import message.AbstractMessage;

import java.net.URI;

/**
 * Editable copy of a request: headers, params, URI and method come from the original, which is
 * kept for resetHeaders.
 */
@Deprecated
public class BaseRequest extends AbstractMessage implements UriRequest {

    private final m_2 original;
    private ProtocolVersion protocolVersion;
    private URI uri;
    private String method;

    private int execCount;

    public BaseRequest(UriRequest request) {
        this.original = request;
        h(request.n());
        l(request.c());
        this.uri = request.getURI();
        this.method = request.getMethod();
        // Null here makes getProtocolVersion look the version up from params on first use.
        this.protocolVersion = null;
        this.execCount = 0;
    }

    public final void resetHeaders() {
        // Drops every header, including any added later, and then copies the original's headers
        // again.
        headerGroup.clear();
        h(this.original.n());
    }

    @Override
    public final RequestLine e() {
        ProtocolVersion ver = getProtocolVersion();
        String uritext = null;
        if (uri != null) {
            uritext = uri.toASCIIString();
        }
        // A missing or empty URI becomes "/", so the request line always has a target. For
        // example, URI "" gives "/".
        if (uritext == null || uritext.isEmpty()) {
            uritext = "/";
        }
        return new BasicRequestLine(method, uritext, ver);
    }

    public final m_2 getWrappedRequest() {
        return this.original;
    }

    @Override
    public final boolean isAborted() {
        return false;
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

    /**
     * Plain requests report true; subclasses with a body override this.
     */
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public final String getMethod() {
        return this.method;
    }

    @Override
    public final ProtocolVersion getProtocolVersion() {
        // Looked up once and cached, so later changes to params are not seen.
        if (this.protocolVersion == null) {
            this.protocolVersion = HttpProtocolParams.a(c());
        }
        return this.protocolVersion;
    }

    @Override
    public final URI getURI() {
        return this.uri;
    }

}
