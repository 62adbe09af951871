/*
 * Supplies a template read from a file and uses the file's folder as the working directory.
 * getSource requires the path to name an existing regular file.
 */
package at.draverel.esl.template;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

/**
 * A template file; its folder is the working directory.
 */
public class FileTemplateSource implements TemplateSource {

	private final File xslFile;

	public FileTemplateSource(File xslFile) {
		this.xslFile = xslFile;
	}

	@Override
	public Source getSource() throws ImageRenderingException {
		if (!xslFile.isFile()) {
			throw new ImageRenderingException(String.format("Template file %s not found", xslFile.getPath()));
		}
		return new StreamSource(xslFile);
	}

	@Override
	public File getWorkingDirectory() {
		// getAbsoluteFile gives a bare name such as label.xsl a parent folder.
		return xslFile.getAbsoluteFile().getParentFile();
	}
}
