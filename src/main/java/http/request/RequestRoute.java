/*
 * Pairs a BaseRequest with the HttpRoute it is to be sent over; both are fixed at construction and
 * only returned by the getters.
 */
package http.request;

@Deprecated
public final class RequestRoute {

    protected final BaseRequest request;
    protected final org.apache.http.conn.routing.HttpRoute route;

    public RequestRoute(BaseRequest request, org.apache.http.conn.routing.HttpRoute route) {
        super();
        this.request = request;
        this.route = route;
    }

    public BaseRequest getRequest() {
        return this.request;
    }

    public org.apache.http.conn.routing.HttpRoute getRoute() {
        return this.route;
    }

}
