/*
 * Builds template tasks from an XSL template and a record file, renders them through
 * UpdateImageFactory and checks the results by sampling pixels. It also checks how a template
 * whose output breaks image.xsd is reported, with and without schema validation. task ties a
 * template and a record into the TemplateXMLTask the factory takes, while dark, red and count read
 * pixels of the resulting image.
 */
import static org.junit.jupiter.api.Assertions.*;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.tasks.TemplateXMLTask;
import at.draverel.esl.tasks.UpdateImageFactory;
import at.draverel.esl.template.ESLImage;
import at.draverel.esl.template.FileTemplateSource;
import at.draverel.esl.template.ImageRenderingException;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.toolkit.ExecutionStatus;
import at.draverel.toolkit.xml.XMLToolkit;
import at.draverel.toolkit.xml.XMLValidationResult;
import at.draverel.toolkit.xml.XMLValidator;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

/**
 * Renders the help's price label template (a text, a list, a barcode, an image, a line, a rectangle
 * and an ellipse) with two article records, the way the editor and the help generator call the engine.
 */
class TemplateRenderingTest {

	/**
	 * Relative paths resolve against the working directory, so these tests must run from the
	 * repository root.
	 */
	static final File EXAMPLES = new File("data/help/src/examples");
	static final File PRICE_LABEL = new File(EXAMPLES, "price-label.xsl");

	/**
	 * The record file is parsed, and its whole owner document, not just the root element, is
	 * handed to the task.
	 */
	static TemplateXMLTask task(File template, File record) throws Exception {
		return new TemplateXMLTask(LabelId.fromString("B2000000"), TaskPriority.DEFAULT, 0L, false, new FileTemplateSource(template),
				new XMLToolkit().getDocumentRootFromFile(record).getOwnerDocument(), Page.PAGE_0, false);
	}

	static boolean dark(BufferedImage image, int x, int y) {
		// A pixel counts as dark when each of red, green and blue is below 100, so near-black edge
		// pixels count as well.
		int rgb = image.getRGB(x, y);
		return ((rgb >> 16) & 0xff) < 100 && ((rgb >> 8) & 0xff) < 100 && (rgb & 0xff) < 100;
	}

	static boolean red(BufferedImage image, int x, int y) {
		// Alpha is masked off, so only pure opaque-or-not red matches.
		return (image.getRGB(x, y) & 0xffffff) == 0xff0000;
	}

	/**
	 * Counts pixels of exactly the given RGB, ignoring alpha, in the area from (x,y) of width by
	 * height. The area must lie inside the image, or getRGB throws.
	 */
	static int count(BufferedImage image, int x, int y, int width, int height, int rgb) {
		int count = 0;
		for (int i = x; i < x + width; i++) {
			for (int j = y; j < y + height; j++) {
				count += (image.getRGB(i, j) & 0xffffff) == rgb ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	void rendersTwoRecordsIntoTwoLabelImages() throws Exception {
		UpdateImageFactory factory = new UpdateImageFactory();
		ExecutionStatus status = new ExecutionStatus();
		// Both renders share one ExecutionStatus, so success and errors are read per image from
		// each ESLImage's own status.
		ESLImage apples = factory.createFromTemplateTask(task(PRICE_LABEL, new File(EXAMPLES, "article.xml")), status, false, true);
		ESLImage bread = factory.createFromTemplateTask(task(PRICE_LABEL, new File("src/test/resources/render/bread.xml")), status, false, true);
		assertTrue(apples.isSuccessful() && bread.isSuccessful(), apples.getStatus().getElements() + " " + bread.getStatus().getElements());
		for (BufferedImage image : new BufferedImage[] { apples.getImage(), bread.getImage() }) {
			assertEquals(296, image.getWidth());
			assertEquals(152, image.getHeight());
			// Opposite corners are dark but (2,2) is not, which matches a frame two pixels thick.
			assertTrue(dark(image, 0, 0) && dark(image, 295, 151) && !dark(image, 2, 2), "frame of thickness 2");
			assertTrue(dark(image, 150, 103) && dark(image, 150, 104) && !dark(image, 150, 101), "line at y 104");
			assertTrue(red(image, 186, 72) && !red(image, 178, 46), "filled ellipse, not its corner");
			assertTrue(red(image, 264, 128) && !red(image, 245, 109), "logo image scaled into its field");
			// Passing 0 as rgb counts pure black pixels only.
			assertTrue(count(image, 8, 6, 210, 36, 0) > 100, "name text");
			assertTrue(count(image, 8, 108, 130, 30, 0) > 1000, "barcode bars");
		}
		// the record decides the text, the price and the bars
		assertTrue(count(apples.getImage(), 120, 6, 98, 36, 0) > 50 && count(bread.getImage(), 120, 6, 98, 36, 0) == 0, "name length");
		assertNotEquals(count(apples.getImage(), 8, 108, 130, 30, 0), count(bread.getImage(), 8, 108, 130, 30, 0));
		// White pixels are counted over the red ellipse. Their number must differ between the
		// records, so the price comes from the record.
		int applesPrice = count(apples.getImage(), 176, 44, 112, 56, 0xffffff);
		assertTrue(applesPrice > 100 && applesPrice != count(bread.getImage(), 176, 44, 112, 56, 0xffffff), "white price on red");
	}

	@Test
	void reportsOutputThatBreaksTheSchema() throws Exception {
		File broken = new File("src/test/resources/render/broken.xsl");
		TemplateXMLTask task = task(broken, new File(EXAMPLES, "article.xml"));
		UpdateImageFactory factory = new UpdateImageFactory();

		XMLValidationResult result = new XMLValidator("image.xsd").validate(new StreamSource(broken), factory.buildRecordSource(task));
		assertTrue(result.isErrorOcurred());
		assertTrue(result.getErrorHandler().isSaxError(), "the error lies in the image document");
		assertTrue(result.getErrorHandler().getFirstError().getMessage().contains("middle"));
		assertEquals(3, result.getErrorHandler().getFirstError().getLineNumber());

		// With the last argument true, the same schema error reaches the exception message.
		ImageRenderingException exc = assertThrows(ImageRenderingException.class, () -> factory.createFromTemplateTask(task, null, false, true));
		assertTrue(exc.getMessage().contains("middle"));
		// without validation the option check of the renderer names the field
		exc = assertThrows(ImageRenderingException.class, () -> factory.createFromTemplateTask(task, null, false, false));
		assertTrue(exc.getMessage().contains("<field> of element 0"), exc.getMessage());
	}
}
