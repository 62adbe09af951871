package at.draverel.toolkit.file;

/**
 * Importers stop at the first failing file; files processed before it stay processed.
 */
public interface RecordImport {

	/**
	 * Gets all import data records from all import files.
	 * 
	 * @throws ImportRecordException
	 *             when any error occurs importing records
	 */
	void importRecords() throws ImportRecordException;

}
