/*
 * Reads a plain CSV stream into rows with the shared CsvReader and the configured charset, then
 * passes each row in file order to the handler with the caller's report.
 */
package at.draverel.toolkit.file;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
* Base class for record readers reading plain CSV files
*/
public abstract class AbstractCsvRecordReader<R extends AbstractImportReport<?, ? extends Enum<?>>> extends
		AbstractRecordReader<R> {

	public AbstractCsvRecordReader(ImportRecordHandler<R> handler, CsvConfiguration configuration) {
		super(handler, configuration);
	}

	@Override
	public void readRecords(String fileName, InputStream inputStream, R report, Map<String, String> parameters)
			throws ImportRecordException {
		try {
			List<String[]> records = getCsvReader().read(inputStream, getConfiguration().getCharset());
			for (String[] record : records) {
				getHandler().importRecord(record, report);
			}
		} catch (Exception exc) {
			// Any failure, in parsing or in the handler, stops the remaining rows; statuses
			// already added to the report stay.
			throw new ImportRecordException(exc);
		}
	}

}
