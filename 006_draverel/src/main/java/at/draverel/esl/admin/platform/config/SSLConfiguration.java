/*
 * Holds a single flag, fixed at construction: whether client certificates are verified. The
 * storage defaults it to false.
 */
package at.draverel.esl.admin.platform.config;

public class SSLConfiguration {

    private final boolean verifyClientCertificates;

    public SSLConfiguration(boolean verifyClientCertificates) {
        this.verifyClientCertificates = verifyClientCertificates;
    }

    public boolean isVerifyClientCertificates() {
        return verifyClientCertificates;
    }
}
