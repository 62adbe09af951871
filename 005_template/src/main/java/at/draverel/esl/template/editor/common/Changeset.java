/*
 * Groups the changes of one edit step and serves them in forward order for redo or reverse order
 * for undo. The order is flipped in place, and a flag tracks the current direction.
 */
package at.draverel.esl.template.editor.common;

import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.tree.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Changeset {
    private List<Change> changes;
    /**
     * True while the stored list is in reverse insertion order.
     */
    private boolean reverted = false;

    public Changeset() {
        changes = new ArrayList<>();
    }

    public void addChange(int fieldId, TemplateNode templateNode, Path property, String from, String to) {
        changes.add(new Change(fieldId, templateNode, property, from, to));
    }

    /**
     * Reverses the list back only if it was reversed. The returned view is read-only but tracks
     * the shared list, so a later inReverseOrder call also changes the order seen through this
     * view.
     */
    public List<Change> inForwardOrder() {
        if (reverted) {
            Collections.reverse(changes);
            reverted = false;
        }
        return Collections.unmodifiableList(changes);
    }

    public List<Change> inReverseOrder() {
        if (!reverted) {
            Collections.reverse(changes);
            reverted = true;
        }
        return Collections.unmodifiableList(changes);
    }

    @Override
    public String toString() {
        return "Changeset [changes=" + changes + "]";
    }

}
