/*
 * Wraps the platform's default X509 trust manager, built over the key store from ESLTrustStore,
 * and lets two constructor flags skip its client or server checks. Accepted issuers always come
 * from the wrapped manager, whatever the flags say.
 */
package at.draverel.esl.certificate;

import at.draverel.toolkit.InitializationException;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks certificates against the ESL trust store. Server certificates are accepted without check
 * when trustAllServers is set; client certificates are checked only when verifyClientCertificates
 * is set.
 */
public class ESLTrustManager implements X509TrustManager {

    private final boolean trustAllServers;
    private final boolean verifyClientCertificates;
    private final X509TrustManager delegate;

    public ESLTrustManager(boolean trustAllServers, boolean verifyClientCertificates) throws InitializationException {
        this.trustAllServers = trustAllServers;
        this.verifyClientCertificates = verifyClientCertificates;
        try {
            // Building the delegate in the constructor means an unreadable trust store or a
            // missing algorithm fails construction with InitializationException, instead of
            // failing later at the first handshake.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(ESLTrustStore.getInstance().getKeyStore());
            X509TrustManager found = null;
            // When the factory returns several X509 managers, the loop keeps the last one it
            // finds.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                }
            }
            // This check holds even when both flags would skip every check, because
            // getAcceptedIssuers still needs a delegate.
            if (found == null) {
                throw new InitializationException("No X509 trust manager available");
            }
            this.delegate = found;
        } catch (GeneralSecurityException exc) {
            throw new InitializationException(exc);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // With the flag off, every client chain is accepted without calling the delegate.
        if (verifyClientCertificates) {
            delegate.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // With trustAllServers set, the delegate is not asked and no CertificateException is
        // thrown for server chains.
        if (!trustAllServers) {
            delegate.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
