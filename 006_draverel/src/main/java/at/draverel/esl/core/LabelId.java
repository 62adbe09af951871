/*
 * Wraps an Address as a label id. Equality, hash and text all come from the address, so two ids
 * built from the same address are interchangeable as map keys and compare equal.
 */
package at.draverel.esl.core;

import at.draverel.esl.core.labeltype.DefaultLabelTypeMapping;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.xml.SerializeException;

/**
 * The printed id of a label: its radio address as 8 hex digits.
 */
public class LabelId {

    private final Address address;

    public LabelId(Address address) {
        this.address = address;
    }

    /**
     * Parse errors from Address become SerializeException. The result is not validated, so a
     * caller that needs a real label must call validate next.
     */
    public static LabelId fromString(String text) throws SerializeException {
        try {
            return new LabelId(Address.fromString(text));
        } catch (IllegalArgumentException exc) {
            throw new SerializeException("Invalid label id %s", text);
        }
    }

    /**
     * A label id must be a label address of a known label type.
     */
    public void validate() throws SerializeException {
        // Fails for an address that is not a label address, or whose hardware address maps to
        // LabelType.UNKNOWN.
        if (!address.isLabel() || getLabelType() == LabelType.UNKNOWN) {
            throw new SerializeException("Invalid label id %s", address);
        }
    }

    public Address toAddress() {
        return address;
    }

    public LabelType getLabelType() {
        // The type is looked up again on each call, through the shared mapping, and is not cached.
        return DefaultLabelTypeMapping.INSTANCE.getTypeForLabelId(address.getHardwareAddress());
    }

    public String getLabelIdString() {
        return address.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LabelId && ((LabelId) obj).address.equals(address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return getLabelIdString();
    }
}
