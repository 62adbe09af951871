/*
 * Holds environment entries as a string map, copied on construction and replaced in place by
 * updateEnvironment.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.tasks.EnvironmentSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TemplateEnvironmentSource implements EnvironmentSource {
    private final Map<String, String> entries;

    public TemplateEnvironmentSource(Map<String, String> entries) {
        this.entries = new HashMap<>(entries);
    }

    @Override
    public Map<String, String> getEnvironment() {
        // The view is live, so a map returned earlier also shows later updates.
        return Collections.unmodifiableMap(entries);
    }

    public void updateEnvironment(Map<String, String> entries) {
        this.entries.clear();
        this.entries.putAll(entries);
    }
}
