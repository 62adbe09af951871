/*
 * Holds a field's shape before and after a resize and applies one or the other. perform and redo
 * set the new shape, and undo sets the old one. An OptionException from the model is logged as a
 * warning, with the full exception only when debug is on, and rethrown as the matching Swing
 * undo/redo exception.
 */
package at.draverel.esl.template.editor.controller.undoredo;

import at.draverel.esl.template.editor.model.DesignTemplateModel;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.options.OptionException;

import java.awt.Shape;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ResizeElementUndoable extends AbstractUndoableEdit {

	static ESLLogger logger = ESLLogger.getLogger(ResizeElementUndoable.class);
	private static final long serialVersionUID = 4566717205591070311L;
	private DesignTemplateModel templateModel;
	private int fieldId;
	private Shape shape;
	private Shape oldShape;

	public ResizeElementUndoable(DesignTemplateModel templateModel, int fieldId, Shape oldShape, Shape newShape) {
		this.fieldId = fieldId;
		this.templateModel = templateModel;
		// Stored through the setter, which can replace the target shape later on.
		this.setNewShape(newShape);
		this.oldShape = oldShape;
	}

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		try {
			templateModel.setFieldBounds(fieldId, oldShape);
		}
		catch (OptionException exc) {
			logger.warn(exc.getMessage());
			logger.logExceptionIfDebugEnabled(exc);
			// super.undo() has already marked the edit as undone by the time this is thrown.
			throw new CannotUndoException();
		}
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		try {
			// redo reuses perform, so it applies whatever shape setNewShape last stored.
			perform();
		}
		catch (OptionException exc) {
			logger.warn(exc.getMessage());
			logger.logExceptionIfDebugEnabled(exc);
			throw new CannotRedoException();
		}
	}

	/**
	 * Unlike redo, this does not call super, so applying the edit the first time leaves the edit's
	 * done state unchanged.
	 */
	public void perform() throws OptionException {
		templateModel.setFieldBounds(fieldId, shape);
	}

	/**
	 * Changes only the target shape: perform and redo use it, while undo keeps using oldShape.
	 */
	public void setNewShape(Shape shape) {
		this.shape = shape;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ResizeElementUndoable: ");
		builder.append("Field ID: [");
		builder.append(fieldId);
		builder.append("]\n");

		// The new and old shapes each go on their own line after the field id.
		builder.append("New: ");
		builder.append(shape.toString());
		builder.append("\n");

		builder.append("Old: ");
		builder.append(oldShape.toString());

		return builder.toString();
	}

	@Override
	public String getPresentationName() {
		return "Resize Element";
	}

}
