/*
 * Shows the template coordinate under the mouse pointer: each move event's pixel position is
 * converted through the zoomable and passed to the view.
 */
package at.draverel.esl.template.editor.common;

import at.draverel.esl.template.editor.view.DefaultTemplateView;
import at.draverel.esl.template.editor.view.Zoomable;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

public class CoordinatesMouseListener implements MouseMotionListener {

	private final DefaultTemplateView templateView;
	private final Zoomable zoomable;

	public CoordinatesMouseListener(DefaultTemplateView templateView, Zoomable zoomable) {
		this.templateView = templateView;
		this.zoomable = zoomable;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// do nothing
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		this.templateView.updateCoordinates(this.zoomable.getXCoordinate(e.getX()), this.zoomable.getYCoordinate(e.getY()));
	}

}
