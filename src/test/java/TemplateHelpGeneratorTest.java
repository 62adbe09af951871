/*
 * Runs the help generator in a separate Java process with the test class path and checks the pages
 * it writes. A fixed set of pages must exist, and the utilities and barcode pages must hold
 * expected text. Each example page must embed a rendered PNG 296 pixels wide and show no messages
 * section.
 */
import static org.junit.jupiter.api.Assertions.*;

import at.draverel.esl.template.help.TemplateHelpGenerator;
import at.draverel.toolkit.definition.Example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the help generator as its users do: from the repository root, which holds data/help/src.
 */
class TemplateHelpGeneratorTest {

	@Test
	void writesPagesWithRenderedExampleImages(@TempDir Path folder) throws Exception {
		// the generator replaces its destination folder as a whole
		Path destination = folder.resolve("help");
		Path log = folder.resolve("log.txt");
		// The child process inherits the working directory, and its error output is merged into
		// the log file. The log text is added to the failure messages.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), TemplateHelpGenerator.class.getName(), destination.toString())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// A non-zero exit code fails the test before any page is checked.
		assertEquals(0, process.waitFor());
		for (String page : new String[] { "index.html", "general.html", "utils.html", "elements.html", "fields/ROOT_IMAGE.html", "fields/BARCODE.html",
				"examples/categories.html", "examples/text.html" }) {
			assertTrue(Files.isRegularFile(destination.resolve(page)), page + " " + Files.readString(log));
		}
		assertTrue(Files.readString(destination.resolve("utils.html")).contains("formatNumber"));
		assertTrue(Files.readString(destination.resolve("fields/BARCODE.html")).contains("type=\"qrcode\""));
		// No index.xml may be left in the output folder.
		assertFalse(Files.exists(destination.resolve("index.xml")));
		for (Example example : Example.values()) {
			String page = Files.readString(destination.resolve("examples/" + example.getId() + ".html"));
			// The base64 image data is cut out of the failure message so that the page text stays
			// readable.
			assertFalse(page.contains("Messages"), page.replaceAll("base64,[^\"]*", ""));
			// Only the first embedded PNG on each example page is decoded and measured.
			Matcher matcher = Pattern.compile("data:image/png;base64,([A-Za-z0-9+/=]+)").matcher(page);
			assertTrue(matcher.find(), example.getId());
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(matcher.group(1))));
			assertEquals(296, image.getWidth(), example.getId());
		}
	}
}
