package at.draverel.toolkit.file;

/**
 * Called once per data line, in file order; any exception it throws aborts that file.
 */
public interface ImportRecordHandler<R extends AbstractImportReport<?, ? extends Enum<?>>> {

	/**
	 * Imports data record into the application.
	 * 
	 * @param record
	 *            data record as retrieved from the import file
	 * @param report
	 *            report to add a new status entry to
	 */
	void importRecord(String[] record, R report);

}
