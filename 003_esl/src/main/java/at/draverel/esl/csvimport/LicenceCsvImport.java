/*
 * Creates one licence per CSV row, taking the comment from the first column and the licence key
 * from the second; additional columns are ignored.
 */
package at.draverel.esl.csvimport;

import at.draverel.esl.type.Licence;

import java.util.ArrayList;
import java.util.List;

public class LicenceCsvImport extends CsvImport<Licence> {

    @Override
    protected List<Licence> importRecords(List<String[]> records) {

        List<Licence> licences = new ArrayList<Licence>(records.size());

        for (String[] record : records) {

            String comment = record[0];
            String licenceKey = record[1];

            Licence licence = new Licence(comment, licenceKey);
            licences.add(licence);
        }

        return licences;
    }
}
