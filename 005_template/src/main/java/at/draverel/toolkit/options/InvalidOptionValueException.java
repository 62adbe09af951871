/*
 * Option error that keeps the field id, the option path, the rejected value and a text of possible
 * values. Its message joins the value, the path and the validation result.
 */
package at.draverel.toolkit.options;

import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.xml.XMLValidationResult;

/**
 * An option value that makes the template's output fail the image schema.
 */
public class InvalidOptionValueException extends OptionException {

	private static final long serialVersionUID = 1L;

	private final Path optionPath;
	private final String value;
	private final String possibleValues;

	public InvalidOptionValueException(int fieldId, Path optionPath, String value, XMLValidationResult validationResult, String possibleValues) {
		// The validation result enters the message through String.format, so its toString decides
		// that part of the text.
		super(fieldId, String.format("Invalid value '%s' for %s: %s", value, optionPath, validationResult), null);
		this.optionPath = optionPath;
		this.value = value;
		this.possibleValues = possibleValues;
	}

	public Path getOptionPath() {
		return optionPath;
	}

	public String getValue() {
		return value;
	}

	public String getPossibleValues() {
		return possibleValues;
	}
}
