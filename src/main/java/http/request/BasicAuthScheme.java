package http.request;

import com.elvalio.commons.logging.impl.Jdk14Logger;
import com.elvalio.http.impl.auth.HttpAuthenticator;

@Deprecated
public final class BasicAuthScheme extends HttpAuthenticator {

    /**
     * Only hands the logger to the superclass and adds nothing of its own.
     */
    public BasicAuthScheme(Jdk14Logger logger) {
        super(logger);
    }
}
