/*
 * Renders a preview image of sample text for every installed font family. The map is keyed by
 * family name in sorted order, and each value is null until that font is rendered. render reloads
 * the font list and measures the text in each font to size the image. It then passes the
 * configuration XML with a fixed XSL template to the image factory for a fixed label id and stores
 * the resulting image. A failure for one font is added to the status and does not stop the others.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.tasks.TemplateXMLTask;
import at.draverel.esl.tasks.UpdateImageFactory;
import at.draverel.esl.template.DOMTemplateSource;
import at.draverel.esl.template.ESLImage;
import at.draverel.esl.template.ImageRenderingException;
import at.draverel.esl.template.editor.view.FontsView;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.ExecutionStatus;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Element;

public class FontPreviewContainer {

	/**
	 * Scales the measured text size: bounds of 100x20 with condense factor 1.0 give a 120x24
	 * image.
	 */
	private static final float TEXT_PADDING_FACTOR = 1.2f;
	/**
	 * A relative path; its parent directory is passed as the template's working directory.
	 */
	private static final String DEFAULT_PREVIEW_TEMPLATE = "data/templates/fontpreview.xsl";
	private static final LabelId DEFAULT_LABEL_ID = new LabelId(Address.fromString("B1000000"));

	/**
	 * A LinkedHashMap, so iteration follows the sorted insertion order from loadFonts.
	 */
	private Map<String, BufferedImage> fontPreviews;
	private final XMLToolkit xmlToolkit;
	private UpdateImageFactory updateImageFactory;
	private final FontsView fontsView;

	public FontPreviewContainer(final FontsView fontsView) throws InitializationException {
		this.fontsView = fontsView;
		fontPreviews = new LinkedHashMap<>();
		this.xmlToolkit = new XMLToolkit();
		updateImageFactory = new UpdateImageFactory();
		loadFonts();
	}
	
	private void loadFonts() {
		// Clearing and refilling sets every preview back to null, so each render starts without
		// the previous images.
		fontPreviews.clear();
		String[] availableFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		Arrays.sort(availableFonts);
		for (String availableFont : availableFonts) {
			fontPreviews.put(availableFont, null);
		}
	}

	public void render(final FontPreviewConfiguration configuration, final ExecutionStatus status) throws SerializeException, ImageRenderingException {
		File workingDirectory = new File(DEFAULT_PREVIEW_TEMPLATE).getParentFile();
		Element rootFromFile;
		try {
			rootFromFile = xmlToolkit.getDocumentRootFromFile(new File(DEFAULT_PREVIEW_TEMPLATE));
		}
		catch (FileNotFoundException exc1) {
			throw new SerializeException(exc1);
		}
		HashSet<String> fonts = null;
		// The lock is held only while reloading and copying the names; the render loop works on
		// the copy.
		synchronized (fontPreviews) {
			loadFonts();
			// The HashSet renders fonts in no set order, but putting into existing keys keeps the
			// map's sorted order.
			fonts = new HashSet<>(fontPreviews.keySet());
		}
		for (String fontName : fonts) {
			try {
				// The style flags are added together: bold and italic give BOLD|ITALIC.
				Font font = new Font(fontName, (configuration.isBold() ? Font.BOLD : 0) + (configuration.isItalic() ? Font.ITALIC : 0), configuration.getFontSize());
				Rectangle2D bounds = font.getStringBounds(configuration.getText(), fontsView.getFontRenderContext());
				// add padding
				int height = (int)(bounds.getHeight() * TEXT_PADDING_FACTOR);
				// width is multiplied by the condense factor
				int width = (int)(bounds.getWidth() * (configuration.getCondenseFactor()) * TEXT_PADDING_FACTOR);
				TemplateXMLTask templateTask = new TemplateXMLTask(DEFAULT_LABEL_ID, TaskPriority.DEFAULT, 0, false, 
						new DOMTemplateSource(workingDirectory, new DOMSource(rootFromFile.getOwnerDocument())), 
						configuration.toXML(fontName, width, height), Page.DEFAULT, false);
				ESLImage eslImage = updateImageFactory.createFromTemplateTask(templateTask, null, false, false);
				fontPreviews.put(fontName, eslImage.getImage());
			}
			catch (Exception exc) {
				// The font name goes into the message so the status shows which font failed.
				status.addElement(new ExceptionElement(new ImageRenderingException(String.format("Error rendering font %s", fontName), exc)));
			}
		}
	}

	public Map<String, BufferedImage> getFontPreviews() {
		synchronized (fontPreviews) {
			// An unmodifiable view, not a copy, so later renders show through it.
			return Collections.unmodifiableMap(fontPreviews);
		}
	}

}
