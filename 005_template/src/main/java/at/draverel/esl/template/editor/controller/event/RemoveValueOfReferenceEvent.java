/*
 * Immutable event that carries one field id, set once in the constructor and exposed through a
 * single getter.
 */
package at.draverel.esl.template.editor.controller.event;

import at.draverel.toolkit.gui.event.Event;

public class RemoveValueOfReferenceEvent implements Event {

    private final int fieldId;

    public RemoveValueOfReferenceEvent(int fieldId) {
        this.fieldId = fieldId;
    }

    public int getFieldId() {
        return fieldId;
    }
}
