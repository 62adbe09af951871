/*
 * Records one attribute edit of a template element: the edited node, the attribute path, and the
 * old and new text values, so the edit can be replayed or undone.
 */
package at.draverel.esl.template.editor.common;

import at.draverel.toolkit.definition.Attribute;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.tree.Path;

public class Change {
    /**
     * Used only in toString.
     */
    private int fieldId;
    private Path path;
    private String from;
    private String to;
    private TemplateNode templateNode;

    public Change(int fieldId, TemplateNode templateNode, Path path, String from, String to) {
        this.fieldId = fieldId;
        this.templateNode = templateNode;
        this.path = path;
        this.from = from;
        this.to = to;
    }

    public Path getPath() {
        return path;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public TemplateNode getTemplateNode() {
        return templateNode;
    }

    /**
     * Uses the last path element as the attribute key and returns the possible-values text of the
     * first attribute on the node with that key. For example, a path ending in "width" returns the
     * description of the node's width attribute. Returns "-" when no attribute matches.
     */
    public String getPossibleValues() {
        String key = path.getLastElement();
        for (Attribute attribute : templateNode.getAttributeList()) {
            if (attribute.getKey().equals(key)) {
                return attribute.getDescription().getPossibleValueDescription();
            }
        }
        return "-";
    }

    @Override
    public String toString() {
        return "Change [fieldId=" + this.fieldId + ", path=" + path + ", from=" + from + ", to=" + to + "]";
    }

}
