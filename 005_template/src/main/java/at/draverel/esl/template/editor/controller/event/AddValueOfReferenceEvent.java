/*
 * Immutable event that carries one field id, fixed at construction and only read back by
 * listeners.
 */
package at.draverel.esl.template.editor.controller.event;

import at.draverel.toolkit.gui.event.Event;

public class AddValueOfReferenceEvent implements Event {

    private final int fieldId;

    public AddValueOfReferenceEvent(int fieldId) {
        this.fieldId = fieldId;
    }

    public int getFieldId() {
        return fieldId;
    }
}
