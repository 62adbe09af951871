package at.draverel.esl.template.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.tasks.TemplateXMLTask;
import at.draverel.esl.tasks.UpdateImageFactory;
import at.draverel.esl.template.DOMTemplateSource;
import at.draverel.esl.template.ESLImage;
import at.draverel.esl.template.editor.common.TemplateDesignValidator;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.toolkit.ExecutionStatus;
import at.draverel.toolkit.xml.XMLToolkit;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.transform.dom.DOMSource;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * The starting templates stay within what the design view accepts and render; the dynamic one
 * takes the size of the label it is rendered for.
 */
class TemplateEditorTemplatesTest {

	private static ESLImage render(String xsl, String labelId) throws Exception {
		XMLToolkit xml = new XMLToolkit();
		DOMSource template = new DOMSource(xml.getDocumentRoot(new InputSource(new ByteArrayInputStream(xsl.getBytes(StandardCharsets.UTF_8)))).getOwnerDocument());
		String record = "<Article><Name>Bread</Name><Price>2.49</Price></Article>";
		TemplateXMLTask task = new TemplateXMLTask(LabelId.fromString(labelId), TaskPriority.DEFAULT, 0L, false, new DOMTemplateSource(new File("."), template),
				xml.getDocumentRoot(new InputSource(new ByteArrayInputStream(record.getBytes(StandardCharsets.UTF_8)))).getOwnerDocument(), Page.PAGE_0, false);
		return new UpdateImageFactory().createFromTemplateTask(task, new ExecutionStatus(), false, true);
	}

	@Test
	void templatesPassTheDesignCheckAndRender() throws Exception {
		TemplateDesignValidator validator = new TemplateDesignValidator();
		String dynamic = TemplateEditorTemplates.getDynamicTemplate(Arrays.asList(new Dimension(400, 300), new Dimension(296, 128)));
		for (TemplateEditorTemplate template : TemplateEditorTemplate.values()) {
			String xsl = template.isDynamic() ? dynamic : template.getTemplate();
			assertTrue(validator.validate(new ByteArrayInputStream(xsl.getBytes(StandardCharsets.UTF_8))), template.name());
			ESLImage image = render(xsl, "B3000000");
			assertTrue(image.isSuccessful(), template.name() + " " + image.getStatus().getElements());
		}
		ESLImage small = render(TemplateEditorTemplate.TEMPLATE_2.getTemplate(), "B3000000");
		assertEquals(new Dimension(200, 96), new Dimension(small.getImage().getWidth(), small.getImage().getHeight()));
		ESLImage dynamicImage = render(dynamic, "B1000012");
		assertEquals(new Dimension(296, 128), new Dimension(dynamicImage.getImage().getWidth(), dynamicImage.getImage().getHeight()));
	}
}
