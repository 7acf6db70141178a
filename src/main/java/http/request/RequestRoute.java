package http.request;

/**
 * Holds a request and a route; both references are fixed once built.
 */
@Deprecated
public final class RequestRoute {

    protected final BaseRequest request;
    protected final com.elvalio.http.conn.routing.a_2 route;

    public RequestRoute(BaseRequest request, com.elvalio.http.conn.routing.a_2 route) {
        super();
        this.request = request;
        this.route = route;
    }

    public BaseRequest getRequest() {
        return this.request;
    }

    public com.elvalio.http.conn.routing.a_2 getRoute() {
        return this.route;
    }

}
