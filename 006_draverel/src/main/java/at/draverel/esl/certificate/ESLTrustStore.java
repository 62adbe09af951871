/*
 * Holds one process-wide KeyStore of trusted certificates, which StoreLoader loads from the
 * javax.net.ssl.trustStore properties on the first getInstance call.
 */
package at.draverel.esl.certificate;

import at.draverel.toolkit.InitializationException;

import java.security.KeyStore;

/**
 * The trusted certificates (javax.net.ssl.trustStore), loaded once.
 */
public final class ESLTrustStore {

    private static ESLTrustStore instance;

    private final KeyStore keyStore;

    private ESLTrustStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Synchronized so that concurrent first calls load the file only once; a failed load leaves
     * instance null so that the next call retries.
     */
    public static synchronized ESLTrustStore getInstance() throws InitializationException {
        if (instance == null) {
            instance = new ESLTrustStore(StoreLoader.load("trustStore"));
        }
        return instance;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }
}
