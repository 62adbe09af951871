/*
 * Import failure carrying either a message built with String.format or a wrapped cause.
 */
package at.draverel.toolkit.file;

public class ImportRecordException extends Exception {

	public ImportRecordException(String message, Object... args) {
		super(message != null ? String.format(message, args) : null);
	}

	public ImportRecordException(Throwable nestedException) {
		super(nestedException);
	}

}
