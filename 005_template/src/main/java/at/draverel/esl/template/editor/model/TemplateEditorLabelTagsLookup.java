/*
 * Answers every label id with the same tag set, the one last given to setTagsForLabel.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.LabelTagsLookup;

import java.util.HashSet;
import java.util.Set;

public class TemplateEditorLabelTagsLookup implements LabelTagsLookup {

    private Set<String> tags = new HashSet<String>();

    public void setTagsForLabel(Set<String> tags) {
        // Keeps the caller's set itself, not a copy.
        this.tags = tags;
    }

    @Override
    public Set<String> getTagsForLabel(LabelId labelId) {
        return tags;
    }
}
