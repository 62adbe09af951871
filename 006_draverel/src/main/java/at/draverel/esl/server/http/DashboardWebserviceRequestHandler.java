/*
 * Builds the dashboard page as a DOM document, gives each widget a box in list order and
 * serialises the tree as HTML. A widget that throws while rendering keeps its box with a "Not
 * available" line, and the rest of the page is still sent. Widgets write into their box through
 * the static helpers of WidgetInterface, and the style sheet styles the class names they set.
 */
package at.draverel.esl.server.http;

import at.draverel.esl.server.http.widget.WidgetInterface;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.http.HttpRequestMethod;
import at.draverel.toolkit.http.Restrict;
import at.draverel.toolkit.http.Route;
import at.draverel.toolkit.http.WebserviceRequest;
import at.draverel.toolkit.http.WebserviceRequestHandler;
import at.draverel.toolkit.http.WebserviceResponse;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.StringWriter;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The dashboard page of the service: one box per widget.
 */
@Route(route = "/service/dashboard")
public class DashboardWebserviceRequestHandler implements WebserviceRequestHandler {

	static ESLLogger logger = ESLLogger.getLogger(DashboardWebserviceRequestHandler.class);

	/**
	 * The class names here must match those set in the page: "widget" on each box and "bar" on the
	 * bar chart divs.
	 */
	private static final String STYLE = "body{font-family:sans-serif;background:#eee}div.widget{background:#fff;margin:8px;padding:8px;"
			+ "border-radius:4px}td,th{padding:2px 8px;text-align:left}div.bar{background:#4a90d9;height:12px}"
			+ "div.pie{width:120px;height:120px;border-radius:50%;float:right}hr{clear:both}";

	private final List<WidgetInterface> widgets;
	private final XMLToolkit xmlToolkit;

	/**
	 * The list is kept, not copied, and its order is the order of the boxes on the page.
	 */
	public DashboardWebserviceRequestHandler(List<WidgetInterface> widgets) throws InitializationException {
		this.widgets = widgets;
		this.xmlToolkit = new XMLToolkit();
	}

	@Restrict
	@Route(method = HttpRequestMethod.GET, route = "index.html")
	public void getDashboard(WebserviceRequest request, WebserviceResponse response) throws Exception {
		Document document = xmlToolkit.newDocument();
		Element html = (Element) document.appendChild(document.createElement("html"));
		Element head = WidgetInterface.append(html, "head", null);
		WidgetInterface.append(head, "title", "Dashboard");
		WidgetInterface.append(head, "style", STYLE);
		Element body = WidgetInterface.append(html, "body", null);
		WidgetInterface.append(body, "h1", "Dashboard");
		// Each widget gets a fresh div, so a widget never sees another widget's output.
		for (WidgetInterface widget : widgets) {
			Element box = WidgetInterface.append(body, "div", null);
			box.setAttribute("class", "widget");
			// A null title adds no heading, which leaves a box with only the widget's content, as
			// for a separator line.
			if (widget.getTitle() != null) {
				WidgetInterface.append(box, "h2", widget.getTitle());
			}
			// Whatever the widget appended before failing stays in the box, followed by the error
			// message.
			try {
				widget.render(box);
			} catch (Exception exc) {
				logger.warn("Widget %s failed: %s", widget.getClass().getSimpleName(), exc.getMessage());
				logger.logExceptionIfDebugEnabled(exc);
				WidgetInterface.append(box, "p", "Not available: " + exc.getMessage());
			}
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The "html" method writes void elements such as hr without XML self-closing syntax.
		transformer.setOutputProperty(OutputKeys.METHOD, "html");
		StringWriter html5 = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(html5));
		// The transformer writes no HTML5 doctype, so it is put in front here by hand.
		response.respond(HttpStatus.SC_OK, "<!DOCTYPE html>\n" + html5, ContentType.TEXT_HTML.withCharset("UTF-8"));
	}
}
