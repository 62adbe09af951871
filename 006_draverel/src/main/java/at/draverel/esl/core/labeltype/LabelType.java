package at.draverel.esl.core.labeltype;

/**
 * The display kinds of labels, with their size in pixels. Compressed image data is sent only to
 * labels whose type allows it.
 */
public enum LabelType {

    UNKNOWN(0, 0, false),
    EPD_154(200, 200, false),
    EPD_213(212, 104, false),
    EPD_260(296, 152, true),
    EPD_290(296, 128, true),
    EPD_420(400, 300, true),
    EPD_740(640, 384, true);

    private final int displayWidth;
    private final int displayHeight;
    private final boolean compressionAllowed;

    private LabelType(int displayWidth, int displayHeight, boolean compressionAllowed) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.compressionAllowed = compressionAllowed;
    }

    /**
     * The name as written by toString, in any case; an unknown name throws IllegalArgumentException.
     */
    public static LabelType fromString(String text) {
        return valueOf(text.trim().toUpperCase());
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public boolean isCompressionAllowed() {
        return compressionAllowed;
    }
}
