/*
 * Template source around an already built DOMSource and a working directory. getSource throws
 * ImageRenderingException for a missing source or one without a node, so a transform fails early;
 * otherwise the same DOMSource is returned each time.
 */
package at.draverel.esl.template;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

/**
 * A template already parsed into a DOM.
 */
public class DOMTemplateSource implements TemplateSource {

	private final File workingDirectory;
	private final DOMSource xsl;

	public DOMTemplateSource(File workingDirectory, DOMSource xsl) {
		this.workingDirectory = workingDirectory;
		this.xsl = xsl;
	}

	@Override
	public Source getSource() throws ImageRenderingException {
		if (xsl == null || xsl.getNode() == null) {
			throw new ImageRenderingException("The template could not be parsed");
		}
		return xsl;
	}

	@Override
	public File getWorkingDirectory() {
		return workingDirectory;
	}
}
