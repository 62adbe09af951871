/*
 * Each run first decides whether to send: the configured interval has passed since the last send,
 * or the runtime configuration requests a forced broadcast. If it sends, it clears the force flag,
 * records the time, and builds the announcement from system attributes, environment properties and
 * the runtime port. The announcement goes out as one UTF-8 datagram on a new socket to the
 * configured address and port.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.EnvironmentProperties;
import at.draverel.esl.admin.platform.config.accesspoint.BroadcastConfiguration;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.esl.core.ESLProcessingTask;
import at.draverel.toolkit.log.ESLLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Announces the access point in its network: when broadcasting is configured (every configured
 * interval) or forced, it sends one UDP datagram with its id, device type, address and service
 * port.
 */
public class SendBroadcastTask implements ESLProcessingTask {

    private static final ESLLogger logger = ESLLogger.getLogger(SendBroadcastTask.class);

    private final AccessPointCommonDataListener dataListener;
    private final AccessPointConfigurationManager configurationManager;
    private final AccessPointSystemAttributes systemAttributes;
    private final AccessPointRuntimeConfiguration runtimeConfiguration;

    /**
     * Epoch milliseconds of the last send; it starts at 0, so the first enabled run compares
     * against the epoch.
     */
    private long lastBroadcast;

    public SendBroadcastTask(AccessPointCommonDataListener dataListener, AccessPointConfigurationManager configurationManager,
            AccessPointSystemAttributes systemAttributes, AccessPointRuntimeConfiguration runtimeConfiguration) {
        this.dataListener = dataListener;
        this.configurationManager = configurationManager;
        this.systemAttributes = systemAttributes;
        this.runtimeConfiguration = runtimeConfiguration;
    }

    @Override
    public void run() throws Exception {
        BroadcastConfiguration configuration = configurationManager.getBroadcastConfiguration();
        long now = System.currentTimeMillis();
        // Multiplying by 1000L keeps the product in long, so a large interval cannot overflow int;
        // for example, 30 s gives 30000 ms. A forced broadcast goes out even when broadcasting is
        // disabled.
        boolean due = configuration.isEnabled() && now - lastBroadcast >= configuration.getIntervalInSeconds() * 1000L;
        if (!due && !runtimeConfiguration.isForceBroadcast()) {
            return;
        }
        // The flag and the time are updated before sending. If the send throws, the exception
        // leaves run, and the next regular send waits a full interval.
        runtimeConfiguration.resetForceBroadcast();
        lastBroadcast = now;
        EnvironmentProperties environment = dataListener.getEnvironmentProperties();
        String message = String.format("<access-point id=\"%d\" device-type=\"%s\" ip-address=\"%s\" mac-address=\"%s\" port=\"%d\"/>",
                systemAttributes.getId(), systemAttributes.getDeviceTypeName(), environment.getIPAddress(), environment.getMacAddress(),
                runtimeConfiguration.getPort());
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        // Try-with-resources closes the socket even when send throws. setBroadcast allows a
        // broadcast destination address, and resolving the configured address may throw
        // UnknownHostException.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(configuration.getAddress()), configuration.getPort()));
        }
        logger.debug("Sent broadcast to %s:%d", configuration.getAddress(), configuration.getPort());
    }
}
