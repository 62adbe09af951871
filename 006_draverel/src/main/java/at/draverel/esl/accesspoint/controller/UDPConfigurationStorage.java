/*
 * Builds one access point configuration in memory from a thin access point configuration and
 * returns that same object on every load. The hostname comes from the access point id, and the
 * thin AP part takes the thin access point's UDP port; the other parts are fixed values. The
 * wireless channel accessors read and change the shared wireless part directly, so a channel set
 * here is seen by every later load.
 */
package at.draverel.esl.accesspoint.controller;

import at.draverel.esl.admin.platform.DefaultAccessPointSystemAttributes;
import at.draverel.esl.admin.platform.config.PlatformConfiguration;
import at.draverel.esl.admin.platform.config.SSLConfiguration;
import at.draverel.esl.admin.platform.config.TrustStoreConfiguration;
import at.draverel.esl.admin.platform.config.WebserviceConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.AccessPointConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.AutoConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.BroadcastConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.ProtectionLevel;
import at.draverel.esl.admin.platform.config.accesspoint.ThinAPConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.admin.platform.config.network.NetworkConfiguration;
import at.draverel.esl.admin.platform.config.storage.ConfigurationStorage;
import at.draverel.esl.core.OutputPower;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.msp.MSPConfiguration;

/**
 * Stand-in for the access point platform's configuration storage, for an access point run by the
 * controller, kept in memory: the defaults of an access point, thin mode towards the configured
 * thin access point, and the channel the thin access point reports.
 */
public class UDPConfigurationStorage implements ConfigurationStorage<AccessPointConfiguration> {

    /**
     * Never replaced after construction; load hands out this instance, not a copy, so all callers
     * share its state.
     */
    private final AccessPointConfiguration configuration;

    public UDPConfigurationStorage(ThinAccessPointConfiguration thinAccessPointConfiguration) {
        // Uses the same hostname rule as UDPSystemAttributes.getDefaultHostname, so both report
        // the same name for an id.
        configuration = new AccessPointConfiguration(new WirelessConfiguration(null, 4, 64, OutputPower.C, false),
                new NetworkConfiguration(DefaultAccessPointSystemAttributes.createDefaultHostname(thinAccessPointConfiguration.getAccessPointId())),
                new SSLConfiguration(false), new TrustStoreConfiguration("", null), new WebserviceConfiguration(true, false, false, false),
                new PlatformConfiguration(ProtectionLevel.NORMAL), new ThinAPConfiguration(true, thinAccessPointConfiguration.getRemotePort()),
                AutoConfiguration.UNKNOWN, new BroadcastConfiguration(false, "255.255.255.255", 7354, 60), new MSPConfiguration(false, ""));
    }

    @Override
    public AccessPointConfiguration load() {
        return configuration;
    }

    public WirelessChannel getWirelessChannel() {
        return configuration.getWirelessConfiguration().getWirelessChannel();
    }

    public void setWirelessChannel(WirelessChannel channel) {
        // Changes the stored object in place; nothing is written anywhere else.
        configuration.getWirelessConfiguration().setWirelessChannel(channel);
    }
}
