/*
 * Builds a complete AccessPointConfiguration in load by reading each key from the platform storage
 * and converting it, part by part, in a fixed order. The helpers share one rule: a missing key
 * (null from storage) takes the default, while a stored value is trimmed and used, so an empty
 * stored text is not replaced by the default. Numbers and enum names that don't parse stop the
 * load with a SerializeException naming the key; booleans never fail.
 */
package at.draverel.esl.admin.platform.config.storage;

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
import at.draverel.esl.core.OutputPower;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.msp.MSPConfiguration;
import at.draverel.toolkit.xml.SerializeException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Reads the access point configuration from the platform storage, one value per key
 * ("config.&lt;part&gt;.&lt;name&gt;"). A key that is not stored takes its default.
 */
public class DefaultAccessPointConfigurationStorage implements ConfigurationStorage<AccessPointConfiguration> {

    private final PlatformStorage storage;

    public DefaultAccessPointConfigurationStorage(PlatformStorage storage) {
        this.storage = storage;
    }

    @Override
    public AccessPointConfiguration load() throws SerializeException {
        // A missing or blank channel means no channel (null). Otherwise the text must be an
        // integer id for WirelessChannel.getFromId; for example, "abc" raises a
        // SerializeException.
        String channel = get("config.wireless.channel", "");
        // Defaults: window size 4, payload size 64, output power OutputPower.C, not FCC compliant.
        WirelessConfiguration wireless = new WirelessConfiguration(
                channel.isEmpty() ? null : WirelessChannel.getFromId(toInt("config.wireless.channel", channel)),
                getInt("config.wireless.window-size", 4),
                getInt("config.wireless.payload-size", 64),
                toEnum(OutputPower.class, "config.wireless.output-power", get("config.wireless.output-power", OutputPower.C.name())),
                getBoolean("config.wireless.fcc-compliant", false));
        // The default argument is evaluated first, so the local host name lookup runs on every
        // load, even when a host name is stored.
        NetworkConfiguration network = new NetworkConfiguration(get("config.network.hostname", localHostName()));
        SSLConfiguration ssl = new SSLConfiguration(getBoolean("config.ssl.verify-client-certificates", false));
        // The password defaults to null rather than empty, so TrustStoreConfiguration.apply leaves
        // the password property unset. An empty file name keeps the JVM's trust store.
        TrustStoreConfiguration trustStore = new TrustStoreConfiguration(get("config.truststore.file", ""), get("config.truststore.password", null));
        // By default only the default service port is open, without SSL.
        WebserviceConfiguration webservice = new WebserviceConfiguration(
                getBoolean("config.webservice.default-port-enabled", true),
                getBoolean("config.webservice.default-port-ssl", false),
                getBoolean("config.webservice.http-port-enabled", false),
                getBoolean("config.webservice.https-port-enabled", false));
        // The name must match a ProtectionLevel constant exactly after trimming, so "normal" fails
        // with a SerializeException.
        PlatformConfiguration platform = new PlatformConfiguration(
                toEnum(ProtectionLevel.class, "config.platform.protection-level", get("config.platform.protection-level", ProtectionLevel.NORMAL.name())));
        ThinAPConfiguration thinAP = new ThinAPConfiguration(
                getBoolean("config.thinap.mode-enabled", false),
                getInt("config.thinap.port", ThinAPConfiguration.THINAP_DEFAULT_PORT),
                getBoolean("config.thinap.outbound-mode-enabled", false),
                get("config.thinap.apc-address", ""),
                getInt("config.thinap.apc-port", ThinAPConfiguration.APC_DEFAULT_PORT));
        // A missing or blank value means UNKNOWN (enabled is null). Any other text is parsed by
        // Boolean.valueOf, so only "true" in any case enables it; for example, "yes" disables it.
        String autoConfig = get("config.auto-config.enabled", "");
        AutoConfiguration auto = autoConfig.isEmpty() ? AutoConfiguration.UNKNOWN : new AutoConfiguration(Boolean.valueOf(autoConfig));
        BroadcastConfiguration broadcast = new BroadcastConfiguration(
                getBoolean("config.broadcast.enabled", false),
                get("config.broadcast.address", "255.255.255.255"),
                getInt("config.broadcast.port", 7354),
                getInt("config.broadcast.interval", 60));
        MSPConfiguration msp = new MSPConfiguration(getBoolean("config.msp.enabled", false), get("config.msp.url", ""));
        return new AccessPointConfiguration(wireless, network, ssl, trustStore, webservice, platform, thinAP, auto, broadcast, msp);
    }

    /**
     * The default is used only when the key is absent; a stored value, even an empty one, is
     * returned trimmed.
     */
    private String get(String key, String defaultValue) throws SerializeException {
        String value = storage.getValue(key);
        return value != null ? value.trim() : defaultValue;
    }

    /**
     * toInt trims whitespace, so " 8 " gives 8, while "8x" raises a SerializeException naming the
     * key.
     */
    private int getInt(String key, int defaultValue) throws SerializeException {
        String value = storage.getValue(key);
        return value != null ? toInt(key, value) : defaultValue;
    }

    /**
     * Unlike numbers, a bad boolean never fails: Boolean.parseBoolean turns any text other than
     * "true" (ignoring case) into false.
     */
    private boolean getBoolean(String key, boolean defaultValue) throws SerializeException {
        String value = storage.getValue(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    private static int toInt(String key, String value) throws SerializeException {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exc) {
            throw new SerializeException("Invalid number '%s' for %s", value, key);
        }
    }

    /**
     * Enum.valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
     * which becomes a SerializeException naming the key and the value.
     */
    private static <E extends Enum<E>> E toEnum(Class<E> type, String key, String value) throws SerializeException {
        try {
            return Enum.valueOf(type, value.trim());
        } catch (IllegalArgumentException exc) {
            throw new SerializeException("Invalid value '%s' for %s", value, key);
        }
    }

    /**
     * Falls back to "localhost" when the local host name can't be resolved, so load never fails at
     * this step.
     */
    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException exc) {
            return "localhost";
        }
    }
}
