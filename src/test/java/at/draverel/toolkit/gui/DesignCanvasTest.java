package at.draverel.toolkit.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.draverel.toolkit.gui.event.Event;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.toolkit.gui.event.EventListener;
import at.draverel.toolkit.gui.event.FinishedInsertingElementEvent;
import at.draverel.toolkit.gui.event.FinishedResizingEvent;
import at.draverel.toolkit.gui.event.MoveDirection;
import at.draverel.toolkit.gui.event.MoveElementEvent;
import at.draverel.toolkit.gui.event.RemoveCanvasElementEvent;
import at.draverel.toolkit.gui.event.ResizeElementEvent;
import at.draverel.toolkit.gui.event.StartingToResizeEvent;
import at.draverel.toolkit.gui.resizeable.ResizeableBorder;
import at.draverel.toolkit.gui.resizeable.ResizeableCanvasElement;
import at.draverel.toolkit.gui.resizeable.TwoPointBorder;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * The design canvas turns mouse and keys into events in unrotated template coordinates.
 */
class DesignCanvasTest {

	private final List<Event> events = new ArrayList<Event>();
	private final EventDispatcher dispatcher = new EventDispatcher();
	private final AutoDockingCanvas canvas;

	DesignCanvasTest() {
		dispatcher.registerEventListener(new EventListener() {
			@Override
			public void onEvent(Event event) {
				events.add(event);
			}
		});
		canvas = new AutoDockingCanvas(dispatcher, null) {
		};
	}

	private void mouse(int id, int x, int y) {
		JPanel panel = canvas.getPanel();
		MouseEvent e = new MouseEvent(panel, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
		for (MouseListener l : panel.getMouseListeners()) {
			if (id == MouseEvent.MOUSE_PRESSED) {
				l.mousePressed(e);
			} else if (id == MouseEvent.MOUSE_RELEASED) {
				l.mouseReleased(e);
			}
		}
		if (id == MouseEvent.MOUSE_DRAGGED) {
			for (MouseMotionListener l : panel.getMouseMotionListeners()) {
				l.mouseDragged(e);
			}
		}
	}

	private void key(int code) {
		KeyEvent e = new KeyEvent(canvas.getPanel(), KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : canvas.getPanel().getKeyListeners()) {
			l.keyPressed(e);
		}
	}

	@Test
	void insertsInTemplateCoordinatesUnderZoomAndPan() {
		canvas.getViewState().setScale(2f);
		canvas.getViewState().setViewX(10);
		canvas.getViewState().setViewY(20);
		canvas.activateRectangleInsertMode();
		mouse(MouseEvent.MOUSE_PRESSED, 30, 40);
		mouse(MouseEvent.MOUSE_DRAGGED, 90, 80);
		mouse(MouseEvent.MOUSE_RELEASED, 90, 80);
		Event last = events.get(events.size() - 1);
		assertEquals(new Rectangle(10, 10, 30, 20), ((FinishedInsertingElementEvent) last).getShape());

		canvas.activateTwoPointInsertMode();
		mouse(MouseEvent.MOUSE_PRESSED, 10, 20);
		mouse(MouseEvent.MOUSE_RELEASED, 50, 60);
		Line2D line = (Line2D) ((FinishedInsertingElementEvent) events.get(events.size() - 1)).getShape();
		assertEquals(0, line.getX1());
		assertEquals(20, line.getY2());
	}

	@Test
	void dragResizesThenKeysMoveAndDelete() {
		// A 100x50 field at (10,10) of a 200x100 image, without rotation.
		canvas.addCanvasElement(new ResizeableCanvasElement(canvas, 4, 20, 20, 100, 50, new Rectangle(10, 10, 100, 50), 100, 200, 0,
				new ResizeableBorder()));
		canvas.getViewState().setElementFocused(4);
		mouse(MouseEvent.MOUSE_PRESSED, 119, 69);
		mouse(MouseEvent.MOUSE_DRAGGED, 129, 79);
		mouse(MouseEvent.MOUSE_RELEASED, 129, 79);
		assertTrue(events.stream().anyMatch(e -> e instanceof StartingToResizeEvent && ((StartingToResizeEvent) e).getFieldId() == 4));
		ResizeElementEvent resize = (ResizeElementEvent) events.stream().filter(e -> e instanceof ResizeElementEvent).reduce((a, b) -> b).get();
		assertEquals(new Rectangle(10, 10, 110, 60), resize.getShape());
		assertTrue(events.get(events.size() - 1) instanceof FinishedResizingEvent);

		key(KeyEvent.VK_LEFT);
		assertEquals(MoveDirection.LEFT, ((MoveElementEvent) events.get(events.size() - 1)).getDirection());
		key(KeyEvent.VK_DELETE);
		assertEquals(4, ((RemoveCanvasElementEvent) events.get(events.size() - 1)).getFieldId());
	}

	@Test
	void movesARotatedFieldAndALineEndBackToTemplateCoordinates() {
		// Rotated by 90 degrees clockwise a move to the right on screen is a move up in the template.
		// The field (10,20,30,40) of a 200x100 image is drawn at (100-20-40, 10) plus the view offset 10.
		ResizeableCanvasElement rotated = new ResizeableCanvasElement(canvas, 1, 50, 20, 40, 30, new Rectangle(10, 20, 30, 40), 100, 200, 90,
				new ResizeableBorder());
		Rectangle onScreen = rotated.getShape().getBounds();
		rotated.startDrag(new Point(onScreen.x + onScreen.width / 2, onScreen.y + onScreen.height / 2));
		assertEquals(new Rectangle(10, 10, 30, 40),
				rotated.drag(new Point(onScreen.x + onScreen.width / 2 + 10, onScreen.y + onScreen.height / 2)));

		TwoPointBorder border = new TwoPointBorder();
		ResizeableCanvasElement line = new ResizeableCanvasElement(canvas, 2, 0, 0, 0, 0, new Line2D.Double(10, 10, 50, 10), 100, 200, 0,
				border);
		line.startDrag(new Point(60, 20));
		Line2D moved = (Line2D) line.drag(new Point(60, 40));
		assertEquals(new Line2D.Double(10, 10, 50, 30).getP2(), moved.getP2());
		assertEquals(10, moved.getY1());
	}
}
