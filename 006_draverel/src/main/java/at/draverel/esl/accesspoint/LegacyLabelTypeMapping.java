package at.draverel.esl.accesspoint;

import at.draverel.esl.core.labeltype.DefaultLabelTypeMapping;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.core.labeltype.LabelTypeMapping;

/**
 * The label type of a label not in the roaming table, told from the type code of its hardware
 * address.
 */
public class LegacyLabelTypeMapping implements LabelTypeMapping {

    @Override
    public LabelType getTypeForLabelId(int hardwareAddress) {
        return DefaultLabelTypeMapping.INSTANCE.getTypeForLabelId(hardwareAddress);
    }
}
