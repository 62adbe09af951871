/*
 * Removes one field from the model and puts it back on undo. The constructor records the field's
 * bounds, and perform records its type and tag element before removing it. undo re-imports the
 * saved tag element, using the parent and next element kept by the base class, then re-adds the
 * field with the saved type, bounds and element. redo removes it again.
 */
package at.draverel.esl.template.editor.controller.undoredo;

import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.esl.template.editor.common.FieldType;
import at.draverel.esl.template.editor.model.DesignTemplateModel;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class RemoveFieldUndoable extends AbstractDesignUndoable {

	private DesignTemplateModel templateModel;
	private FieldType fieldType;
	private Changeset changeset;

	public RemoveFieldUndoable(DesignTemplateModel templateModel, int fieldId) {
		this.templateModel = templateModel;
		this.setFieldId(fieldId);
		this.changeset = new Changeset();
		// The bounds are taken now, while the field still exists, so undo can restore it in the
		// same place.
		super.setFieldBounds(templateModel.getField(fieldId).getBounds());
	}

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		// The element is imported into the model before the field is re-added with it.
		templateModel.importTagElement(getTagElement(), getParentElement(), getNextTagElement());
		// A fresh changeset is used, so the one filled by perform is left untouched.
		performAddOperation(getFieldId(), new Changeset());
		templateModel.refreshOnDesignAction();
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		// Re-reads the tag element from the field about to be removed, so the next undo re-imports
		// the current element.
		setTagElement(templateModel.getField(getFieldId()).getTagElement());
		templateModel.removeField(getFieldId(), new Changeset());
		templateModel.refreshOnDesignAction();
	}

	@Override
	public void perform() {
		// The type has to be read before removal, because undo needs it to re-add the field.
		fieldType = templateModel.getFieldType(getFieldId());
		setTagElement(templateModel.getField(getFieldId()).getTagElement());
		templateModel.removeField(getFieldId(), changeset);
		templateModel.refreshOnDesignAction();
	}

    private void performAddOperation(int fieldId, Changeset changeset) {
		templateModel.addField(fieldId, fieldType, changeset, getFieldBounds(), getTagElement());
	}

    @Override
    public String toString() {
        return "RemoveFieldUndoable [templateModel=" + templateModel + ", fieldId="
                + getFieldId() + ", changeset=" + changeset + "]";
    }

	@Override
	public String getPresentationName() {
		return "Remove Field " + getFieldId();
	}

    /**
     * A fixed 30x30 box at (10,10), not the field's recorded bounds.
     */
    @Override
    public Rectangle getDefaultBounds() {
        return new Rectangle(10, 10, 30, 30);
    }

}
