package at.draverel.esl.admin.platform.config;

import at.draverel.toolkit.log.ESLLogger;

/**
 * The trust store file used for SSL connections; apply() makes it the JVM's trust store.
 */
public class TrustStoreConfiguration {

    private static final ESLLogger logger = ESLLogger.getLogger(TrustStoreConfiguration.class);

    private final String trustStoreFile;
    private final String trustStorePassword;

    public TrustStoreConfiguration(String trustStoreFile, String trustStorePassword) {
        this.trustStoreFile = trustStoreFile;
        this.trustStorePassword = trustStorePassword;
    }

    /**
     * Without a configured file the JVM keeps its own trust store settings.
     */
    public void apply() {
        if (trustStoreFile != null && !trustStoreFile.isEmpty()) {
            System.setProperty("javax.net.ssl.trustStore", trustStoreFile);
            if (trustStorePassword != null) {
                System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
            }
            logger.info("Using trust store %s", trustStoreFile);
        }
    }
}
