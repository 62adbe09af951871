package at.draverel.esl.admin.platform.config.accesspoint;

import at.draverel.esl.core.OutputPower;
import at.draverel.esl.core.WirelessChannel;

/**
 * Radio settings. Channel and window size are also taken over from what the communication daemon
 * reports, so they may change while the access point runs.
 */
public class WirelessConfiguration {

    private volatile WirelessChannel wirelessChannel;
    private volatile int windowSize;
    private final int payloadSize;
    private final OutputPower radioOutputPowerLevel;
    private final boolean fccCompliant;

    public WirelessConfiguration(WirelessChannel wirelessChannel, int windowSize, int payloadSize, OutputPower radioOutputPowerLevel, boolean fccCompliant) {
        this.wirelessChannel = wirelessChannel;
        this.windowSize = windowSize;
        this.payloadSize = payloadSize;
        this.radioOutputPowerLevel = radioOutputPowerLevel;
        this.fccCompliant = fccCompliant;
    }

    /**
     * Null while no channel is set up.
     */
    public WirelessChannel getWirelessChannel() {
        return wirelessChannel;
    }

    public void setWirelessChannel(WirelessChannel wirelessChannel) {
        this.wirelessChannel = wirelessChannel;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    public OutputPower getRadioOutputPowerLevel() {
        return radioOutputPowerLevel;
    }

    public boolean isFCCCompliant() {
        return fccCompliant;
    }
}
