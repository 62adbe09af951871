package at.draverel.toolkit.file;

import java.io.InputStream;
import java.util.Map;

/**
 * Reads the data records of one import file and hands them on, noting each outcome in the report.
 */
public interface RecordReader<R extends AbstractImportReport<?, ? extends Enum<?>>> {

	R createNewReport();

	void readRecords(String fileName, InputStream inputStream, R report, Map<String, String> parameters)
			throws ImportRecordException;
}
