/*
 * Extends BaseRequest for requests with a body and wraps each body in an inner entity that records
 * when it has been written or its content read. isRepeatable uses that flag, so a request whose
 * body cannot be replayed counts as repeatable only until it is first sent. expectContinue is true
 * only when the first Expect header equals 100-continue, ignoring case.
 */
package http.request;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public final class ExpectContinueRequest extends BaseRequest implements HttpEntityEnclosingRequest {

    private HttpEntity entity;
    private boolean entityWritten;

    public ExpectContinueRequest(HttpEntityEnclosingRequest request) {
        // The cast requires the argument to also be an HttpUriRequest; otherwise a
        // ClassCastException is thrown here.
        super((HttpUriRequest) request);
        HttpEntity src = request.getEntity();
        // Wrapping the body lets both writeTo and getContent() set entityWritten, which isRepeatable reads;
        // no body stays null.
        this.entity = src != null ? new TrackingEntity(src) : null;
        this.entityWritten = false;
    }

    @Override
    public final HttpEntity getEntity() {
        return entity;
    }

    @Override
    public final void setEntity(HttpEntity entity) {
        // A new body resets the written flag, so the request is repeatable again until that body
        // is sent.
        this.entity = entity != null ? new TrackingEntity(entity) : null;
        this.entityWritten = false;
    }

    @Override
    public final boolean expectContinue() {
        Header expect = getFirstHeader("Expect");
        return expect != null && "100-continue".equalsIgnoreCase(expect.getValue());
    }

    /**
     * An inner (non-static) class, so its methods can set the enclosing request's entityWritten.
     */
    final class TrackingEntity extends HttpEntityWrapper {
        TrackingEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public final void writeTo(OutputStream outstream) throws IOException {
            ExpectContinueRequest.this.entityWritten = true;
            super.writeTo(outstream);
        }

        @Override
        public final InputStream getContent() throws IOException {
            entityWritten = true;
            return super.getContent();
        }
    }

    @Override
    public final boolean isRepeatable() {
        // Repeatable with no body, when the wrapped entity's isRepeatable() holds, or while no body has yet
        // been written or streamed.
        return this.entity == null || ((HttpEntityWrapper) this.entity).isRepeatable() || !this.entityWritten;
    }

}
