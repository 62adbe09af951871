/*
 * Four independent flags, fixed at construction, select the listeners; isSSLEnabled derives from
 * them whether any listener needs SSL.
 */
package at.draverel.esl.admin.platform.config;

/**
 * Which listeners the web service opens: the default service port (plain or SSL), port 80 and
 * port 443.
 */
public class WebserviceConfiguration {

    private final boolean defaultServicePortEnabled;
    private final boolean defaultServicePortSSL;
    private final boolean httpPortEnabled;
    private final boolean httpsPortEnabled;

    public WebserviceConfiguration(boolean defaultServicePortEnabled, boolean defaultServicePortSSL, boolean httpPortEnabled, boolean httpsPortEnabled) {
        this.defaultServicePortEnabled = defaultServicePortEnabled;
        this.defaultServicePortSSL = defaultServicePortSSL;
        this.httpPortEnabled = httpPortEnabled;
        this.httpsPortEnabled = httpsPortEnabled;
    }

    /**
     * True when the default port uses SSL or port 443 is on; port 80 alone doesn't count. For
     * example, flags (true, false, true, false) give false.
     */
    public boolean isSSLEnabled() {
        return defaultServicePortSSL || httpsPortEnabled;
    }

    public boolean isDefaultServicePortEnabled() {
        return defaultServicePortEnabled;
    }

    public boolean isDefaultServicePortSSL() {
        return defaultServicePortSSL;
    }

    public boolean isHttpPortEnabled() {
        return httpPortEnabled;
    }

    public boolean isHttpsPortEnabled() {
        return httpsPortEnabled;
    }
}
