/*
 * Shows the template's rendered image on a canvas and lays a resizable frame over it for each
 * template field. refreshCanvas is the entry point. It first clears any focus ids that no longer
 * exist in the model. It then creates or updates the single image panel, grows the host panel to
 * fit, and, unless the user is editing, rebuilds every field element from the template's field
 * bounds. The bounds are rotated and scaled on the way. Files dropped onto the panel are passed on
 * as a DragAndDropEvent through the event dispatcher.
 */
package at.draverel.esl.template.editor.view.components;

import at.draverel.esl.template.editor.controller.event.DragAndDropEvent;
import at.draverel.esl.template.editor.controller.undoredo.UndoRedoKeyListener;
import at.draverel.esl.template.editor.model.DesignTemplateModel;
import at.draverel.esl.template.editor.model.XSLTemplate;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.gui.AutoDockingCanvas;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.toolkit.gui.resizeable.CanvasBorder;
import at.draverel.toolkit.gui.resizeable.ResizeableBorder;
import at.draverel.toolkit.gui.resizeable.ResizeableCanvasElement;
import at.draverel.toolkit.gui.resizeable.TwoPointBorder;
import at.draverel.toolkit.image.BufferedImagePanel;
import at.draverel.toolkit.image.ImageUtils;
import at.draverel.toolkit.log.ESLLogger;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.JFrame;

public class TemplateCanvas extends AutoDockingCanvas implements DropTargetListener {

	static ESLLogger logger = ESLLogger.getLogger(TemplateCanvas.class);

	/**
	 * Created by the first refreshCanvas call and reused on later calls; getWidth and getHeight
	 * read from it, so they depend on refreshCanvas having run at least once.
	 */
	private BufferedImagePanel bufferedImagePanel;

	/**
	 * Wires the undo/redo key listener and the drop handling to the panel from the superclass, so
	 * keystrokes and drops on that panel reach this canvas.
	 */
	public TemplateCanvas(final UndoRedoKeyListener keyListener, final EventDispatcher eventDispatcher, final JFrame parentFrame) throws InitializationException {
		super(eventDispatcher, parentFrame);
		getPanel().addKeyListener(keyListener);
		// The DropTarget is built without a component and only attached to the panel once this
		// canvas is registered as its listener; a TooManyListenersException from that registration
		// is rethrown as InitializationException.
		DropTarget dropTarget = new DropTarget();
		try {
			dropTarget.addDropTargetListener(this);
		} catch (TooManyListenersException exc) {
			throw new InitializationException(exc);
		}
		getPanel().setDropTarget(dropTarget);
	}

	/**
	 * Rebuilds the view from the model: view state is repaired, the image panel is created or
	 * updated, and then the field elements are recreated at scale and view offset.
	 */
	public void refreshCanvas(final DesignTemplateModel templateModel) {
		// Runs before any drawing, so focus ids that point at fields removed from the model are
		// already reset to -1.
		fixViewState(templateModel);
		XSLTemplate xslTemplate = templateModel.getTemplate();
		BufferedImage bufferedImage = templateModel.getImage();

		// First call only: the panel is sized from its own preferred size at the view offset and
		// added once; later calls take the else branch and reuse it.
		if (bufferedImagePanel == null) {
			bufferedImagePanel = new BufferedImagePanel(bufferedImage, getViewState().getScale());
			bufferedImagePanel.setBounds(new Rectangle(getViewState().getViewX(), getViewState().getViewY(),
					bufferedImagePanel.getPreferredSize().width, bufferedImagePanel.getPreferredSize().height));
			getPanel().add(bufferedImagePanel);
			bufferedImagePanel.setVisible(true);
			adjustPanelSize();
		} else {
			// Scale and image are set before the bounds are computed, because the bounds take
			// their width and height from the panel's preferred size.
			bufferedImagePanel.setScale(getViewState().getScale());
			bufferedImagePanel.changeImage(bufferedImage);
			bufferedImagePanel.setBounds(new Rectangle(getViewState().getViewX(), getViewState().getViewY(),
					bufferedImagePanel.getPreferredSize().width, bufferedImagePanel.getPreferredSize().height));
			adjustPanelSize();
		}
		// While the view state reports user editing, the existing elements are left untouched and
		// only the image is refreshed.
		if (!getViewState().isUserEditing()) {
			removeAllCanvasElements();
			if (xslTemplate != null) {
				refreshRotationAndImageHeightAndWidth(xslTemplate);
				// Each field id becomes one ResizeableCanvasElement, and all old elements were
				// removed above, so a field never gets a duplicate element.
				for (int i : xslTemplate.getFieldIds()) {
					// origBounds keeps the unrotated shape for the element, while bounds may be
					// replaced by the rotated rectangle used for placement.
					Shape origBounds = xslTemplate.getFieldBounds(i);
					Shape bounds = xslTemplate.getFieldBounds(i);
					// Only these exact rotations are transformed; 0 or any other value, including
					// the 0 fallback for a missing option, leaves the bounds as stored.
					if ((rotation == 90) || (rotation == 180) || (rotation == 270)) {
						bounds = ImageUtils.rotate(rotation, bounds.getBounds(), imageHeight, imageWidth);
					}
					CanvasBorder rs = xslTemplate.isTwoPointBorder(i) ? new TwoPointBorder() : new ResizeableBorder();
					// Position is the image coordinate times the scale plus the view offset; for
					// example x=10, scale 2 and viewX 5 give a screen x of 25, while width and
					// height are only scaled.
					ResizeableCanvasElement canvasElement = new ResizeableCanvasElement(this, i,
							(bounds.getBounds().x * getViewState().getScale()) + getViewState().getViewX(),
							(bounds.getBounds().y * getViewState().getScale()) + getViewState().getViewY(),
							(bounds.getBounds().width * getViewState().getScale()),
							(bounds.getBounds().height * getViewState().getScale()),
							origBounds, imageHeight, imageWidth, rotation, rs);
					addCanvasElement(canvasElement);
				}
			}
		}
	}

	/**
	 * Only ever enlarges the panel's preferred size so the scaled image fits, and never shrinks
	 * it.
	 */
	private void adjustPanelSize() {
		int imageWidth = bufferedImagePanel.getPreferredSize().width;
		int imageHeight = bufferedImagePanel.getPreferredSize().height;
		int panelWidth = getPanel().getPreferredSize().width;
		int panelHeight = getPanel().getPreferredSize().height;
		if (imageWidth > panelWidth) {
			getPanel().setPreferredSize(new Dimension(imageWidth, panelHeight));
		}
		if (imageHeight > panelHeight) {
			// panelWidth still holds the value read before the first branch, so taking the max
			// keeps a width widened there; for example, an 800x900 image on a 500x700 panel ends
			// up at 800x900.
			getPanel().setPreferredSize(new Dimension(Math.max(imageWidth, panelWidth), imageHeight));
		}
	}

	/**
	 * A missing node or a non-integer value falls back to 0 for that entry.
	 */
	private void refreshRotationAndImageHeightAndWidth(final XSLTemplate xslTemplate) {
		// Each value is parsed in its own try block, so a bad rotation does not reset height or
		// width.
		try {
			rotation = Integer.valueOf(
					xslTemplate.getTemplateOptions().getNode("rotation").getNodeElement().getValue().toString());
		} catch (Exception exc) {
			rotation = 0;
		}
		try {
			imageHeight = Integer.valueOf(
					xslTemplate.getTemplateOptions().getNode("height").getNodeElement().getValue().toString());
		} catch (Exception e) {
			imageHeight = 0;
		}
		try {
			imageWidth = Integer.valueOf(
					xslTemplate.getTemplateOptions().getNode("width").getNodeElement().getValue().toString());
		} catch (Exception e) {
			imageWidth = 0;
		}
	}
	/**
	 * An id counts as stale when the model has no field with that id; -1 is the value stored for
	 * "no element".
	 */
	private void fixViewState(final DesignTemplateModel templateModel) {
		if (!templateModel.hasFieldId(getViewState().getElementFocused())) {
			getViewState().setElementFocused(-1);
		}
		if (!templateModel.hasFieldId(getViewState().getElementSlightlyFocused())) {
			getViewState().setElementSlightlyFocused(-1);
		}
	}

	/**
	 * Reports the image's width from the panel rather than the component's own width.
	 */
	public int getWidth() {
		return bufferedImagePanel.getImageWidth();
	}

	public int getHeight() {
		return bufferedImagePanel.getImageHeight();
	}

	public String getTitle() {
		return "Design";
	}

	@Override
	public void dragEnter(final DropTargetDragEvent dtde) {
	}

	@Override
	public void dragOver(final DropTargetDragEvent dtde) {
	}

	@Override
	public void dropActionChanged(final DropTargetDragEvent dtde) {
	}

	@Override
	public void dragExit(final DropTargetEvent dte) {
	}

	/**
	 * Accepts the drop as a copy and reads the dropped file list. It then dispatches the files
	 * together with the drop point, and marks the drop complete only after the dispatch returns.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void drop(final DropTargetDropEvent dtde) {
		try {
			dtde.acceptDrop(DnDConstants.ACTION_COPY);
			// The unchecked cast relies on javaFileListFlavor; a drag without files throws, ends
			// up in the catch and completes the drop as failed.
			List<File> droppedFiles = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			eventDispatcher.dispatchEvent(new DragAndDropEvent(droppedFiles, dtde.getLocation()));
			dtde.dropComplete(true);
		} catch (Exception exc) {
			dtde.dropComplete(false);
			logger.warn("Error during drop: %s", exc.getMessage());
			logger.logExceptionIfDebugEnabled(exc);
		}
	}
}
