package at.draverel.toolkit;

import at.draverel.toolkit.xml.XMLValidationResult;

import org.xml.sax.SAXParseException;

/**
 * The first error of an XML validation, with the view that shows the document or, without a view,
 * the identifier of the document.
 */
public class XMLValidationElement extends ExecutionStatusElement<SAXParseException> {

	private final Object view;
	private final Object identifier;

	public XMLValidationElement(Object view, XMLValidationResult result) {
		super(result.getErrorHandler().getFirstError(), ErrorLevel.ERROR);
		this.view = view;
		this.identifier = null;
	}

	public XMLValidationElement(String identifier, XMLValidationResult result) {
		super(result.getErrorHandler().getFirstError(), ErrorLevel.ERROR);
		this.view = null;
		this.identifier = identifier;
	}

	public Object getView() {
		return view;
	}

	public Object getIdentifier() {
		return identifier;
	}
}
