package at.draverel.toolkit.file;

import at.draverel.toolkit.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Base class for import reports: The corresponding importer adds import statuses of individual data
 * records to this report and finally writes the report as CSV to an output stream or to a file.
 * 
 * @param <V> type of data record being imported
 * @param <S> type of status this report can hold, usually an enum
 */
public abstract class AbstractImportReport<V, S extends Enum<?>> {

	/**
	 * Fourteen digits, precise to the second, so two reports for the same file within one second
	 * get the same name.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyyMMddHHmmss");

	/**
	 * Determines the file name of the report file for the file with the given import file name.
	 * 
	 * @param importFileName
	 * @return report file name
	 */
	public static String getReportFileNameFromImportFileName(String importFileName) {
		// Only the last extension is removed and the path is kept, e.g. "in/orders.csv" gives
		// "in/orders_report_" plus the timestamp and ".csv".
		return String.format("%s_report_%s.csv", FilenameUtils.removeExtension(importFileName),
				DATE_TIME_FORMATTER.print(DateTime.now()));
	}

	private final CsvBuilder reportBuilder = new CsvBuilder();

	public AbstractImportReport() {
	}

	/**
	 * Adds a status in the report for the given value.
	 * 
	 * @param value
	 *            the value for which the status was retrieved
	 * @param status
	 *            the status to add to the report
	 */
	public void addStatus(V value, S status) {
		// Rows are buffered in memory in call order; nothing is written until writeTo is called.
		reportBuilder.addRecord(statusToRecord(value, status));
	}

	/**
	 * Creates a list of values for the given value and status to be added to the report
	 * 
	 * @param value
	 * @param status
	 * @return list of values
	 */
	protected abstract List<String> statusToRecord(V value, S status);

	public void writeTo(OutputStream outputStream) throws IOException {
		reportBuilder.writeTo(outputStream);
	}

	/**
	 * An existing file is overwritten, and the stream is closed even if writing fails.
	 */
	public void writeToFile(File file) throws FileNotFoundException, IOException {
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			writeTo(outputStream);
		} finally {
			StreamUtils.close(outputStream);
		}
	}

}
