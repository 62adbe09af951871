/*
 * Checks a template document for disallowed elements. Element names are counted into a per-call
 * map and compared against a fixed table of allowed names. In that table, a positive count is a
 * maximum and zero means no limit. The counting map is an instance field reused on each call, so
 * one instance should not validate two streams at the same time.
 */
package at.draverel.esl.template.editor.common;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplateDesignValidator {

	static ESLLogger logger = ESLLogger.getLogger(TemplateDesignValidator.class);
	/**
	 * xsl:stylesheet and xsl:template may each occur once, and every other listed element any
	 * number of times.
	 */
	private static Map<String, Integer> allowedElements;
	
	private Map<String, Integer> currentElements;
	private XMLToolkit xmlToolkit;
	
	static {
		
		allowedElements = new HashMap<String, Integer>();
		allowedElements.put("xsl:stylesheet", 1);
		allowedElements.put("xsl:template", 1);
		
		allowedElements.put("image", 0);
		allowedElements.put("line", 0);
		allowedElements.put("rect", 0);
		allowedElements.put("img", 0);
		allowedElements.put("ellipse", 0);
		allowedElements.put("field", 0);
		allowedElements.put("text", 0);
		allowedElements.put("ul", 0);
		allowedElements.put("ol", 0);
		allowedElements.put("li", 0);
		allowedElements.put("barcode", 0);
		
		allowedElements.put("xsl:value-of", 0);
		allowedElements.put("xsl:attribute", 0);
		allowedElements.put("br", 0);
	}
	
	public TemplateDesignValidator() throws InitializationException {
		currentElements = new HashMap<String, Integer>();
		xmlToolkit = new XMLToolkit();
	}
	
	/**
	 * Returns false for any name not in the table, for any count over its limit, or for any parse
	 * or read error. For example, two xsl:template elements give a count of 2 against a limit of 1
	 * and fail.
	 */
	public boolean validate(InputStream inputStream) {

		this.currentElements.clear();
		try {
			Element rootElement = xmlToolkit.getDocumentRootFromInputStream(inputStream);
			
			// The root is counted separately because getElementsByTagName on an element returns
			// only its descendants.
			this.currentElements.put(rootElement.getNodeName(), 1);
			
			NodeList elements = rootElement.getElementsByTagName("*");
			for (int i=0; i<elements.getLength(); ++i) {
				Node node = elements.item(i);
				if (!currentElements.containsKey(node.getNodeName())) {
					currentElements.put(node.getNodeName(), 0);
				}
				int count = currentElements.get(node.getNodeName());
				count++;
				currentElements.put(node.getNodeName(), count);
			}
			for (String key : currentElements.keySet()) {
				if (!allowedElements.containsKey(key)) {
					return false;
				}
				
				// a positive allowed count is an upper limit, zero means unlimited
				if (allowedElements.get(key).intValue()>0 && currentElements.get(key).intValue()>allowedElements.get(key).intValue()) {
					return false;
				}
			}
		} catch(Exception exc) {
			logger.logExceptionIfDebugEnabled(exc);
			return false;
		}
		
		return true;
	}
}
