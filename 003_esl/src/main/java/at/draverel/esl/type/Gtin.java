package at.draverel.esl.type;

/**
 * A global trade item number (GTIN) as text; it is taken as given, without a check.
 */
public final class Gtin {

    private final String value;

    private Gtin(String value) {
        this.value = value;
    }

    public static Gtin fromString(String value) {
        return new Gtin(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Gtin && value.equals(((Gtin) other).value);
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
