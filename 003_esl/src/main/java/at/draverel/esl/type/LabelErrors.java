package at.draverel.esl.type;

import java.util.ArrayList;
import java.util.List;

/**
 * The error flags a label reports, one bit each: display, image, memory, temperature.
 */
public class LabelErrors {

    private static final String[] NAMES = { "display", "image", "memory", "temperature" };

    private final int flags;

    public LabelErrors(int flags) {
        this.flags = flags;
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
