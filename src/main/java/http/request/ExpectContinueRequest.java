package http.request;

import client.UriRequest;
import com.elvalio.http.Header;
import com.elvalio.http.HttpEntity;
import com.elvalio.http.HttpEntityEnclosingRequest;
import com.elvalio.http.entity.HttpEntityWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public final class ExpectContinueRequest extends BaseRequest implements HttpEntityEnclosingRequest {

    private HttpEntity entity;
    private boolean entityWritten;

    public ExpectContinueRequest(HttpEntityEnclosingRequest request) {
        super((UriRequest) request);
        HttpEntity src = request.a();
        // Wrapping the body lets both writeTo and j() set entityWritten, which isRepeatable reads;
        // no body stays null.
        this.entity = src != null ? new TrackingEntity(src) : null;
        this.entityWritten = false;
    }

    @Override
    public final HttpEntity a() {
        return entity;
    }

    @Override
    public final boolean b() {
        Header expect = m("Expect");
        // Matched without regard to case; a missing Expect header or any other value gives false.
        return expect != null && "100-continue".equalsIgnoreCase(expect.getValue());
    }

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
        public final InputStream j() {
            entityWritten = true;
            return super.j();
        }
    }

    @Override
    public final boolean isRepeatable() {
        // Repeatable with no body, when the wrapped entity's i() holds, or while no body has yet
        // been written or streamed.
        return this.entity == null || ((HttpEntityWrapper) this.entity).i() || !this.entityWritten;
    }

}
