/*
 * Article number text wrapped as its own type; equality and hash come from TextValue, by kind and
 * text.
 */
package at.draverel.esl.type;

/**
 * An article number as text.
 */
public final class ArticleNumber extends TextValue {

    private ArticleNumber(String value) {
        super(value);
    }

    public static ArticleNumber fromString(String value) {
        return new ArticleNumber(value);
    }
}
