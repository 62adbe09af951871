/*
 * Builds articles from rows holding an article number, a comma-separated GTIN list, and any number
 * of further key=value columns that become the article's fields.
 */
package at.draverel.esl.csvimport;

import at.draverel.esl.type.Article;
import at.draverel.esl.type.ArticleNumber;
import at.draverel.esl.type.Gtin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ArticleCsvImport extends CsvImport<Article> {

    @Override
    protected List<Article> importRecords(List<String[]> records) {

        List<Article> articles = new ArrayList<Article>(records.size());

        for (String[] record : records) {

            ArticleNumber articleNumber = ArticleNumber.fromString(record[0]);

            Set<Gtin> gtins = new HashSet<Gtin>();
            Map<String, String> fields = new HashMap<String, String>();

            // StringUtils.split drops empty tokens, so "a,,b" yields two GTINs; duplicate GTINs
            // collapse in the set.
            for (String gtinString : StringUtils.split(record[1], ",")) {
                gtins.add(Gtin.fromString(gtinString));
            }

            for (int index = 2; index < record.length; index++) {
                // With a limit of 2 only the first '=' splits, so "size=1=2" gives key "size" and
                // value "1=2". A column without '=' maps to an empty value, an empty column gives
                // no parts and is skipped, and a repeated key keeps the last value.
                String[] parts = StringUtils.splitPreserveAllTokens(record[index], "=", 2);
                if (parts.length == 1) {
                    fields.put(parts[0], "");
                } else if (parts.length == 2){
                    fields.put(parts[0], parts[1]);
                }
            }

            Article article = new Article(articleNumber, gtins, fields);
            articles.add(article);
        }

        return articles;
    }
}
