package at.draverel.esl.template.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import at.draverel.esl.template.editor.view.FontsView;
import at.draverel.toolkit.ExecutionStatus;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The fonts view renders data/templates/fontpreview.xsl once per installed font (needs a display).
 */
class FontPreviewTest {

	@Test
	void rendersAPreviewForEveryFont() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		FontsView view = new FontsView(null);
		view.setVisible(true);
		try {
			FontPreviewContainer container = new FontPreviewContainer(view);
			ExecutionStatus status = new ExecutionStatus();
			container.render(new FontPreviewConfiguration(20, 1.0f, false, true, "Preview"), status);
			FontPreviewTableModel table = new FontPreviewTableModel(container);
			assertTrue(table.getRowCount() > 0);
			assertEquals(0, status.getElements().size(), String.valueOf(status.getElements()));
			BufferedImage preview = (BufferedImage) table.getValueAt(0, 1);
			assertTrue(preview.getWidth() > 20 && preview.getHeight() > 10);
		} finally {
			view.setVisible(false);
		}
	}
}
