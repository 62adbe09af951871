package at.draverel.esl.persistence.record;

import at.draverel.esl.type.Article;
import at.draverel.esl.type.ArticleNumber;
import at.draverel.esl.type.Gtin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An article as a record of the server's article dataset: its number, its GTINs and the values of
 * the custom fields.
 */
public class ArticleRecord {

    private final String articleNumber;
    private final Set<String> gtins;
    private final Map<String, String> fields;

    public ArticleRecord(String articleNumber, Set<String> gtins, Map<String, String> fields) {
        this.articleNumber = articleNumber;
        this.gtins = gtins;
        this.fields = fields;
    }

    public Article toArticle() {
        Set<Gtin> result = new HashSet<Gtin>();
        for (String gtin : gtins) {
            result.add(Gtin.fromString(gtin));
        }
        return new Article(ArticleNumber.fromString(articleNumber), result, fields);
    }
}
