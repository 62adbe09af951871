package at.draverel.esl.type;

/**
 * A value kept as the text it was given, without a check; two are equal when kind and text are.
 */
abstract class TextValue {

    private final String value;

    TextValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && value.equals(((TextValue) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
