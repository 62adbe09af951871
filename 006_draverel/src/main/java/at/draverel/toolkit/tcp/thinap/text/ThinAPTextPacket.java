package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.tcp.thinap.ThinAPPacket;
import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;

import java.util.BitSet;
import java.util.List;

/**
 * A text packet built from received header lines. It is valid when every key of its class was set
 * and no header line failed.
 */
public abstract class ThinAPTextPacket extends ThinAPPacket {

    protected final BitSet fieldSet = new BitSet();

    private final List<AbstractKey> keys;

    private boolean headerLineFailed;

    protected ThinAPTextPacket(ThinAPPacketIdentifier type, List<AbstractKey> keys) {
        super(type);
        this.keys = keys;
    }

    public void headerLineFailed() {
        headerLineFailed = true;
    }

    public boolean anyHeaderLineFailed() {
        return headerLineFailed;
    }

    @Override
    public boolean isValid() {
        if (headerLineFailed) {
            return false;
        }
        for (AbstractKey key : keys) {
            if (!fieldSet.get(key.idx)) {
                return false;
            }
        }
        return true;
    }
}
