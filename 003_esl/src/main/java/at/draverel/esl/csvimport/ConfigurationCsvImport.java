/*
 * Reads each CSV row as a key in the first column and a value in the second, ignoring any further
 * columns. A row shorter than two columns makes the base class report an invalid file format.
 */
package at.draverel.esl.csvimport;

import at.draverel.esl.persistence.record.Configuration;
import at.draverel.toolkit.xml.SerializeException;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationCsvImport extends CsvImport<Configuration> {

    @Override
    protected List<Configuration> importRecords(List<String[]> records) throws SerializeException {

        List<Configuration> configurationRecords = new ArrayList<Configuration>(records.size());

        for (String[] record : records) {
            Configuration configuration = new Configuration();

            configuration.setKey(record[0]);
            configuration.setValue(record[1]);

            configurationRecords.add(configuration);
        }

        return configurationRecords;
    }
}
