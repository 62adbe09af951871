package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One-way packet of the communication daemon with its counters (controller, restarts, skips,
 * connection losses ...), kept as sent.
 */
public class InfoPacket extends ThinAPTextPacket {

    private final Map<String, String> values = new LinkedHashMap<>();

    public InfoPacket() {
        this(ThinAPPacketIdentifier.INFO);
    }

    protected InfoPacket(ThinAPPacketIdentifier type) {
        super(type, new ArrayList<AbstractKey>(0));
    }

    @Override
    public void setTextHeader(String key, String value) {
        values.put(key, value);
    }

    public Map<String, String> getValues() {
        return Collections.unmodifiableMap(values);
    }
}
