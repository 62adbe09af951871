package at.draverel.esl.core.labeltype;

import at.draverel.esl.wireless.Address;

/**
 * Tells the type of a label from its address.
 */
public interface LabelTypeResolver {

    LabelType getLabelType(Address labelAddress);
}
