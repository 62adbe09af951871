/*
 * Creates one tag per CSV row from its first column; further columns are ignored, and an empty row
 * makes the base class report an invalid file format.
 */
package at.draverel.esl.csvimport;

import at.draverel.esl.type.Tag;
import at.draverel.toolkit.xml.SerializeException;

import java.util.ArrayList;
import java.util.List;

public class TagCsvImport extends CsvImport<Tag> {

    @Override
    protected List<Tag> importRecords(List<String[]> records) throws SerializeException {

        List<Tag> tags = new ArrayList<Tag>(records.size());

        for (String [] record : records) {
            String tagName = record[0];

            Tag tag = new Tag(tagName);

            tags.add(tag);
        }
        return tags;
    }
}
