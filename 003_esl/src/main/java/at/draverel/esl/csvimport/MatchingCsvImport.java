/*
 * Reads rows of label id, article number and template into matchings that tie a label to an
 * article.
 */
package at.draverel.esl.csvimport;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.type.ArticleNumber;
import at.draverel.esl.type.Matching;
import at.draverel.toolkit.xml.SerializeException;

import java.util.ArrayList;
import java.util.List;

public class MatchingCsvImport extends CsvImport<Matching> {

    @Override
    protected List<Matching> importRecords(List<String[]> records) throws SerializeException {

        List<Matching> matchings = new ArrayList<Matching>();

        for (String[] record : records) {

            String labelIdString = record[0];
            String articleNumberString = record[1];
            String template = record[2];

            // The label id is parsed before the article number, so a row with both values invalid
            // fails on the label id; the template is passed on unchecked.
            LabelId labelId = LabelId.fromString(labelIdString);
            ArticleNumber articleNumber = ArticleNumber.fromString(articleNumberString);

            Matching matching = new Matching(labelId, articleNumber, template);

            matchings.add(matching);
        }
        return matchings;
    }
}
