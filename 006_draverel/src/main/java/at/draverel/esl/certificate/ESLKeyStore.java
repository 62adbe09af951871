/*
 * Holds one process-wide KeyStore that StoreLoader reads from the javax.net.ssl.keyStore
 * properties on the first getInstance call, and hands the same instance to every later caller.
 */
package at.draverel.esl.certificate;

import at.draverel.toolkit.InitializationException;

import java.security.KeyStore;

/**
 * The key store with the access point's own certificate (javax.net.ssl.keyStore), loaded once.
 */
public final class ESLKeyStore {

    private static ESLKeyStore instance;

    private final KeyStore keyStore;

    private ESLKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Synchronized so that concurrent first calls load the file only once; if loading throws,
     * instance stays null and the next call tries again.
     */
    public static synchronized ESLKeyStore getInstance() throws InitializationException {
        if (instance == null) {
            instance = new ESLKeyStore(StoreLoader.load("keyStore"));
        }
        return instance;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }
}
