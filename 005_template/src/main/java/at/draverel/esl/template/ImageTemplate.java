package at.draverel.esl.template;

import java.io.File;
import java.util.List;

/**
 * A parsed image document: its element tree, its fields in document order and the folder relative
 * image files are read from.
 */
public class ImageTemplate {

	private final TemplateTree templateTree;
	private final List<Field> fields;
	private final File workingDirectory;

	public ImageTemplate(TemplateTree templateTree, List<Field> fields, File workingDirectory) {
		this.templateTree = templateTree;
		this.fields = fields;
		this.workingDirectory = workingDirectory;
	}

	public TemplateTree getTemplateTree() {
		return templateTree;
	}

	public List<Field> getFields() {
		return fields;
	}

	public File getWorkingDirectory() {
		return workingDirectory;
	}
}
