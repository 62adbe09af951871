/*
 * Turns a property prefix into a loaded KeyStore for ESLKeyStore and ESLTrustStore. For example,
 * the prefix "trustStore" reads javax.net.ssl.trustStore, trustStorePassword and trustStoreType.
 */
package at.draverel.esl.certificate;

import at.draverel.toolkit.InitializationException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Loads a key store file named by a system property (javax.net.ssl.keyStore / trustStore) with
 * the password and type from the matching properties.
 */
final class StoreLoader {

    private StoreLoader() {
    }

    static KeyStore load(String prefix) throws InitializationException {
        String file = System.getProperty("javax.net.ssl." + prefix);
        if (file == null) {
            // Only the file property is required; password and type may be absent.
            throw new InitializationException("System property javax.net.ssl.%s is not set", prefix);
        }
        String password = System.getProperty("javax.net.ssl." + prefix + "Password");
        // When the type property is unset, the JVM's default key store type is used.
        String type = System.getProperty("javax.net.ssl." + prefix + "Type", KeyStore.getDefaultType());
        try (InputStream input = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(type);
            // A null password loads the store without checking its integrity, which KeyStore.load
            // allows.
            keyStore.load(input, password != null ? password.toCharArray() : null);
            return keyStore;
        } catch (IOException | GeneralSecurityException exc) {
            // Both I/O and security failures become InitializationException, naming the prefix and
            // the file.
            throw new InitializationException(exc, "Could not load %s %s", prefix, file);
        }
    }
}
