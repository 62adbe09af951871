package at.draverel.esl.type;

/**
 * A global trade item number (GTIN) as text.
 */
public final class Gtin extends TextValue {

    private Gtin(String value) {
        super(value);
    }

    public static Gtin fromString(String value) {
        return new Gtin(value);
    }
}
