package at.draverel.esl.type;

import java.util.ArrayList;
import java.util.List;

/**
 * The error flags a label reports, one bit each.
 */
public class LabelErrors {

    public static final int DISPLAY_ERROR = 0x01;
    public static final int IMAGE_ERROR = 0x02;
    public static final int MEMORY_ERROR = 0x04;
    public static final int TEMPERATURE_ERROR = 0x08;

    private static final String[] NAMES = { "display", "image", "memory", "temperature" };

    public static final LabelErrors NONE = new LabelErrors(0);

    private final int flags;

    public LabelErrors(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public boolean hasErrors() {
        return flags != 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LabelErrors && ((LabelErrors) obj).flags == flags;
    }

    @Override
    public int hashCode() {
        return flags;
    }

    /**
     * "none", or the names of the set flags, e.g. "display, memory".
     */
    @Override
    public String toString() {
        List<String> names = new ArrayList<>();
        for (int bit = 0; bit < NAMES.length; bit++) {
            if ((flags & (1 << bit)) != 0) {
                names.add(NAMES[bit]);
            }
        }
        if ((flags & ~((1 << NAMES.length) - 1)) != 0) {
            names.add(String.format("0x%02X", flags));
        }
        return names.isEmpty() ? "none" : String.join(", ", names);
    }
}
