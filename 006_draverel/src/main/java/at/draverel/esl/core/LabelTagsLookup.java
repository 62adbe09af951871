package at.draverel.esl.core;

import java.util.Set;

/**
 * Gives the tags a label carries, for the record source of its templates.
 */
public interface LabelTagsLookup {

    Set<String> getTagsForLabel(LabelId labelId);
}
