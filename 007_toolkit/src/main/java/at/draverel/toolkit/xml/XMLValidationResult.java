/*
 * Wraps the error handler filled by an XMLValidator check. Any recorded error means failure, and
 * toString gives one line per error with its position, which is -1 when the error had no locator.
 */
package at.draverel.toolkit.xml;

/**
 * The outcome of an XMLValidator check.
 */
public class XMLValidationResult {

	private final XMLValidationErrorHandler errorHandler;

	XMLValidationResult(XMLValidationErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public boolean isErrorOcurred() {
		return !errorHandler.getErrors().isEmpty();
	}

	public XMLValidationErrorHandler getErrorHandler() {
		return errorHandler;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (org.xml.sax.SAXParseException error : errorHandler.getErrors()) {
			builder.append(String.format("Line %d, column %d: %s%n", error.getLineNumber(), error.getColumnNumber(), error.getMessage()));
		}
		return builder.toString();
	}
}
