/*
 * JPA entity for one article: the article number is the key, and GTINs and named fields sit in
 * their own tables joined by that number. Typed values are stored as plain strings and rebuilt on
 * each read.
 */
package at.draverel.esl.type;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

/**
 * An article: its number, its GTINs and its fields (name to value).
 */
@Entity
@Table(name = "ARTICLE")
public class Article {

    @Id
    @Column(name = "ARTICLE_NUMBER", length = 64)
    private String articleNumber;

    /**
     * Eager fetching loads GTINs and fields together with the article, so the getters work once
     * the entity is detached.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "ARTICLE_GTIN", joinColumns = @JoinColumn(name = "ARTICLE_NUMBER"))
    @Column(name = "GTIN", length = 32)
    private Set<String> gtins = new TreeSet<String>();

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "ARTICLE_FIELD", joinColumns = @JoinColumn(name = "ARTICLE_NUMBER"))
    @MapKeyColumn(name = "FIELD_NAME", length = 128)
    @Column(name = "FIELD_VALUE", length = 1024)
    private Map<String, String> fields = new TreeMap<String, String>();

    /**
     * No-argument constructor for the JPA provider; application code uses the public one.
     */
    protected Article() {
    }

    /**
     * A null article number, GTIN set or field map fails here with a NullPointerException.
     */
    public Article(ArticleNumber articleNumber, Set<Gtin> gtins, Map<String, String> fields) {
        this.articleNumber = articleNumber.toString();
        for (Gtin gtin : gtins) {
            this.gtins.add(gtin.toString());
        }
        this.fields.putAll(fields);
    }

    public ArticleNumber getArticleNumber() {
        return ArticleNumber.fromString(articleNumber);
    }

    /**
     * Builds new Gtin objects on each call, so changing the returned set leaves the entity
     * unchanged.
     */
    public Set<Gtin> getGtins() {
        Set<Gtin> result = new HashSet<Gtin>();
        for (String gtin : gtins) {
            result.add(Gtin.fromString(gtin));
        }
        return result;
    }

    /**
     * Returns a copy for the same reason.
     */
    public Map<String, String> getFields() {
        return new HashMap<String, String>(fields);
    }
}
