package at.draverel.esl.accesspoint.tcp;

import at.draverel.toolkit.tcp.thinap.text.ExtendedInfoPacket;
import at.draverel.toolkit.tcp.thinap.text.InfoPacket;

import java.util.Collections;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The latest Info and Extended-Info packets of the communication daemon and when they came.
 */
public class InfoPacketHolder {

    /**
     * Info header naming where the daemon's slot channel is connected to.
     */
    public static final String SLOT_REMOTE_ENDPOINT = "Slot-Remote-Endpoint";

    private volatile Map<String, String> info = Collections.emptyMap();
    private volatile DateTime infoTime;
    private volatile Map<String, String> extendedInfo = Collections.emptyMap();
    private volatile DateTime extendedInfoTime;

    public void setInfo(InfoPacket packet) {
        info = packet.getValues();
        infoTime = DateTime.now();
    }

    public void setExtendedInfo(ExtendedInfoPacket packet) {
        extendedInfo = packet.getValues();
        extendedInfoTime = DateTime.now();
    }

    public Map<String, String> getInfo() {
        return info;
    }

    /**
     * Null before the first Info packet.
     */
    public DateTime getInfoTime() {
        return infoTime;
    }

    public Map<String, String> getExtendedInfo() {
        return extendedInfo;
    }

    public DateTime getExtendedInfoTime() {
        return extendedInfoTime;
    }

    public String getSlotChannelRemoteEndpoint() {
        String endpoint = info.get(SLOT_REMOTE_ENDPOINT);
        return endpoint != null ? endpoint : "";
    }

    /**
     * Forgets what the daemon reported, when its control channel is lost.
     */
    public void clear() {
        info = Collections.emptyMap();
        infoTime = null;
        extendedInfo = Collections.emptyMap();
        extendedInfoTime = null;
    }
}
