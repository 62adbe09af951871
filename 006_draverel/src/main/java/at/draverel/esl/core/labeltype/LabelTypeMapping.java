package at.draverel.esl.core.labeltype;

/**
 * Tells the label type from a label's hardware address (see Address.getHardwareAddress).
 */
public interface LabelTypeMapping {

    LabelType getTypeForLabelId(int hardwareAddress);
}
