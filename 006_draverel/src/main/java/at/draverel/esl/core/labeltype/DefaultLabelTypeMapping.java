/*
 * One shared, read-only table maps type codes to label types; lookups take the code from the top
 * byte of a hardware address, and getCodesForType searches the same table backwards.
 */
package at.draverel.esl.core.labeltype;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Maps the type code in the top byte of a label address to the label type, e.g. B3000000 is an
 * EPD_420 label. Unknown codes give LabelType.UNKNOWN.
 */
public class DefaultLabelTypeMapping implements LabelTypeMapping {

    public static final DefaultLabelTypeMapping INSTANCE = new DefaultLabelTypeMapping();

    private final Map<Integer, LabelType> mapping;

    private DefaultLabelTypeMapping() {
        Map<Integer, LabelType> codes = new HashMap<>();
        codes.put(0xA1, LabelType.EPD_154);
        codes.put(0xA2, LabelType.EPD_213);
        codes.put(0xB1, LabelType.EPD_290);
        codes.put(0xB2, LabelType.EPD_260);
        codes.put(0xB3, LabelType.EPD_420);
        codes.put(0xC1, LabelType.EPD_740);
        // Wrapped read-only once filled, so getMapping can hand out the same map to every caller.
        mapping = Collections.unmodifiableMap(codes);
    }

    public Map<Integer, LabelType> getMapping() {
        return mapping;
    }

    /**
     * Returns the codes in ascending order; a type with no code, such as UNKNOWN, gives an empty
     * set.
     */
    public static Set<Integer> getCodesForType(LabelType labelType) {
        Set<Integer> codes = new TreeSet<>();
        for (Map.Entry<Integer, LabelType> entry : INSTANCE.mapping.entrySet()) {
            if (entry.getValue() == labelType) {
                codes.add(entry.getKey());
            }
        }
        return codes;
    }

    @Override
    public LabelType getTypeForLabelId(int hardwareAddress) {
        // The unsigned shift brings the top byte down without sign extension: 0xB3000000 >>> 24 is
        // 0xB3 (179), which is found as EPD_420, whereas a signed shift would give a negative
        // number that matches no code.
        LabelType labelType = mapping.get((hardwareAddress >>> 24) & 0xFF);
        return labelType != null ? labelType : LabelType.UNKNOWN;
    }
}
