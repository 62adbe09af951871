package at.draverel.toolkit.gui.resizeable;

import at.draverel.toolkit.gui.AutoDockingCanvas;
import at.draverel.toolkit.gui.ViewState;
import at.draverel.toolkit.image.ImageUtils;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * One field on the design canvas. It keeps the field's shape in canvas coordinates, moves or
 * resizes it by mouse drags, and turns the result back into unrotated template coordinates.
 */
public class ResizeableCanvasElement {

	private static final int HIT_DISTANCE = 4;

	private final int fieldId;
	private final CanvasBorder border;
	/** Template coordinates to canvas coordinates: view offset, scale and image rotation. */
	private AffineTransform toCanvas;
	private Shape shape;

	private Point dragStart;
	private Shape dragStartShape;
	private int dragCursor;
	private boolean dragFirstPoint;

	public ResizeableCanvasElement(AutoDockingCanvas canvas, int fieldId, float x, float y, float w, float h, Shape origBounds,
			int imageHeight, int imageWidth, int rotation, CanvasBorder border) {
		this.fieldId = fieldId;
		this.border = border;
		ViewState viewState = canvas.getViewState();
		toCanvas = toCanvas(viewState, rotation, imageWidth, imageHeight);
		if (origBounds instanceof Line2D) {
			Line2D line = (Line2D) origBounds;
			shape = new Line2D.Double(toCanvas.transform(line.getP1(), null), toCanvas.transform(line.getP2(), null));
		} else {
			shape = new Rectangle2D.Float(x, y, w, h);
		}
	}

	/**
	 * Clockwise quarter turns of an image of the given unrotated size, as ImageUtils.rotate turns
	 * the fields; other angles are left out.
	 */
	public static AffineTransform toCanvas(ViewState viewState, int rotation, int width, int height) {
		AffineTransform transform = AffineTransform.getTranslateInstance(viewState.getViewX(), viewState.getViewY());
		transform.scale(viewState.getScale(), viewState.getScale());
		if (rotation % 90 == 0) {
			transform.concatenate(ImageUtils.rotation(width, height, rotation));
		}
		return transform;
	}

	public int getFieldId() {
		return fieldId;
	}

	public Shape getShape() {
		return shape;
	}

	public boolean contains(Point p) {
		if (shape instanceof Line2D) {
			return ((Line2D) shape).ptSegDist(p) <= HIT_DISTANCE;
		}
		Rectangle2D area = shape.getBounds2D();
		area.setRect(area.getX() - HIT_DISTANCE, area.getY() - HIT_DISTANCE, area.getWidth() + 2 * HIT_DISTANCE,
				area.getHeight() + 2 * HIT_DISTANCE);
		return area.contains(p);
	}

	public int getCursor(Point p) {
		return border.getCursor(p, shape);
	}

	public void paint(Graphics g, BorderStyle style, int mouseX, int mouseY) {
		Rectangle r = shape.getBounds();
		int oldX = dragStart != null ? dragStart.x : mouseX;
		int oldY = dragStart != null ? dragStart.y : mouseY;
		border.paintBorder(g, shape, r.x, r.y, r.width, r.height, style, mouseX, mouseY, oldX, oldY);
	}

	/**
	 * Remembers where a drag starts and, from the handle under the point, what it changes.
	 */
	public void startDrag(Point p) {
		dragStart = p;
		dragStartShape = shape;
		dragCursor = border.getCursor(p, shape);
		dragFirstPoint = border instanceof TwoPointBorder && ((TwoPointBorder) border).isP1();
	}

	/**
	 * Moves or resizes the element by the distance from the drag start to p and returns the new
	 * shape in template coordinates.
	 */
	public Shape drag(Point p) {
		double dx = p.x - dragStart.x;
		double dy = p.y - dragStart.y;
		if (dragStartShape instanceof Line2D) {
			Line2D line = (Line2D) dragStartShape;
			Point2D p1 = line.getP1();
			Point2D p2 = line.getP2();
			if (dragCursor == Cursor.MOVE_CURSOR || dragFirstPoint) {
				p1 = new Point2D.Double(p1.getX() + dx, p1.getY() + dy);
			}
			if (dragCursor == Cursor.MOVE_CURSOR || !dragFirstPoint) {
				p2 = new Point2D.Double(p2.getX() + dx, p2.getY() + dy);
			}
			shape = new Line2D.Double(p1, p2);
		} else {
			Rectangle2D r = dragStartShape.getBounds2D();
			double left = r.getMinX();
			double top = r.getMinY();
			double right = r.getMaxX();
			double bottom = r.getMaxY();
			if (dragCursor == Cursor.MOVE_CURSOR) {
				left += dx;
				right += dx;
				top += dy;
				bottom += dy;
			} else {
				if (dragCursor == Cursor.NW_RESIZE_CURSOR || dragCursor == Cursor.W_RESIZE_CURSOR || dragCursor == Cursor.SW_RESIZE_CURSOR) {
					left += dx;
				}
				if (dragCursor == Cursor.NE_RESIZE_CURSOR || dragCursor == Cursor.E_RESIZE_CURSOR || dragCursor == Cursor.SE_RESIZE_CURSOR) {
					right += dx;
				}
				if (dragCursor == Cursor.NW_RESIZE_CURSOR || dragCursor == Cursor.N_RESIZE_CURSOR || dragCursor == Cursor.NE_RESIZE_CURSOR) {
					top += dy;
				}
				if (dragCursor == Cursor.SW_RESIZE_CURSOR || dragCursor == Cursor.S_RESIZE_CURSOR || dragCursor == Cursor.SE_RESIZE_CURSOR) {
					bottom += dy;
				}
			}
			shape = new Rectangle2D.Double(Math.min(left, right), Math.min(top, bottom), Math.max(1, Math.abs(right - left)),
					Math.max(1, Math.abs(bottom - top)));
		}
		return toTemplate(shape);
	}

	/**
	 * Lines stay lines, anything else becomes a whole-pixel rectangle of at least 1x1.
	 */
	private Shape toTemplate(Shape canvasShape) {
		try {
			AffineTransform inverse = toCanvas.createInverse();
			if (canvasShape instanceof Line2D) {
				Line2D line = (Line2D) canvasShape;
				Point2D p1 = inverse.transform(line.getP1(), null);
				Point2D p2 = inverse.transform(line.getP2(), null);
				return new Line2D.Double(Math.round(p1.getX()), Math.round(p1.getY()), Math.round(p2.getX()), Math.round(p2.getY()));
			}
			Rectangle2D r = inverse.createTransformedShape(canvasShape).getBounds2D();
			return new Rectangle((int) Math.round(r.getX()), (int) Math.round(r.getY()), (int) Math.max(1, Math.round(r.getWidth())),
					(int) Math.max(1, Math.round(r.getHeight())));
		} catch (NoninvertibleTransformException exc) {
			throw new IllegalStateException(exc);
		}
	}
}
