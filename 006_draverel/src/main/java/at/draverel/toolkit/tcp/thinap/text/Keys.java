package at.draverel.toolkit.tcp.thinap.text;

/**
 * Header names used in the text packets. The strings are sent and compared exactly as written, so
 * editing one changes what peers send or expect. Only MESSAGE_TYPE and DAYS are public; the rest
 * can be used only within this package.
 */
public class Keys {
    /** Message type key */
    public static final String MESSAGE_TYPE = "Message-Type";

    /** Type of the ESL channel. */
    static final String CHANNEL_TYPE = "Channel-Type";

    /** Response code of a request / reply packet, SUCCESS or ERROR. */
    static final String RESPONSE_CODE = "Response-Code";

    /** Identifier of the AP. */
    static final String AP_ID = "Ap-Id";

    /** The version of the ThinAP protocol implemented by this AP */
    static final String PROTOCOL_VERSION = "Protocol-Version";

    /** Maximum window size of the AP. */
    static final String MAX_WINDOW_SIZE = "Max-Window-Size";

    /** ESL channel of the AP. */
    static final String ESL_CHANNEL = "Esl-Channel";

    /** Version of firmware installed on the AP. */
    static final String FIRMWARE = "Firmware";

    /** The type of device being managed. */
    static final String DEVICE_TYPE = "Device-Type";

    /** Version of software installed on the AP. */
    static final String SOFTWARE = "Software";

    /**
     * The initial slot, as a hexadecimal number expressed as a character string.
     */
    static final String INITIAL_SLOT = "Initial-Slot";

    /**
     * The radio output power to use for the AP.
     */
    static final String OUTPUT_POWER = "Output-Power";

    /**
     * Address of the AP controller
     */
    static final String APC_ADDRESS= "Apc-Address";

    /**
     * Port of the AP controller
     */
    static final String APC_PORT = "Apc-Port";

    /**
     * Field names that AP could not parse in a Configuration Update.
     */
    static final String PARSE_ERROR_FIELDS = "Parse-Error-Fields";

    /**
     * Field names that AP could not update in a Configuration Update.
     */
    static final String UPDATE_ERROR_FIELDS = "Update-Error-Fields";

    /**
     * Controller counter.
     */
    static final String CONTROLLER = "Controller";

    /**
     * Number of communication restarts between AP and ESL.
     */
    static final String E_S_COMMUNICATION_RESTART = "E-S-Communication-Restart";

    /**
     * Number of times the ESLs were not available.
     */
    static final String E_S_NOT_AVAILABLE = "E-S-Not-Available";

    /**
     * Number of times ESLs were missing.
     */
    static final String E_S_MISSING = "E-S-Missing";

    /**
     * Number of times the ESL data init was skipped.
     */
    static final String E_S_SKIPPED_DATA_INIT = "E-S-Skipped-Data-Init";

    /**
     * Number of slot connection losses.
     */
    static final String TCP_SLOT_CONNECTION_LOSS = "TCP-Slot-Connection-Loss";

    /**
     * Number of control connection losses.
     */
    static final String TCP_CONTROL_CONNECTION_LOSS = "TCP-Control-Connection-Loss";

    /**
     * Number of short skips.
     */
    static final String SHORT_SKIPS = "Short-Skips";

    /**
     * Number of long skips.
     */
    static final String LONG_SKIPS = "Long-Skips";

    /**
     * The total number of skipped slots.
     */
    static final String SKIPPED_SLOTS = "Skipped-Slots";

    /**
     * The total number of skipped data commands.
     */
    static final String SKIPPED_DATA_COMMANDS = "Skipped-Data-Commands";

    /**
     * Start of a new day.
     */
    static final String NEW_DAY = "New-Day";

    /**
     * History of the collected metrics.
     */
    static final String METRICS_HISTORY = "Metrics-History";

    /**
     * The number of days captured in the metrics history.
     */
    public static final String DAYS = "Days";

    /**
     * Number of mismatched syncs.
     */
    static final String MISMATCHED_SYNCS = "Mismatched-Syncs";
}
