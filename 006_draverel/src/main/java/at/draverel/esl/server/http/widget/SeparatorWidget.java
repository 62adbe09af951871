package at.draverel.esl.server.http.widget;

import org.w3c.dom.Element;

/**
 * A line between the boxes before and after it.
 */
public class SeparatorWidget implements WidgetInterface {

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void render(Element container) {
		WidgetInterface.append(container, "hr", null);
	}
}
