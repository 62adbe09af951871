package at.draverel.esl.template;

import java.io.File;

import javax.xml.transform.Source;

/**
 * An XSL template and the folder its relative image paths are read from.
 */
public interface TemplateSource {

	Source getSource() throws ImageRenderingException;

	File getWorkingDirectory();
}
