package at.draverel.toolkit.tcp.thinap;

import java.nio.charset.Charset;

/**
 * Shared wire constants for the text packets, which end lines in CR-LF and write headers as key
 * and value around ": ".
 */
public final class TextConstants {

    /** Encoding used for ASCII (and everything we do) is US-ASCII */
    public static final Charset ENCODING = Charset.forName("US-ASCII");
    /** New-Line used in TCP packets is CR-LF */
    public static final String NEW_LINE = "\r\n";
    /** Used to separate the key from the value in an text line */
    public static final String KEY_VALUE_SEPARATOR = ": ";
    /** String used to describe the AP type in the Introduction packet */
    public static final String AP_2010 = "Imagotag AP-2010";

    /**
     * types of messages
     */
    public final class MessageType {
        /**
         * Message-Type header values; these strings are sent as written, so editing one changes
         * what the peer receives.
         */
        public static final String INTRODUCTION = "Introduction";
        public static final String CONFIGURATION = "Configuration";
        public static final String CONFIG_UPDATE = "Config-Update";
        public static final String INFO = "Info";
        public static final String EXTENDED_INFO = "Extended-Info";
        public static final String ALIVE_PING = "Alive-Ping";
    }

    /**
     * Response code texts, sent with this exact spelling and case.
     */
    public final class ResponseCode {
        public static final String SUCCESS = "SUCCESS";
        public static final String ERROR = "ERROR";
    }
}
