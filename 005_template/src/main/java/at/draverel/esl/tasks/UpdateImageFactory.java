/*
 * Builds a Record document from a template task, runs it through the task's XSL template to get an
 * image document, and parses that into an ESLImage. buildRecordSource is shared by all public
 * paths: it copies the task's record, adds label facts from the label id and the optional tag
 * lookup, adds environment entries, and hands the result to the logger. createFromTemplateTask can
 * validate before transforming; the schema validator is loaded once per factory, on first need.
 */
package at.draverel.esl.tasks;

import at.draverel.esl.core.LabelTagsLookup;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.template.ESLImage;
import at.draverel.esl.template.ImageRenderingException;
import at.draverel.esl.template.ImageXMLSerializer;
import at.draverel.toolkit.ExecutionStatus;
import at.draverel.toolkit.ExecutionStatusElement.ErrorLevel;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.StringElement;
import at.draverel.toolkit.xml.XMLValidationResult;
import at.draverel.toolkit.xml.XMLValidator;

import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Renders the label images of template tasks. The template is applied to a record source:
 * <pre>
 * &lt;Record&gt;
 *   (the task's record document element, e.g. &lt;Values&gt;...&lt;/Values&gt;)
 *   &lt;Label&gt;&lt;Id/&gt;&lt;Type/&gt;&lt;Width/&gt;&lt;Height/&gt;&lt;Page/&gt;&lt;Tags&gt;&lt;Tag/&gt;...&lt;/Tags&gt;&lt;/Label&gt;
 *   &lt;Environment&gt;&lt;Entry name="..."&gt;value&lt;/Entry&gt;...&lt;/Environment&gt;
 * &lt;/Record&gt;
 * </pre>
 * Width and height are the display size of the label's type, so that one template may serve
 * several sizes.
 */
public class UpdateImageFactory {

	/**
	 * Each of these three may be null; buildRecordSource then skips the step it feeds, leaving
	 * Tags or Environment empty or logging nothing.
	 */
	private final DefaultRecordSourceLogger recordSourceLogger;
	private final EnvironmentSource environmentSource;
	private final LabelTagsLookup labelTagsLookup;
	private final ImageXMLSerializer imageXMLSerializer = new ImageXMLSerializer();
	/**
	 * Set on the first validating call, under getValidator's lock.
	 */
	private XMLValidator validator;

	public UpdateImageFactory() {
		// No tag lookup here, so Tags is always empty; the environment is an empty map.
		this(new DefaultRecordSourceLogger(), new DefaultEnvironmentSource(), null);
	}

	public UpdateImageFactory(DefaultRecordSourceLogger recordSourceLogger, EnvironmentSource environmentSource, LabelTagsLookup labelTagsLookup) {
		this.recordSourceLogger = recordSourceLogger;
		this.environmentSource = environmentSource;
		this.labelTagsLookup = labelTagsLookup;
	}

	public DOMSource buildRecordSource(TemplateTask task) throws ImageRenderingException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException exc) {
			throw new ImageRenderingException("No XML parser", exc);
		}
		Element root = document.createElement("Record");
		document.appendChild(root);
		// Without a record document element, Record holds only Label and Environment.
		if (task.getRecord() != null && task.getRecord().getDocumentElement() != null) {
			// importNode copies the element deeply into the new document; the task's own record is
			// not moved.
			root.appendChild(document.importNode(task.getRecord().getDocumentElement(), true));
		}
		Element label = append(root, "Label", null);
		append(label, "Id", task.getLabelId().getLabelIdString());
		// Type, Width and Height all come from the label type encoded in the label id.
		LabelType labelType = task.getLabelId().getLabelType();
		append(label, "Type", labelType.name());
		append(label, "Width", String.valueOf(labelType.getDisplayWidth()));
		append(label, "Height", String.valueOf(labelType.getDisplayHeight()));
		append(label, "Page", String.valueOf(task.getPage().getPageIndex()));
		Element tags = append(label, "Tags", null);
		// The lookup is asked twice; a null answer leaves Tags empty.
		if (labelTagsLookup != null && labelTagsLookup.getTagsForLabel(task.getLabelId()) != null) {
			for (String tag : labelTagsLookup.getTagsForLabel(task.getLabelId())) {
				append(tags, "Tag", tag);
			}
		}
		Element environment = append(root, "Environment", null);
		if (environmentSource != null) {
			// Copying into a TreeMap orders entries by name, so entries b and a are written as a,
			// then b, whatever order the source map iterates in.
			for (Map.Entry<String, String> entry : new TreeMap<String, String>(environmentSource.getEnvironment()).entrySet()) {
				append(environment, "Entry", entry.getValue()).setAttribute("name", entry.getKey());
			}
		}
		if (recordSourceLogger != null) {
			// Logged only once the document is complete.
			recordSourceLogger.log(task, document);
		}
		return new DOMSource(document);
	}

	/**
	 * Creates the child in the parent's document; a null text leaves it empty, as used for the
	 * container elements Label, Tags and Environment.
	 */
	private static Element append(Element parent, String name, String text) {
		Element element = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}

	/**
	 * The image document the task's template makes of its record source.
	 */
	public DOMSource buildImageRenderingSource(TemplateTask task) throws ImageRenderingException {
		// Same record source and transform as createFromTemplateTask, without validation or image
		// parsing.
		return imageXMLSerializer.transformTemplate(task.getTemplateSource().getSource(), buildRecordSource(task));
	}

	/**
	 * Renders the task's image. With validate the image document is first checked against the
	 * image schema; in debug mode the image shows the bounds of its fields and the status gets the
	 * rendering time.
	 */
	public ESLImage createFromTemplateTask(TemplateTask task, ExecutionStatus status, boolean debug, boolean validate) throws ImageRenderingException {
		// Timing starts before the record is built, so the reported time covers building,
		// validation, transform and parsing.
		long start = System.currentTimeMillis();
		DOMSource recordSource = buildRecordSource(task);
		if (validate) {
			// The validator is handed the template and the record source; the transform below runs
			// on its own once this passes.
			XMLValidationResult result = getValidator().validate(task.getTemplateSource().getSource(), recordSource);
			if (result.isErrorOcurred()) {
				// The first validation error is kept as the cause.
				throw new ImageRenderingException("The template gives no valid image document: " + result, result.getErrorHandler().getFirstError());
			}
		}
		DOMSource imageSource = imageXMLSerializer.transformTemplate(task.getTemplateSource().getSource(), recordSource);
		// The template's working directory goes to the image parser together with the image
		// document.
		ESLImage image = new ESLImage(imageXMLSerializer.parseImage(task.getTemplateSource().getWorkingDirectory(), imageSource), debug);
		// The timing message needs debug and a status; a null status is allowed and just skips it.
		if (debug && status != null) {
			status.addElement(new StringElement(String.format("Label %s rendered in %d ms", task.getLabelId(), System.currentTimeMillis() - start),
					ErrorLevel.INFO));
		}
		return image;
	}

	/**
	 * synchronized so parallel callers create the validator at most once; a failed load leaves the
	 * field null, so the next call tries again.
	 */
	private synchronized XMLValidator getValidator() throws ImageRenderingException {
		if (validator == null) {
			try {
				validator = new XMLValidator("image.xsd");
			} catch (InitializationException exc) {
				throw new ImageRenderingException("The image schema could not be loaded", exc);
			}
		}
		return validator;
	}
}
