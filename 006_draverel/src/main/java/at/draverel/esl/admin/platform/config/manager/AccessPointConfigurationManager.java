/*
 * Loads the access point configuration once, in the constructor, and hands out its parts by
 * delegating to that single loaded object, so storage is never read again afterwards. A
 * SerializeException from loading becomes an InitializationException, so no manager exists without
 * a configuration. The auto-configuration is the one part kept separately: it is copied into a
 * volatile field that setAutoConfiguration replaces, while the loaded configuration keeps the
 * original value. Parts with setters, such as the wireless settings, are shared, so changes made
 * through them reach every caller.
 */
package at.draverel.esl.admin.platform.config.manager;

import at.draverel.esl.admin.platform.config.PlatformConfiguration;
import at.draverel.esl.admin.platform.config.SSLConfiguration;
import at.draverel.esl.admin.platform.config.TrustStoreConfiguration;
import at.draverel.esl.admin.platform.config.WebserviceConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.AccessPointConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.AutoConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.BroadcastConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.ThinAPConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.admin.platform.config.control.AccessPointBackendControl;
import at.draverel.esl.admin.platform.config.network.NetworkConfiguration;
import at.draverel.esl.admin.platform.config.storage.ConfigurationStorage;
import at.draverel.esl.msp.MSPConfiguration;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;

/**
 * Gives the parts of the access point configuration, loaded once from its storage.
 */
public class AccessPointConfigurationManager {

    private final AccessPointConfiguration configuration;
    /**
     * Starts as the loaded value. It is volatile so that a replacement by setAutoConfiguration is
     * visible at once to readers on other threads.
     */
    private volatile AutoConfiguration autoConfiguration;

    public AccessPointConfigurationManager(AccessPointBackendControl backendControl,
            ConfigurationStorage<AccessPointConfiguration> configurationStorage) throws InitializationException {
        try {
            this.configuration = configurationStorage.load();
        } catch (SerializeException exc) {
            throw new InitializationException(exc, "Could not load the access point configuration");
        }
        // Taken after the load has succeeded; it may be AutoConfiguration.UNKNOWN when storage
        // holds no value.
        this.autoConfiguration = configuration.getAutoConfiguration();
    }

    public WirelessConfiguration getWirelessConfiguration() {
        return configuration.getWirelessConfiguration();
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return configuration.getNetworkConfiguration();
    }

    public SSLConfiguration getSSLConfiguration() {
        return configuration.getSSLConfiguration();
    }

    public TrustStoreConfiguration getTrustStoreConfiguration() {
        return configuration.getTrustStoreConfiguration();
    }

    public WebserviceConfiguration getWebserviceConfiguration() {
        return configuration.getWebserviceConfiguration();
    }

    public PlatformConfiguration getPlatformConfiguration() {
        return configuration.getPlatformConfiguration();
    }

    public ThinAPConfiguration getThinAPConfiguration() {
        return configuration.getThinAPConfiguration();
    }

    public AutoConfiguration getAutoConfiguration() {
        return autoConfiguration;
    }

    /**
     * Accepts null, which getAutoConfiguration then returns. The change lives only in memory and
     * is not written to storage.
     */
    public void setAutoConfiguration(AutoConfiguration autoConfiguration) {
        this.autoConfiguration = autoConfiguration;
    }

    public BroadcastConfiguration getBroadcastConfiguration() {
        return configuration.getBroadcastConfiguration();
    }

    public MSPConfiguration getMSPConfiguration() {
        return configuration.getMSPConfiguration();
    }
}
