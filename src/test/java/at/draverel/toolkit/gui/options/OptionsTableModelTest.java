package at.draverel.toolkit.gui.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.draverel.esl.template.editor.model.TextOption;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.tree.TreeNode;

import org.junit.jupiter.api.Test;

/**
 * The property sheet lists an option tree depth first, with paths the model accepts, and hides
 * the options of a closed group.
 */
class OptionsTableModelTest {

	private static TreeNode<DisplayableOption, String> field(String size) {
		TreeNode<DisplayableOption, String> root = new TreeNode<DisplayableOption, String>("field", null, "Field");
		root.addNode(new TreeNode<DisplayableOption, String>("x", new TextOption("10", String.class), "x"));
		TreeNode<DisplayableOption, String> text = new TreeNode<DisplayableOption, String>("textOptions", null, "Text Options");
		text.addNode(new TreeNode<DisplayableOption, String>("font-size", new TextOption(size, String.class), "font-size"));
		root.addNode(text);
		return root;
	}

	@Test
	void listsOpensAndClosesGroups() {
		OptionsTableModel model = new OptionsTableModel();
		model.setRoot(field("12"));
		assertEquals(3, model.getRowCount());
		OptionsTableEntry fontSize = (OptionsTableEntry) model.getValueAt(2, 1);
		assertEquals("textOptions/font-size", fontSize.getPath().toString());
		assertEquals("12", fontSize.getDisplayableOption().getValue());
		assertTrue(model.isCellEditable(1, 0));
		assertFalse(model.isCellEditable(1, 1));

		model.toggleCollapsed(model.getAllRows().get(1));
		assertEquals(2, model.getRowCount());
		model.setRoot(field("14"));
		assertEquals(2, model.getRowCount(), "a closed group stays closed for the next element");

		// Editors are cached per entry: the same option name of another field is another entry.
		OptionsTableModel other = new OptionsTableModel();
		other.setRoot(field("12"));
		assertNotEquals(model.getAllRows().get(0), other.getAllRows().get(0));
	}
}
