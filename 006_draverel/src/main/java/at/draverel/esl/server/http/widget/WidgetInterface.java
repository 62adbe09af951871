package at.draverel.esl.server.http.widget;

import org.w3c.dom.Element;

/**
 * A box of the dashboard.
 */
public interface WidgetInterface {

	/**
	 * The heading of the box, or null for none.
	 */
	String getTitle();

	/**
	 * Appends the content of the box (HTML elements) to the container.
	 */
	void render(Element container) throws Exception;

	static Element append(Element parent, String tag, String text) {
		Element element = parent.getOwnerDocument().createElement(tag);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}

	/**
	 * Appends a table row of the given cells (the first as heading) to the table.
	 */
	static Element row(Element table, Object... cells) {
		Element row = append(table, "tr", null);
		for (int i = 0; i < cells.length; i++) {
			append(row, i == 0 ? "th" : "td", String.valueOf(cells[i]));
		}
		return row;
	}
}
