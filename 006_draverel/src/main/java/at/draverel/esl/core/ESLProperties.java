package at.draverel.esl.core;

import at.draverel.toolkit.log.ESLLogger;

import java.io.File;

/**
 * System properties of the ESL programs.
 */
public final class ESLProperties {

    static ESLLogger logger = ESLLogger.getLogger(ESLProperties.class);

    /**
     * Trust store file in the working directory that the programs use when none is given.
     */
    public static final String DEFAULT_TRUST_STORE = "esl.truststore";

    private ESLProperties() {
    }

    /**
     * Makes the default trust store the trust store of the program when asked to and when the file
     * exists; its password is taken from the system property javax.net.ssl.trustStorePassword.
     */
    public static void setTrustStore(boolean useDefault) {
        File trustStore = new File(DEFAULT_TRUST_STORE);
        if (useDefault && trustStore.isFile()) {
            System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
            logger.info("Trust store %s", trustStore.getAbsolutePath());
        }
    }
}
