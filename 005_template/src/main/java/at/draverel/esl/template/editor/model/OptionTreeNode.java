package at.draverel.esl.template.editor.model;

import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.tree.TreeNode;

/**
 * The treenode to hold our options/settings for return by the used displaytextcomponent
 */
public class OptionTreeNode extends TreeNode<DisplayableOption, String> {

    /**
     * Adds no state; all three values go unchanged to the TreeNode constructor.
     */
    public OptionTreeNode(String id, DisplayableOption nodeElement, String optionTitle) {
        super(id, nodeElement, optionTitle);
    }
}
