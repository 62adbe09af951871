package at.draverel.esl.thinap;

import at.draverel.esl.accesspoint.command.SyncCommandType;
import at.draverel.esl.core.OutputPower;

/**
 * A class to collect all kinds of constants defined
 * outside of this.
 */
public class ExternalConstants {

    /**
     * Sync command type ids.
     */
    public static final byte SYNC_TYPE_DATA_INIT
        = (byte) SyncCommandType.DATA_INIT.getId();
    /**
     * Casting to byte keeps only the low 8 bits. An id of 200 is stored as -56.
     */
    public static final byte SYNC_TYPE_DATA
        = (byte) SyncCommandType.DATA.getId();

    /**
     * Bitmask for bits 0..2, the transmission status bits.
     */
    public static final int TRANSMISSION_STATUS_MASK = 7;

    /**
     * Output power setting byte of {@link OutputPower#C}.
     */
    public static final int OUTPUT_POWER_C
            = OutputPower.C.getOutputPowerSettingByte();

}
