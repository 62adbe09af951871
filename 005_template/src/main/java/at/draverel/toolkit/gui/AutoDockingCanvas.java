/*
 * Turns mouse, wheel and key input on a Swing panel into dispatched events, and paints focus
 * borders and insert previews over the panel's children. The receiver refills the element list
 * through removeAllCanvasElements and addCanvasElement, while ViewState holds the focused and
 * hovered field ids that both the painting and the hit tests read. In insert mode, a press records
 * a start point. A release, or a second press for two-point inserts, converts the shape to
 * template coordinates and sends FinishedInsertingElementEvent. Outside insert mode, a press
 * focuses an element or starts a pan, and element drags send resize events between
 * StartingToResizeEvent and FinishedResizingEvent.
 */
package at.draverel.toolkit.gui;

import at.draverel.toolkit.gui.event.CanvasFocusEvent;
import at.draverel.toolkit.gui.event.ElementDoubleClickEvent;
import at.draverel.toolkit.gui.event.ElementFocusChangedEvent;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.toolkit.gui.event.FinishedInsertingElementEvent;
import at.draverel.toolkit.gui.event.FinishedResizingEvent;
import at.draverel.toolkit.gui.event.MoveDirection;
import at.draverel.toolkit.gui.event.MoveElementEvent;
import at.draverel.toolkit.gui.event.RemoveCanvasElementEvent;
import at.draverel.toolkit.gui.event.ResizeElementEvent;
import at.draverel.toolkit.gui.event.ScaleEvent;
import at.draverel.toolkit.gui.event.StartingToResizeEvent;
import at.draverel.toolkit.gui.event.TranslateViewportEvent;
import at.draverel.toolkit.gui.resizeable.BorderStyle;
import at.draverel.toolkit.gui.resizeable.ResizeableCanvasElement;
import at.draverel.toolkit.gui.resizeable.TwoPointInsertBorder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The interactive design surface: elements are selected, moved and resized with the mouse, moved
 * with the arrow keys and removed with Delete; new elements are drawn as a rectangle or from point
 * to point. Ctrl+wheel zooms, the wheel or a drag on the empty canvas pans. Every change is sent
 * as an event; the receiver updates the model and rebuilds the elements.
 */
public abstract class AutoDockingCanvas {

	/**
	 * NONE lets presses select and drag. RECTANGLE takes the box from press to release. TWO_POINT
	 * takes a line either by dragging or by two separate clicks.
	 */
	private enum InsertMode {
		NONE, RECTANGLE, TWO_POINT
	}

	/**
	 * Zoom change per Ctrl+wheel notch: a rotation of +1 sends ScaleEvent(-0.1), and -1 sends
	 * +0.1.
	 */
	private static final float SCALE_STEP = 0.1f;
	/**
	 * Viewport shift per wheel notch: a rotation of +1 sends a translation of -20.
	 */
	private static final int WHEEL_STEP = 20;
	/** The size of an element inserted by a click without dragging, in canvas pixels. */
	private static final int DEFAULT_INSERT_WIDTH = 60;
	private static final int DEFAULT_INSERT_HEIGHT = 20;

	/**
	 * rotation, imageWidth and imageHeight are read by toTemplate to build the canvas transform
	 * when an insert finishes.
	 */
	protected EventDispatcher eventDispatcher;
	protected int rotation;
	protected int imageHeight;
	protected int imageWidth;

	private final ViewState viewState = new ViewState();
	/**
	 * Kept in the order added; hit tests search from the end, so later elements count as on top.
	 */
	private final List<ResizeableCanvasElement> elements = new ArrayList<ResizeableCanvasElement>();
	private final JPanel panel;

	private InsertMode insertMode = InsertMode.NONE;
	/**
	 * Canvas point of the first press in insert mode. It is null before that press, after an
	 * insert finishes, and after Escape.
	 */
	private Point insertStart;
	/**
	 * Last mouse position in canvas pixels. It is used for hover painting and the insert preview,
	 * and as the previous point for pan deltas.
	 */
	private Point mouse = new Point();
	/**
	 * Set by a press on empty canvas; while it is non-null, drags pan the viewport. Every release
	 * clears it.
	 */
	private Point panStart;
	/**
	 * Field id of the element under a press, or -1 when no element drag is possible.
	 */
	private int dragFieldId = -1;
	/**
	 * Becomes true on the first drag step after a press, so StartingToResizeEvent is sent once per
	 * drag and FinishedResizingEvent only after a real drag.
	 */
	private boolean dragging;

	public AutoDockingCanvas(EventDispatcher eventDispatcher, JFrame parentFrame) {
		this.eventDispatcher = eventDispatcher;
		// The panel uses no layout manager, and overriding paintChildren draws the overlay after
		// the children so borders and previews stay on top.
		panel = new JPanel(null) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintChildren(Graphics g) {
				super.paintChildren(g);
				paintOverlay(g);
			}
		};
		// The panel must be focusable so the key handler receives arrows and Delete; presses and
		// insert modes request focus for it.
		panel.setFocusable(true);
		panel.setBackground(Color.LIGHT_GRAY);
		MouseHandler mouseHandler = new MouseHandler();
		panel.addMouseListener(mouseHandler);
		panel.addMouseMotionListener(mouseHandler);
		panel.addMouseWheelListener(mouseHandler);
		panel.addKeyListener(new KeyHandler());
	}

	public JPanel getPanel() {
		return panel;
	}

	public Component getComponent() {
		return panel;
	}

	public ViewState getViewState() {
		return viewState;
	}

	public void addCanvasElement(ResizeableCanvasElement element) {
		elements.add(element);
		panel.repaint();
	}

	public void removeAllCanvasElements() {
		elements.clear();
		panel.repaint();
	}

	public void activateRectangleInsertMode() {
		startInsertMode(InsertMode.RECTANGLE);
	}

	public void activateTwoPointInsertMode() {
		startInsertMode(InsertMode.TWO_POINT);
	}

	public void cancelInsertMode() {
		insertMode = InsertMode.NONE;
		insertStart = null;
		panel.setCursor(Cursor.getDefaultCursor());
		panel.repaint();
	}

	private void startInsertMode(InsertMode mode) {
		insertMode = mode;
		insertStart = null;
		panel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		panel.requestFocusInWindow();
	}

	/**
	 * Linear search by field id; returns null when no element has the id, as for -1.
	 */
	private ResizeableCanvasElement getElement(int fieldId) {
		for (ResizeableCanvasElement element : elements) {
			if (element.getFieldId() == fieldId) {
				return element;
			}
		}
		return null;
	}

	/**
	 * The focused element wins, so its handles can be grabbed where it overlaps others; else the
	 * topmost (last added) element under the point.
	 */
	private ResizeableCanvasElement elementAt(Point p) {
		ResizeableCanvasElement focused = getElement(viewState.getElementFocused());
		if (focused != null && focused.contains(p)) {
			return focused;
		}
		for (int i = elements.size() - 1; i >= 0; i--) {
			if (elements.get(i).contains(p)) {
				return elements.get(i);
			}
		}
		return null;
	}

	/**
	 * Draws a border only for the focused and the hovered element, and the focused style wins when
	 * both ids match. The insert preview appears only after the first point exists.
	 */
	private void paintOverlay(Graphics g) {
		for (ResizeableCanvasElement element : elements) {
			if (element.getFieldId() == viewState.getElementFocused()) {
				element.paint(g, BorderStyle.FULL_FOCUS, mouse.x, mouse.y);
			} else if (element.getFieldId() == viewState.getElementSlightlyFocused()) {
				element.paint(g, BorderStyle.SLIGHT_FOCUS, mouse.x, mouse.y);
			}
		}
		if (insertStart != null && insertMode == InsertMode.TWO_POINT) {
			// The component is null and the box is all zeros; only the two end points, the mouse
			// and insertStart, place the line.
			new TwoPointInsertBorder().paintBorder(g, null, 0, 0, 0, 0, BorderStyle.FULL_FOCUS, mouse.x, mouse.y, insertStart.x,
					insertStart.y);
		} else if (insertStart != null && insertMode == InsertMode.RECTANGLE) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(Color.BLACK);
			// Dashed one-pixel outline: 4 pixels drawn, 3 skipped.
			g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 1, new float[] { 4, 3 }, 0));
			Rectangle r = rectangle(insertStart, mouse);
			g2.drawRect(r.x, r.y, r.width, r.height);
			g2.dispose();
		}
	}

	/**
	 * Normalises two corners into a box; for example, (50,40) and (10,20) give x 10, y 20, width
	 * 40, height 20.
	 */
	private static Rectangle rectangle(Point a, Point b) {
		return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
	}

	/**
	 * Canvas to unrotated template coordinates, in whole pixels.
	 */
	private Shape toTemplate(Shape canvasShape) throws NoninvertibleTransformException {
		// Inverts the canvas transform built from the view state, rotation and image size. It
		// throws if that transform cannot be inverted.
		AffineTransform inverse = ResizeableCanvasElement.toCanvas(viewState, rotation, imageWidth, imageHeight).createInverse();
		if (canvasShape instanceof Line2D) {
			Point2D p1 = inverse.transform(((Line2D) canvasShape).getP1(), null);
			Point2D p2 = inverse.transform(((Line2D) canvasShape).getP2(), null);
			// Each end point is mapped and rounded on its own, so a line keeps its direction
			// instead of becoming a bounding box.
			return new Line2D.Double(Math.round(p1.getX()), Math.round(p1.getY()), Math.round(p2.getX()), Math.round(p2.getY()));
		}
		// A rectangle becomes the whole-pixel bounds of its transformed shape, and a side that
		// rounds to 0 is widened to 1.
		Rectangle r = inverse.createTransformedShape(canvasShape).getBounds2D().getBounds();
		return new Rectangle(r.x, r.y, Math.max(1, r.width), Math.max(1, r.height));
	}

	private void finishInsert(Shape canvasShape) {
		// Only the start point is cleared; insertMode stays set, so the next press begins another
		// insert of the same kind.
		insertStart = null;
		try {
			eventDispatcher.dispatchEvent(new FinishedInsertingElementEvent(toTemplate(canvasShape)));
		} catch (NoninvertibleTransformException exc) {
			// The caller cannot recover from a non-invertible transform, so it is rethrown
			// unchecked.
			throw new IllegalStateException(exc);
		}
		panel.repaint();
	}

	/**
	 * The event is sent only when the id really changes, so repeated presses on the focused
	 * element send nothing.
	 */
	private void focus(int fieldId) {
		if (viewState.getElementFocused() != fieldId) {
			viewState.setElementFocused(fieldId);
			eventDispatcher.dispatchEvent(new ElementFocusChangedEvent());
		}
	}

	private class MouseHandler extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			// Every press takes keyboard focus and announces CanvasFocusEvent before anything else
			// happens.
			panel.requestFocusInWindow();
			eventDispatcher.dispatchEvent(new CanvasFocusEvent());
			mouse = e.getPoint();
			// This is the second click of a two-point insert, reached when the first press and
			// release were within 3 pixels of each other.
			if (insertMode == InsertMode.TWO_POINT && insertStart != null) {
				finishInsert(new Line2D.Double(insertStart, e.getPoint()));
				return;
			}
			// The first press in either insert mode only records the start point.
			if (insertMode != InsertMode.NONE) {
				insertStart = e.getPoint();
				return;
			}
			ResizeableCanvasElement element = elementAt(e.getPoint());
			if (element == null) {
				// A press on empty canvas clears the focus and starts a pan.
				focus(-1);
				panStart = e.getPoint();
				return;
			}
			focus(element.getFieldId());
			// On a double click the element is focused but no drag starts.
			if (e.getClickCount() == 2) {
				eventDispatcher.dispatchEvent(new ElementDoubleClickEvent());
				return;
			}
			// Focusing rebuilds the elements, so the drag goes to the new one of the same field.
			element = getElement(element.getFieldId());
			if (element != null) {
				dragFieldId = element.getFieldId();
				element.startDrag(e.getPoint());
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// The previous point gives the pan delta; for example, last (100,50) and now (104,47)
			// send TranslateViewportEvent(4,-3).
			Point last = mouse;
			mouse = e.getPoint();
			if (insertMode != InsertMode.NONE) {
				panel.repaint();
			} else if (dragFieldId >= 0) {
				// The element can be missing if the receiver removed it while rebuilding the list.
				ResizeableCanvasElement element = getElement(dragFieldId);
				if (element == null) {
					return;
				}
				if (!dragging) {
					dragging = true;
					eventDispatcher.dispatchEvent(new StartingToResizeEvent(dragFieldId));
				}
				// Each drag step sends the element's drag result for the current point, together
				// with the field id.
				eventDispatcher.dispatchEvent(new ResizeElementEvent(dragFieldId, element.drag(e.getPoint())));
				panel.repaint();
			} else if (panStart != null) {
				eventDispatcher.dispatchEvent(new TranslateViewportEvent(mouse.x - last.x, mouse.y - last.y));
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			mouse = e.getPoint();
			// Any release ends a pan.
			panStart = null;
			if (insertMode == InsertMode.RECTANGLE && insertStart != null) {
				Rectangle r = rectangle(insertStart, e.getPoint());
				// A box with both sides under 3 counts as a click. It gets the default 60x20 size
				// at the smaller corner, so press and release at (30,40) give (30,40,60,20). A
				// 2x50 box stays as drawn.
				if (r.width < 3 && r.height < 3) {
					r.setSize(DEFAULT_INSERT_WIDTH, DEFAULT_INSERT_HEIGHT);
				}
				finishInsert(r);
			} else if (insertMode == InsertMode.TWO_POINT && insertStart != null && insertStart.distance(e.getPoint()) > 3) {
				finishInsert(new Line2D.Double(insertStart, e.getPoint()));
			} else if (dragging) {
				dragging = false;
				dragFieldId = -1;
				eventDispatcher.dispatchEvent(new FinishedResizingEvent());
			} else {
				// A press without a drag still clears the drag target.
				dragFieldId = -1;
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			mouse = e.getPoint();
			if (insertMode != InsertMode.NONE) {
				panel.repaint();
				return;
			}
			// The focused element under the mouse sets its own handle cursor, any other element
			// shows a hand, and empty canvas shows the default. A repaint happens only when the
			// hovered id changes.
			ResizeableCanvasElement element = elementAt(e.getPoint());
			int hovered = element != null ? element.getFieldId() : -1;
			if (element != null && hovered == viewState.getElementFocused()) {
				panel.setCursor(Cursor.getPredefinedCursor(element.getCursor(e.getPoint())));
			} else {
				panel.setCursor(Cursor.getPredefinedCursor(element != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
			}
			if (hovered != viewState.getElementSlightlyFocused()) {
				viewState.setElementSlightlyFocused(hovered);
				panel.repaint();
			}
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			// Ctrl zooms, Shift scrolls horizontally, and a plain wheel scrolls vertically.
			if (e.isControlDown()) {
				eventDispatcher.dispatchEvent(new ScaleEvent(-SCALE_STEP * e.getWheelRotation()));
			} else if (e.isShiftDown()) {
				eventDispatcher.dispatchEvent(new TranslateViewportEvent(-WHEEL_STEP * e.getWheelRotation(), 0));
			} else {
				eventDispatcher.dispatchEvent(new TranslateViewportEvent(0, -WHEEL_STEP * e.getWheelRotation()));
			}
		}
	}

	private class KeyHandler extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {
			// This is -1 when nothing is focused, in which case Delete and the arrow keys do
			// nothing.
			int fieldId = viewState.getElementFocused();
			switch (e.getKeyCode()) {
			case KeyEvent.VK_ESCAPE:
				// Escape drops only a started point; insertMode stays active until
				// cancelInsertMode.
				insertStart = null;
				panel.repaint();
				return;
			case KeyEvent.VK_DELETE:
			case KeyEvent.VK_BACK_SPACE:
				if (fieldId >= 0) {
					eventDispatcher.dispatchEvent(new RemoveCanvasElementEvent(fieldId));
				}
				return;
			case KeyEvent.VK_UP:
				move(fieldId, MoveDirection.UP, e);
				return;
			case KeyEvent.VK_DOWN:
				move(fieldId, MoveDirection.DOWN, e);
				return;
			case KeyEvent.VK_LEFT:
				move(fieldId, MoveDirection.LEFT, e);
				return;
			case KeyEvent.VK_RIGHT:
				move(fieldId, MoveDirection.RIGHT, e);
				return;
			default:
			}
		}

		private void move(int fieldId, MoveDirection direction, KeyEvent e) {
			if (fieldId >= 0) {
				// The key is consumed only when an element is actually moved.
				e.consume();
				eventDispatcher.dispatchEvent(new MoveElementEvent(fieldId, direction));
			}
		}
	}
}
