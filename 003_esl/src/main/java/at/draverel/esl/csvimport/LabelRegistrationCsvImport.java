/*
 * Turns each CSV row into a label registration, using the code in the first column and an optional
 * tag list in the second; further columns are ignored.
 */
package at.draverel.esl.csvimport;

import at.draverel.esl.core.LabelRegistration;
import at.draverel.esl.core.TagUtils;
import at.draverel.toolkit.xml.SerializeException;

import java.util.ArrayList;
import java.util.List;

public class LabelRegistrationCsvImport extends CsvImport<LabelRegistration> {

    @Override
    protected List<LabelRegistration> importRecords(List<String[]> records) throws SerializeException {

        List<LabelRegistration> labelRegistrations = new ArrayList<LabelRegistration>(records.size());

        for (String[] record : records) {

            String code = record[0];
            // Tags are read from the second column when the row has one; a row with only the code
            // passes null.
            String tags = (record.length >= 2 ? record[1] : null);

            LabelRegistration labelRegistration = parse(code, tags);

            labelRegistrations.add(labelRegistration);
        }

        return labelRegistrations;
    }

    /**
     * Whether the code is a registration code or a bare label id is decided by
     * LabelRegistration.fromRegistrationCodeOrLabelId; the tag text, null included, is first
     * handed to TagUtils.parse.
     */
    private LabelRegistration parse(String code, String tags) throws SerializeException {
        return LabelRegistration.fromRegistrationCodeOrLabelId(code, TagUtils.parse(tags));
    }
}
