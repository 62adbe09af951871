/*
 * A status entry that records an exception, always at ERROR level.
 */
package at.draverel.toolkit;

public class ExceptionElement extends ExecutionStatusElement<Exception> {

	public ExceptionElement(Exception exception) {
		super(exception, ErrorLevel.ERROR);
	}
}
