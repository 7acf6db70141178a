/*
 * Holds sixteen HTTP request settings in final fields, created through the nested Builder and read
 * through getters. Builder keeps mutable fields with defaults, and build passes them by position
 * to the package-private constructor. copyToBuilder goes the other way, loading every field of an
 * existing config into a fresh builder so a caller can change a few settings and build a new
 * config. DEFAULT is one config built from untouched builder defaults. Collections, proxy and
 * address objects are shared by reference between builder, config and clones; none of these steps
 * copies them.
 */
package httpconfig;

import org.apache.http.HttpHost;

import java.net.InetAddress;
import java.util.Collection;

public final class RequestConfig implements Cloneable {
    /**
     * Carries the Builder defaults: authentication, content compression, redirects and relative
     * redirects on; circular redirects, expect-continue and stale checking off; 50 max redirects;
     * all three timeouts -1; and null proxy, local address, cookie spec and scheme lists.
     */
    public static final RequestConfig DEFAULT = new Builder().build();
    private final boolean authenticationEnabled;
    private final boolean circularRedirectsAllowed;
    private final int connectTimeout;
    private final int connectionRequestTimeout;
    private final boolean contentCompressionEnabled;
    private final String cookieSpec;
    private final boolean expectContinueEnabled;
    private final InetAddress localAddress;
    private final int maxRedirects;
    private final HttpHost proxy;
    private final Collection<String> proxyPreferredAuthSchemes;
    private final boolean redirectsEnabled;
    private final boolean relativeRedirectsAllowed;
    private final int socketTimeout;
    private final boolean staleCheckEnabled;
    private final Collection<String> targetPreferredAuthSchemes;

    /**
     * Each setter overwrites one field and returns nothing, so calls are separate statements;
     * build reads the current values, so one builder can produce several configs, and later setter
     * calls leave configs already built untouched apart from shared collections.
     */
    public static final class Builder {
        private boolean authenticationEnabled = true;
        private boolean circularRedirectsAllowed;
        /**
         * The timeouts default to -1, whereas the protected no-argument RequestConfig constructor
         * sets them to 0, so a config's values depend on which path created it.
         */
        private int connectTimeout = -1;
        private int connectionRequestTimeout = -1;
        private boolean contentCompressionEnabled = true;
        private String cookieSpec;
        private boolean expectContinueEnabled;
        private InetAddress localAddress;
        private int maxRedirects = 50;
        private HttpHost proxy;
        private Collection<String> proxyPreferredAuthSchemes;
        private boolean redirectsEnabled = true;
        private boolean relativeRedirectsAllowed = true;
        private int socketTimeout = -1;
        private boolean staleCheckEnabled = false;
        private Collection<String> targetPreferredAuthSchemes;

        public final void setAuthenticationEnabled(boolean z) {
            this.authenticationEnabled = z;
        }

        public final void setCircularRedirectsAllowed(boolean z) {
            this.circularRedirectsAllowed = z;
        }

        public final void setConnectTimeout(int i) {
            this.connectTimeout = i;
        }

        public final void setConnectionRequestTimeout(int i) {
            this.connectionRequestTimeout = i;
        }

        public final void setContentCompressionEnabled(boolean z) {
            this.contentCompressionEnabled = z;
        }

        public final void setCookieSpec(String str) {
            this.cookieSpec = str;
        }

        /**
         * Writes the same field as setContentCompressionEnabled; whichever of the two is called
         * last decides the value.
         */
        @Deprecated
        public final void setContentCompressionEnabledLegacy(boolean z) {
            this.contentCompressionEnabled = z;
        }

        public final void setExpectContinueEnabled(boolean z) {
            this.expectContinueEnabled = z;
        }

        public final void setLocalAddress(InetAddress inetAddress) {
            this.localAddress = inetAddress;
        }

        public final void setMaxRedirects(int i) {
            this.maxRedirects = i;
        }

        public final void setProxy(HttpHost httpHost) {
            this.proxy = httpHost;
        }

        /**
         * Keeps the caller's collection itself, unchecked against String elements; changes the
         * caller later makes to it show in every config built from this builder.
         */
        public final void setProxyPreferredAuthSchemes(Collection collection) {
            this.proxyPreferredAuthSchemes = collection;
        }

        public final void setRedirectsEnabled(boolean z) {
            this.redirectsEnabled = z;
        }

        public final void setRelativeRedirectsAllowed(boolean z) {
            this.relativeRedirectsAllowed = z;
        }

        public final void setSocketTimeout(int i) {
            this.socketTimeout = i;
        }

        @Deprecated
        public final void setStaleCheckEnabled(boolean z) {
            this.staleCheckEnabled = z;
        }

        public final void setTargetPreferredAuthSchemes(Collection collection) {
            this.targetPreferredAuthSchemes = collection;
        }

        /**
         * Arguments are positional and several neighbours share a type, so their order must match
         * the constructor's parameter list exactly; a swap, such as connectTimeout where
         * socketTimeout belongs, still compiles and mixes the settings.
         */
        public final RequestConfig build() {
            return new RequestConfig(this.expectContinueEnabled, this.proxy, this.localAddress, this.staleCheckEnabled, this.cookieSpec, this.redirectsEnabled, this.relativeRedirectsAllowed, this.circularRedirectsAllowed, this.maxRedirects, this.authenticationEnabled, this.targetPreferredAuthSchemes, this.proxyPreferredAuthSchemes, this.connectionRequestTimeout, this.connectTimeout, this.socketTimeout, this.contentCompressionEnabled);
        }

        /**
         * Package-private, so code outside httpconfig gets a builder from copyToBuilder, for
         * example copyToBuilder(RequestConfig.DEFAULT).
         */
        Builder() {
        }
    }

    /**
     * Copies each field through its setter into a new builder and leaves the source untouched.
     * Example: copyToBuilder(DEFAULT), then setSocketTimeout(5000) and build(), yields a config
     * with DEFAULT's values except socketTimeout 5000.
     */
    public static Builder copyToBuilder(RequestConfig requestConfig) {
        Builder builder = new Builder();
        builder.setExpectContinueEnabled(requestConfig.expectContinueEnabled);
        builder.setProxy(requestConfig.proxy);
        builder.setLocalAddress(requestConfig.localAddress);
        builder.setStaleCheckEnabled(requestConfig.staleCheckEnabled);
        builder.setCookieSpec(requestConfig.cookieSpec);
        builder.setRedirectsEnabled(requestConfig.redirectsEnabled);
        builder.setRelativeRedirectsAllowed(requestConfig.relativeRedirectsAllowed);
        builder.setCircularRedirectsAllowed(requestConfig.circularRedirectsAllowed);
        builder.setMaxRedirects(requestConfig.maxRedirects);
        builder.setAuthenticationEnabled(requestConfig.authenticationEnabled);
        builder.setTargetPreferredAuthSchemes(requestConfig.targetPreferredAuthSchemes);
        builder.setProxyPreferredAuthSchemes(requestConfig.proxyPreferredAuthSchemes);
        builder.setConnectionRequestTimeout(requestConfig.connectionRequestTimeout);
        builder.setConnectTimeout(requestConfig.connectTimeout);
        builder.setSocketTimeout(requestConfig.socketTimeout);
        // Both calls write the same builder field with the same value, so their relative order
        // does not change the result.
        builder.setContentCompressionEnabledLegacy(requestConfig.contentCompressionEnabled);
        builder.setContentCompressionEnabled(requestConfig.contentCompressionEnabled);
        return builder;
    }

    /**
     * Prints fifteen fields in a bracketed, comma-separated list; staleCheckEnabled is not
     * included, and null objects print as null, e.g. DEFAULT starts [expectContinueEnabled=false,
     * proxy=null.
     */
    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        stringBuilder.append("expectContinueEnabled=");
        stringBuilder.append(this.expectContinueEnabled);
        stringBuilder.append(", proxy=");
        stringBuilder.append(this.proxy);
        stringBuilder.append(", localAddress=");
        stringBuilder.append(this.localAddress);
        stringBuilder.append(", cookieSpec=");
        stringBuilder.append(this.cookieSpec);
        stringBuilder.append(", redirectsEnabled=");
        stringBuilder.append(this.redirectsEnabled);
        stringBuilder.append(", relativeRedirectsAllowed=");
        stringBuilder.append(this.relativeRedirectsAllowed);
        stringBuilder.append(", maxRedirects=");
        stringBuilder.append(this.maxRedirects);
        stringBuilder.append(", circularRedirectsAllowed=");
        stringBuilder.append(this.circularRedirectsAllowed);
        stringBuilder.append(", authenticationEnabled=");
        stringBuilder.append(this.authenticationEnabled);
        stringBuilder.append(", targetPreferredAuthSchemes=");
        stringBuilder.append(this.targetPreferredAuthSchemes);
        stringBuilder.append(", proxyPreferredAuthSchemes=");
        stringBuilder.append(this.proxyPreferredAuthSchemes);
        stringBuilder.append(", connectionRequestTimeout=");
        stringBuilder.append(this.connectionRequestTimeout);
        stringBuilder.append(", connectTimeout=");
        stringBuilder.append(this.connectTimeout);
        stringBuilder.append(", socketTimeout=");
        stringBuilder.append(this.socketTimeout);
        stringBuilder.append(", contentCompressionEnabled=");
        stringBuilder.append(this.contentCompressionEnabled);
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Everything off or null except content compression, with maxRedirects and all timeouts at 0,
     * unlike the Builder defaults behind DEFAULT.
     */
    protected RequestConfig() {
        this(false, null, null, false, null, false, false, false, 0, false, null, null, 0, 0, 0, true);
    }

    /**
     * Parameter order: expectContinue, proxy, localAddress, staleCheck, cookieSpec, redirects,
     * relativeRedirects, circularRedirects, maxRedirects, authentication, target schemes, proxy
     * schemes, then connection-request, connect and socket timeouts, compression last.
     */
    RequestConfig(boolean z, HttpHost httpHost, InetAddress inetAddress, boolean z2, String str, boolean z3, boolean z4, boolean z5, int i, boolean z6, Collection<String> collection, Collection<String> collection2, int i2, int i3, int i4, boolean z7) {
        this.expectContinueEnabled = z;
        this.proxy = httpHost;
        this.localAddress = inetAddress;
        this.staleCheckEnabled = z2;
        this.cookieSpec = str;
        this.redirectsEnabled = z3;
        this.relativeRedirectsAllowed = z4;
        this.circularRedirectsAllowed = z5;
        this.maxRedirects = i;
        this.authenticationEnabled = z6;
        this.targetPreferredAuthSchemes = collection;
        this.proxyPreferredAuthSchemes = collection2;
        this.connectionRequestTimeout = i2;
        this.connectTimeout = i3;
        this.socketTimeout = i4;
        this.contentCompressionEnabled = z7;
    }

    public final int getConnectTimeout() {
        return this.connectTimeout;
    }

    public final int getConnectionRequestTimeout() {
        return this.connectionRequestTimeout;
    }

    /**
     * Object.clone makes a shallow field copy; because the class implements Cloneable it does not
     * throw here, and the copy shares the same collection, proxy and address objects.
     */
    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return (RequestConfig) super.clone();
    }

    public final String getCookieSpec() {
        return this.cookieSpec;
    }

    public final int getMaxRedirects() {
        return this.maxRedirects;
    }

    /**
     * Returns the stored collection itself, or null if none was set; modifying it changes this
     * config and any builder or config sharing it.
     */
    public final Collection<String> getProxyPreferredAuthSchemes() {
        return this.proxyPreferredAuthSchemes;
    }

    public final int getSocketTimeout() {
        return this.socketTimeout;
    }

    public final Collection<String> getTargetPreferredAuthSchemes() {
        return this.targetPreferredAuthSchemes;
    }

    public final boolean isAuthenticationEnabled() {
        return this.authenticationEnabled;
    }

    public final boolean isCircularRedirectsAllowed() {
        return this.circularRedirectsAllowed;
    }

    public final boolean isExpectContinueEnabled() {
        return this.expectContinueEnabled;
    }

    public final boolean isRedirectsEnabled() {
        return this.redirectsEnabled;
    }

    public final boolean isRelativeRedirectsAllowed() {
        return this.relativeRedirectsAllowed;
    }

    @Deprecated
    public final boolean isStaleCheckEnabled() {
        return this.staleCheckEnabled;
    }
}
