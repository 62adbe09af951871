/*
 * A plain status message entry at a level the caller chooses.
 */
package at.draverel.toolkit;

public class StringElement extends ExecutionStatusElement<String> {

	public StringElement(String message, ErrorLevel errorLevel) {
		super(message, errorLevel);
	}
}
