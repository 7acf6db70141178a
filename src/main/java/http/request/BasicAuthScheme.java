/*
 * Subclasses HttpAuthenticator only to expose its logger-taking constructor under this name.
 */
package http.request;

import org.apache.commons.logging.impl.Jdk14Logger;
import org.apache.http.impl.client.HttpAuthenticator;

@Deprecated
public final class BasicAuthScheme extends HttpAuthenticator {

    public BasicAuthScheme(Jdk14Logger logger) {
        super(logger);
    }
}
