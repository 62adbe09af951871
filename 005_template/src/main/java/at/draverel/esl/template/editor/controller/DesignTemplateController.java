/*
 * Turns edits on the design surface into changes to the design model, mostly as undoable edits
 * kept in the inherited undo manager. Most actions build an undoable, register it and perform it.
 * The insert undoables from the create methods are only built here and reach the undo manager
 * later through finishedInsertingElement or perform. A resize spans three calls:
 * startingToResizeElement records the current bounds, each resizeElement applies a new shape to
 * that same undoable, and finishedResizingElement registers it once. Nearly every method casts
 * templateModel to DesignTemplateModel, so the model set on this controller must be of that type.
 */
package at.draverel.esl.template.editor.controller;

import at.draverel.esl.template.editor.common.FieldType;
import at.draverel.esl.template.editor.controller.undoredo.AbstractDesignUndoable;
import at.draverel.esl.template.editor.controller.undoredo.AddBarcodeFieldUndoable;
import at.draverel.esl.template.editor.controller.undoredo.AddDragAndDropImageUndoable;
import at.draverel.esl.template.editor.controller.undoredo.AddEllipseUndoable;
import at.draverel.esl.template.editor.controller.undoredo.AddImageFieldUndoable;
import at.draverel.esl.template.editor.controller.undoredo.AddLineUndoable;
import at.draverel.esl.template.editor.controller.undoredo.AddListFieldUndoable;
import at.draverel.esl.template.editor.controller.undoredo.AddRectUndoable;
import at.draverel.esl.template.editor.controller.undoredo.AddTextFieldUndoable;
import at.draverel.esl.template.editor.controller.undoredo.ChangeOptionUndoable;
import at.draverel.esl.template.editor.controller.undoredo.ChangeRootImageOptionUndoable;
import at.draverel.esl.template.editor.controller.undoredo.RemoveFieldUndoable;
import at.draverel.esl.template.editor.controller.undoredo.ResizeElementUndoable;
import at.draverel.esl.template.editor.model.DesignTemplateModel;
import at.draverel.esl.template.editor.model.XSLTemplateElement;
import at.draverel.esl.template.editor.view.DesignTemplateView;
import at.draverel.esl.template.editor.view.components.celleditor.TextEditor;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.StringElement;
import at.draverel.toolkit.file.FileUtils;
import at.draverel.toolkit.gui.event.MoveDirection;
import at.draverel.toolkit.gui.options.OptionsTable;
import at.draverel.toolkit.gui.options.OptionsTableEntry;
import at.draverel.toolkit.gui.options.OptionsTableModel;
import at.draverel.toolkit.image.ImageSerializer;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.options.InvalidOptionValueException;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.tree.Path;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.table.TableCellEditor;

public class DesignTemplateController extends SimpleTemplateController {

    /**
     * Hides the parent's static logger of the same name, so messages from this class are tagged
     * with this class.
     */
    static ESLLogger logger = ESLLogger.getLogger(DesignTemplateController.class);

    /**
     * The resize in progress, or null outside a startingToResizeElement/finishedResizingElement
     * pair; while null, resizeElement and finishedResizingElement return at once.
     */
    private ResizeElementUndoable currentResizeElementUndoable;

    public DesignTemplateController() throws InitializationException {
    }

    /**
     * The current bounds are passed as both the old and the new shape, so a resize finished with
     * no resizeElement call in between registers an edit whose two shapes are equal.
     */
    public void startingToResizeElement(int fieldId) {
        Shape elementBoundsBeforeResize = ((DesignTemplateModel) templateModel).getTemplate().getFieldBounds(fieldId);
        currentResizeElementUndoable = new ResizeElementUndoable((DesignTemplateModel) templateModel, fieldId, elementBoundsBeforeResize, elementBoundsBeforeResize);
    }

    /**
     * Each call replaces the new shape on the same undoable and performs it again, so a whole drag
     * becomes one undo entry. fieldId is used only in the warning, and a failed step is logged
     * while the resize stays open.
     */
    public void resizeElement(int fieldId, Shape shape) {
        if (currentResizeElementUndoable == null) {
            return;
        }
        currentResizeElementUndoable.setNewShape(shape);
        try {
            currentResizeElementUndoable.perform();
        } catch (OptionException exc) {
            logger.warn("Error resizing field %d, %s: %s", fieldId, shape.toString(), exc.getMessage());
            logger.logExceptionIfDebugEnabled(exc);
        }
    }

    public void finishedResizingElement() {
        if (currentResizeElementUndoable == null) {
            return;
        }
        // The edit is registered only here, so one undo reverts the whole drag. Clearing the field
        // makes a repeated finish call a no-op.
        undoManager.addEdit(currentResizeElementUndoable);
        currentResizeElementUndoable = null;
    }

    public void optionChanged(int fieldId, Path optionPath, String value) {
        // The edit is registered before perform runs, so it is already in the undo history if
        // perform throws an unchecked exception.
        ChangeOptionUndoable changeOptionUndoable = new ChangeOptionUndoable(this, (DesignTemplateModel)templateModel, fieldId, optionPath, value);
        undoManager.addEdit(changeOptionUndoable);
        changeOptionUndoable.perform();
    }

    public void rootOptionChanged(Path optionPath, String value) {
        ChangeRootImageOptionUndoable rootImageOptionUndoable = new ChangeRootImageOptionUndoable(this, (DesignTemplateModel) templateModel, optionPath, value);
        undoManager.addEdit(rootImageOptionUndoable);
        rootImageOptionUndoable.perform();
    }

    /**
     * Builds the undoable without performing or registering it. Like the other create methods, it
     * relies on the caller to pass the result to perform or finishedInsertingElement.
     */
    public AddBarcodeFieldUndoable createBarcodeUndoable() {
        AddBarcodeFieldUndoable addBarcodeFieldUndoable = new AddBarcodeFieldUndoable((DesignTemplateModel) templateModel);
        return addBarcodeFieldUndoable;
    }

    /**
     * Registers first, then performs, the same order as optionChanged.
     */
    public void perform(AbstractDesignUndoable undoable) {
        undoManager.addEdit(undoable);
        undoable.perform();
    }

    public AddTextFieldUndoable createTextFieldUndoable() {
        return new AddTextFieldUndoable((DesignTemplateModel) templateModel);
    }

    public AbstractDesignUndoable createListFieldUndoable() {
        return new AddListFieldUndoable((DesignTemplateModel) templateModel);
    }

    public AddImageFieldUndoable createImageFieldUndoable() {
        return new AddImageFieldUndoable((DesignTemplateModel) templateModel);
    }

    /**
     * A field the model reports as unsafe to delete is removed only when force is true. A removal
     * that goes ahead is registered and then performed.
     */
    public void removeField(int fieldId, boolean force) {
        if (!((DesignTemplateModel) templateModel).isFieldSafeToDelete(fieldId) && !force) {
            return;
        }
        RemoveFieldUndoable removeFieldUndoable = new RemoveFieldUndoable((DesignTemplateModel) templateModel, fieldId);
        undoManager.addEdit(removeFieldUndoable);
        removeFieldUndoable.perform();
    }

    public AddLineUndoable createLineUndoable() {
        return new AddLineUndoable((DesignTemplateModel) templateModel);
    }

    public AddRectUndoable createRectUndoable() {
        return new AddRectUndoable((DesignTemplateModel) templateModel);
    }

    public AddEllipseUndoable createEllipseUndoable() {
        return new AddEllipseUndoable((DesignTemplateModel) templateModel);
    }

    /**
     * Only registers the edit and never calls perform, so the insertion must already have been
     * applied to the model.
     */
    public void finishedInsertingElement(AbstractDesignUndoable currentInsertUndoable) {
        undoManager.addEdit(currentInsertUndoable);
    }

    /**
     * Negative ids are ignored. The field type's primary action text is compared with each
     * options-table row id. For every row that matches, the editor in column 1 is fetched and its
     * action is triggered if it is a TextEditor. The loop has no break, so duplicate ids trigger
     * more than once.
     */
    public void handleDoubleClickOnField(int fieldId) {
        if (fieldId < 0) {
            return;
        }
        FieldType fieldType = ((DesignTemplateModel) templateModel).getFieldType(fieldId);
        String actionText = FieldType.getPrimaryActionText(fieldType);
        if (actionText == null || actionText.isEmpty()) {
            return;
        }
        final OptionsTable optionsTable = ((DesignTemplateView)getTemplateView()).getOptionsTable();
        OptionsTableModel optionsTableModel = (OptionsTableModel) optionsTable.getModel();
        for (int i = 0; i < optionsTableModel.getAllRows().size(); i++) {
            OptionsTableEntry entry = optionsTableModel.getAllRows().get(i);
            if (entry.getId().equals(actionText)) {
                TableCellEditor editor = optionsTable.getCellEditor(i, 1);
                if (editor instanceof TextEditor) {
                    ((TextEditor)editor).triggerAction();
                }
            }
        }
    }

    /**
     * Formats an error from the value, the last element of the option path and the allowed values,
     * refreshes the model, and then adds the message as an error status.
     */
    public void handleInvalidOption(ChangeOptionUndoable changeOptionUndoable, InvalidOptionValueException exception) {
        String msgTemplate = "'%s' is not a valid value for property '%s'. Possible values: %s";
        String msg = String.format(msgTemplate, exception.getValue(), exception.getOptionPath().getLastElement(), exception.getPossibleValues());
        StringElement statusElement = new StringElement(msg, ExecutionStatusElement.ErrorLevel.ERROR);
        ((DesignTemplateModel)templateModel).refreshOnDesignAction();
        templateModel.addExecutionStatus(statusElement, true);
    }

    /**
     * Handles each dropped file on its own. A failure in one file is logged and shown as an error
     * status, and the loop goes on with the next file.
     */
    public void handleDragAndDrop(List<File> files) {
        for (File file : files) {
            try {
                BufferedImage image = ImageIO.read(file);
                String imageData = ImageSerializer.toBase64String(image);
                Rectangle initialBounds = new Rectangle(image.getWidth(), image.getHeight());
                // Base64 strings shorter than 65535 characters are embedded in the template. For
                // example, 40000 characters are embedded, while 70000 characters take the branch
                // that stores a file path instead.
                if (imageData.length() < 65535) {
                    AddDragAndDropImageUndoable undoable =
                            new AddDragAndDropImageUndoable((DesignTemplateModel) templateModel, imageData, true, initialBounds);
                    // Here perform runs before the edit is registered, so an exception from
                    // perform leaves nothing in the undo history.
                    undoable.perform();
                    undoManager.addEdit(undoable);
                } else {
                    // The path branch needs a working directory, which is null until the template
                    // has been saved. Without one, the user gets an error asking to save first.
                    File workingDirectory = ((DesignTemplateModel) templateModel).getWorkingDirectory();
                    if (workingDirectory != null) {
                        // The path is made relative to the working directory, using the platform's
                        // file separator.
                        String relativePath = FileUtils.getRelativePath(file.getAbsolutePath(), workingDirectory.getAbsolutePath(), System.getProperty("file.separator"));
                        AddDragAndDropImageUndoable undoable =
                                new AddDragAndDropImageUndoable((DesignTemplateModel) templateModel, relativePath, false, initialBounds);
                        undoable.perform();
                        undoManager.addEdit(undoable);
                    } else {
                        templateModel.addExecutionStatus(new StringElement(String.format("Please save template before inserting file %s.", file.getName()), ExecutionStatusElement.ErrorLevel.ERROR), true);
                    }
                }
            } catch (Exception exc) {
                String msg = String.format("Could not insert image file %s: %s", file.getName(), exc.getMessage());
                logger.warn(msg);
                logger.logExceptionIfDebugEnabled(exc);
                templateModel.addExecutionStatus(new StringElement(msg, ExecutionStatusElement.ErrorLevel.ERROR), true);
            }
        }
    }

    /**
     * Moves a field one step in the given direction and writes the new bounds straight to the
     * model, with no undo entry. Negative ids are ignored, and a rejected change is only logged.
     */
    public void moveField(int fieldId, MoveDirection direction) {
        if (fieldId < 0) {
            return;
        }
        XSLTemplateElement element = ((DesignTemplateModel) templateModel).getField(fieldId);
        Shape oldShape = element.getBounds();
        // A step of 1.0 means each call shifts the shape by one unit in the given direction.
        AffineTransform transformation = MoveDirection.getTransformation(direction, 1.0);
        // A line stays a Line2D, the only shape a line field accepts.
        Shape newShape = oldShape instanceof Line2D ? new Line2D.Double(transformation.transform(((Line2D) oldShape).getP1(), null),
                transformation.transform(((Line2D) oldShape).getP2(), null)) : transformation.createTransformedShape(oldShape);
        try {
            ((DesignTemplateModel) templateModel).setFieldBounds(fieldId, newShape);
        } catch (OptionException exc) {
            logger.warn(exc.getMessage());
            logger.logExceptionIfDebugEnabled(exc);
        }
    }
}
