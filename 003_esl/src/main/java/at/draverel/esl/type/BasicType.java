/*
 * Converts a setting's text into a Boolean, an Integer or the string itself, by type.
 */
package at.draverel.esl.type;

import at.draverel.toolkit.xml.SerializeException;

/**
 * The type of a setting's value.
 */
public enum BasicType {
    BOOLEAN, INTEGER, STRING;

    public Object parse(String value) throws SerializeException {
        switch (this) {
            case BOOLEAN:
                // Only true or false in any case pass, e.g. "TRUE" gives true, while "yes" or null
                // is rejected instead of becoming false.
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                    throw new SerializeException("Not a boolean value: %s", value);
                }
                return Boolean.valueOf(value);
            case INTEGER:
                try {
                    // "42" gives 42; decimals, null or values beyond int range are rejected.
                    return Integer.valueOf(value);
                } catch (NumberFormatException exc) {
                    throw new SerializeException("Not an integer value: %s", value);
                }
            default:
                return value;
        }
    }
}
