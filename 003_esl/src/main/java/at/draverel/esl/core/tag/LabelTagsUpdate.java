/*
 * Holds one request to add or remove a set of tags on one label. The tags are copied into a new
 * set on construction, so later changes to the caller's set do not reach it, and they are exposed
 * only as a read-only view.
 */
package at.draverel.esl.core.tag;

import at.draverel.esl.core.LabelId;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LabelTagsUpdate {

    public enum Operation {
        ADD, REMOVE
    }

    private final LabelId labelId;

    private final Set<String> tags;

    private final Operation operation;

    public LabelTagsUpdate(LabelId labelId, Set<String> tags, Operation operation) {
        this.labelId = labelId;
        this.tags = new HashSet<>(tags);
        this.operation = operation;
    }

    public LabelId getLabelId() {
        return labelId;
    }

    public Set<String> getTags() {
        return Collections.unmodifiableSet(tags);
    }

    public Operation getOperation() {
        return operation;
    }
}
