package at.draverel.toolkit.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the errors of a parse, transformation or schema validation. A SAX error is one found in
 * the checked document itself; the others come from the stylesheet that produced it.
 */
public class XMLValidationErrorHandler implements ErrorHandler {

	private final List<SAXParseException> errors = new ArrayList<SAXParseException>();
	private boolean saxError;

	@Override
	public void warning(SAXParseException exception) {
	}

	@Override
	public void error(SAXParseException exception) {
		addError(exception, true);
	}

	@Override
	public void fatalError(SAXParseException exception) {
		addError(exception, true);
	}

	void addError(SAXParseException exception, boolean fromSAX) {
		if (errors.isEmpty()) {
			saxError = fromSAX;
		}
		errors.add(exception);
	}

	public boolean isSaxError() {
		return saxError;
	}

	public List<SAXParseException> getErrors() {
		return errors;
	}

	public SAXParseException getFirstError() {
		return errors.isEmpty() ? null : errors.get(0);
	}
}
