package at.draverel.esl.type;

/**
 * A article number as text; it is taken as given, without a check.
 */
public final class ArticleNumber {

    private final String value;

    private ArticleNumber(String value) {
        this.value = value;
    }

    public static ArticleNumber fromString(String value) {
        return new ArticleNumber(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArticleNumber && value.equals(((ArticleNumber) other).value);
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
