/*
 * Bundles the ten configuration parts of an access point, built together by the configuration
 * storage and handed out unchanged through the getters. The constructor stores each reference as
 * given, with no null checks or copies, and nothing here replaces a part later. Because
 * WirelessConfiguration has setters, the channel and window size read through this object can
 * still change while it is shared.
 */
package at.draverel.esl.admin.platform.config.accesspoint;

import at.draverel.esl.admin.platform.config.PlatformConfiguration;
import at.draverel.esl.admin.platform.config.SSLConfiguration;
import at.draverel.esl.admin.platform.config.TrustStoreConfiguration;
import at.draverel.esl.admin.platform.config.WebserviceConfiguration;
import at.draverel.esl.admin.platform.config.network.NetworkConfiguration;
import at.draverel.esl.msp.MSPConfiguration;

/**
 * The whole configuration of an access point.
 */
public class AccessPointConfiguration {

    /**
     * Shared and mutable: a setter call on this object is seen by every holder of this
     * configuration.
     */
    private final WirelessConfiguration wirelessConfiguration;
    private final NetworkConfiguration networkConfiguration;
    private final SSLConfiguration sslConfiguration;
    private final TrustStoreConfiguration trustStoreConfiguration;
    private final WebserviceConfiguration webserviceConfiguration;
    private final PlatformConfiguration platformConfiguration;
    private final ThinAPConfiguration thinAPConfiguration;
    /**
     * Holds the loaded value only. The manager keeps its own replaceable copy, and
     * setAutoConfiguration does not write back here.
     */
    private final AutoConfiguration autoConfiguration;
    private final BroadcastConfiguration broadcastConfiguration;
    private final MSPConfiguration mspConfiguration;

    /**
     * Every parameter has a distinct type, so swapping two arguments fails to compile. Any
     * argument may be null, since none is checked.
     */
    public AccessPointConfiguration(WirelessConfiguration wirelessConfiguration, NetworkConfiguration networkConfiguration,
            SSLConfiguration sslConfiguration, TrustStoreConfiguration trustStoreConfiguration, WebserviceConfiguration webserviceConfiguration,
            PlatformConfiguration platformConfiguration, ThinAPConfiguration thinAPConfiguration, AutoConfiguration autoConfiguration,
            BroadcastConfiguration broadcastConfiguration, MSPConfiguration mspConfiguration) {
        this.wirelessConfiguration = wirelessConfiguration;
        this.networkConfiguration = networkConfiguration;
        this.sslConfiguration = sslConfiguration;
        this.trustStoreConfiguration = trustStoreConfiguration;
        this.webserviceConfiguration = webserviceConfiguration;
        this.platformConfiguration = platformConfiguration;
        this.thinAPConfiguration = thinAPConfiguration;
        this.autoConfiguration = autoConfiguration;
        this.broadcastConfiguration = broadcastConfiguration;
        this.mspConfiguration = mspConfiguration;
    }

    public WirelessConfiguration getWirelessConfiguration() {
        return wirelessConfiguration;
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }

    public SSLConfiguration getSSLConfiguration() {
        return sslConfiguration;
    }

    public TrustStoreConfiguration getTrustStoreConfiguration() {
        return trustStoreConfiguration;
    }

    public WebserviceConfiguration getWebserviceConfiguration() {
        return webserviceConfiguration;
    }

    public PlatformConfiguration getPlatformConfiguration() {
        return platformConfiguration;
    }

    public ThinAPConfiguration getThinAPConfiguration() {
        return thinAPConfiguration;
    }

    public AutoConfiguration getAutoConfiguration() {
        return autoConfiguration;
    }

    public BroadcastConfiguration getBroadcastConfiguration() {
        return broadcastConfiguration;
    }

    public MSPConfiguration getMSPConfiguration() {
        return mspConfiguration;
    }
}
