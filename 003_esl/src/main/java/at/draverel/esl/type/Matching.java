/*
 * JPA entity linking a label to an article and a template, keyed by the label id, so a label has
 * at most one matching. Label id and article number are stored as text and parsed back on read.
 */
package at.draverel.esl.type;

import at.draverel.esl.core.LabelId;

import at.draverel.toolkit.xml.SerializeException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Assigns an article to a label, shown with the given template.
 */
@Entity
@Table(name = "MATCHING")
public class Matching {

    @Id
    @Column(name = "LABEL_ID", length = 8)
    private String labelId;

    @Column(name = "ARTICLE_NUMBER", length = 64)
    private String articleNumber;

    @Column(name = "TEMPLATE", length = 256)
    private String template;

    protected Matching() {
    }

    /**
     * A null label id or article number fails here with a NullPointerException.
     */
    public Matching(LabelId labelId, ArticleNumber articleNumber, String template) {
        this.labelId = labelId.toString();
        this.articleNumber = articleNumber.toString();
        this.template = template;
    }

    /**
     * The label id; a stored id was valid when it was stored.
     */
    public LabelId getLabelId() {
        // A parse failure means the stored text is no label id; it is rethrown unchecked so the
        // getter needs no throws clause.
        try {
            return LabelId.fromString(labelId);
        } catch (SerializeException exc) {
            throw new IllegalStateException(exc);
        }
    }

    public ArticleNumber getArticleNumber() {
        return ArticleNumber.fromString(articleNumber);
    }

    public String getTemplate() {
        return template;
    }
}
