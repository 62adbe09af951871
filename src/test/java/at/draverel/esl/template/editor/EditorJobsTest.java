/*
 * Builds the model, controller and view on the Swing event thread, waits for a new template to
 * load, and then drives the editor through controller and model calls, reading state back after
 * each. Every use of a Swing object goes through edt, which runs a call on the event thread and
 * waits for it. The await helper polls a condition there until it holds. The steps build on each
 * other: undo needs the inserted field, and rendering and export need the loaded records.
 */
package at.draverel.esl.template.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import at.draverel.esl.template.editor.controller.DesignTemplateController;
import at.draverel.esl.template.editor.controller.undoredo.AbstractDesignUndoable;
import at.draverel.esl.template.editor.model.DesignTemplateModel;
import at.draverel.esl.template.editor.model.TemplateEditorTemplate;
import at.draverel.esl.template.editor.model.XMLRecordInterface;
import at.draverel.esl.template.editor.model.XMLRecordsContainer;
import at.draverel.esl.template.editor.view.DesignTemplateView;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.tree.ConstructiblePath;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Observer;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor as TemplateEditor wires it (needs a display): a new template, a field drawn in the
 * design, a refused property value, undo and redo, two records stepped through, rendered and
 * exported.
 */
class EditorJobsTest {

	/**
	 * An instance field, so each test gets its own directory.
	 */
	@TempDir
	File dir;

	/**
	 * Runs the call with invokeAndWait and hands back its result, or rethrows its exception on the
	 * calling thread. One-element arrays carry both out of the lambda, which can only capture
	 * effectively final locals. It must not be called from the event thread itself, where
	 * invokeAndWait throws.
	 */
	private static <T> T edt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception exc) {
				failure[0] = exc;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/**
	 * Up to 100 checks 100 ms apart, about ten seconds in all; the final assertTrue turns a
	 * timeout into a test failure.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !edt(condition); i++) {
			Thread.sleep(100);
		}
		assertTrue(edt(condition));
	}

	private File record(String name, String article) throws Exception {
		File file = new File(dir, name);
		// The price keeps four spaces between amount and currency, and a later check needs them
		// unchanged.
		Files.write(file.toPath(), ("<Article><Name>" + article + "</Name><Price>1.99    EUR</Price></Article>").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	void designsUndoesRendersAndExports() throws Exception {
		// Without a display the test is skipped, not failed.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		DesignTemplateModel model = edt(() -> {
			DesignTemplateModel m = new DesignTemplateModel();
			m.setDesignViewEnabled(true);
			return m;
		});
		DesignTemplateController controller = edt(() -> {
			DesignTemplateController c = new DesignTemplateController();
			c.setTemplateModel(model);
			c.setTemplateView(new DesignTemplateView(c, model));
			// init runs only after the view is attached to the controller.
			model.init();
			c.newXSLFile(new File(dir, "t.xsl").getAbsolutePath(), TemplateEditorTemplate.TEMPLATE_2_7.getTemplate());
			return c;
		});
		await(() -> model.getTemplate() != null);

		int id = edt(() -> {
			AbstractDesignUndoable insert = controller.createRectUndoable();
			// The field starts at x = 10; the two option changes below try 20 and then abc.
			insert.setFieldBounds(new Rectangle(10, 100, 40, 20));
			insert.perform();
			controller.finishedInsertingElement(insert);
			controller.optionChanged(insert.getFieldId(), new ConstructiblePath("x"), "20");
			// Refused: the model status gets an error entry and x stays 20.
			controller.optionChanged(insert.getFieldId(), new ConstructiblePath("x"), "abc");
			return insert.getFieldId();
		});
		assertEquals(20, edt(() -> model.getTemplate().getFieldBounds(id).getBounds().x));
		assertTrue(edt(() -> model.getStatus().getElements().stream().map(ExecutionStatusElement::getElement)
				.anyMatch(e -> String.valueOf(e).startsWith("'abc' is not a valid value for property 'x'"))));

		// The refused value is no step of its own: the first undo takes back x=20, the next the insert.
		edt(() -> {
			controller.getUndoManager().undo();
			return null;
		});
		assertEquals(10, edt(() -> model.getTemplate().getFieldBounds(id).getBounds().x));
		edt(() -> {
			controller.getUndoManager().undo();
			return null;
		});
		// The second undo removes the inserted field.
		assertFalse(edt(() -> model.hasFieldId(id)));
		edt(() -> {
			controller.getUndoManager().redo();
			controller.getUndoManager().redo();
			return null;
		});
		assertEquals(20, edt(() -> model.getTemplate().getFieldBounds(id).getBounds().x));

		// A label width change is undone, redone and undone with one refresh each, written to no field.
		int width = edt(() -> model.getImage().getWidth());
		edt(() -> {
			controller.rootOptionChanged(new ConstructiblePath("width"), "200");
			return null;
		});
		assertEquals(200, edt(() -> model.getImage().getWidth()));
		int[] refreshes = new int[1];
		// Counts only notifications whose argument is the empty string; each of the three undo and
		// redo steps must send one.
		Observer counter = (o, arg) -> refreshes[0] += "".equals(arg) ? 1 : 0;
		edt(() -> {
			model.addObserver(counter);
			controller.getUndoManager().undo();
			controller.getUndoManager().redo();
			controller.getUndoManager().undo();
			model.deleteObserver(counter);
			return null;
		});
		assertEquals(3, refreshes[0]);
		// Undo, redo and undo net a single undo, so the width is back to its starting value.
		assertEquals(width, edt(() -> model.getImage().getWidth()));

		File milk = record("milk.xml", "Milk");
		File bread = record("bread.xml", "Bread");
		edt(() -> {
			controller.loadRecords(Arrays.asList(milk, bread));
			return null;
		});
		XMLRecordsContainer records = edt(model::getRecordsContainer);
		assertEquals(2, (int) edt(records::getTotalRecordsCount));
		// At the first record, stepping back stays on milk and leaves no previous record.
		assertEquals(milk.getAbsolutePath(), edt(() -> records.getPreviousRecord().getDisplayName()));
		assertFalse(edt(records::hasPreviousRecord));
		assertEquals(milk.getAbsolutePath(), edt(() -> records.getFirstRecord().getDisplayName()));
		edt(() -> {
			model.triggerTemplateRendering();
			return null;
		});
		await(model::wasRenderingSuccessful);
		assertEquals(264, edt(() -> model.getRenderedImage().getWidth(null)));

		File out = new File(dir, "out");
		out.mkdir();
		edt(() -> {
			controller.exportRecordsAsImage(out);
			return null;
		});
		assertEquals(176, ImageIO.read(new File(out, "milk.png")).getHeight());
		assertTrue(new File(out, "bread.png").isFile());

		// Automatic rendering off: a burst of edits in the record's source still reaches the record whole,
		// and the spaces in its text stay spaces.
		RSyntaxTextArea source = edt(() -> Arrays.stream(Frame.getFrames()).map(EditorJobsTest::recordSource)
				.filter(area -> area != null).findFirst().get());
		edt(() -> {
			model.setAutomaticRenderingEnabled(false);
			// Inserting before </Name> twice turns Milk into Milks and then Milkshake.
			source.insert("s", source.getText().indexOf("</Name>"));
			source.insert("hake", source.getText().indexOf("</Name>"));
			return null;
		});
		await(() -> records.getCurrentRecord().getContentString().contains("<Name>Milkshake</Name><Price>1.99    EUR</Price>"));

		// Stepping on right after typing: the record left still gets the last keystrokes.
		XMLRecordInterface shake = edt(records::getCurrentRecord);
		// Edits the record still held as shake; the step to the next record follows at once.
		edt(() -> {
			source.insert(" 0", source.getText().indexOf("</Name>"));
			// Gives Milkshake 0.5l in the source text.
			source.insert(".5l", source.getText().indexOf("</Name>"));
			records.getNextRecord();
			model.triggerUpdate();
			return null;
		});
		await(() -> shake.getContentString().contains("<Name>Milkshake 0.5l</Name>"));
	}

	/**
	 * Depth-first search through the component tree for the area showing the milk record;
	 * components that are not containers have no children, and the first match wins, while the get
	 * on its caller fails when none is found.
	 */
	private static RSyntaxTextArea recordSource(Component component) {
		if (component instanceof RSyntaxTextArea && ((RSyntaxTextArea) component).getText().startsWith("<Article><Name>Milk")) {
			return (RSyntaxTextArea) component;
		}
		for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
			RSyntaxTextArea found = recordSource(child);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
