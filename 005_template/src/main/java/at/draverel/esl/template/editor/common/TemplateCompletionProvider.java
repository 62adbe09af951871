/*
 * Supplies markup autocompletion for template elements. initCompletions builds one tag completion
 * per template node. Each completion gets an HTML description with links and name-sorted attribute
 * parameters carrying their own descriptions. Links do not point at the help data directly. They
 * point at small generated redirect pages in data/help/autocomplete, which forward to
 * data/help/elements.xml or data/help/examples.xml with the element or example id as a query. The
 * folder is created if missing before those pages are written.
 */
package at.draverel.esl.template.editor.common;

import at.draverel.toolkit.definition.Attribute;
import at.draverel.toolkit.definition.Example;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.log.ESLLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.fife.rsta.ac.html.HtmlCompletionProvider;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.MarkupTagCompletion;

public class TemplateCompletionProvider extends HtmlCompletionProvider {
	
	static ESLLogger logger = ESLLogger.getLogger(TemplateCompletionProvider.class);
	
	/**
	 * Holds the completions built by the last initCompletions call; it stays null until that
	 * method has run.
	 */
	private List<Completion> completionList;

	/**
	 * Overrides the superclass hook that fills the provider; the finished list is also registered
	 * with the superclass.
	 */
	protected void initCompletions() {
		completionList = new ArrayList<Completion>();

		File autoCompleteFolder = new File("data/help/autocomplete");
		if (!autoCompleteFolder.exists()) {
			autoCompleteFolder.mkdirs();
		}
		
		for (TemplateNode templateNode : TemplateNode.values()) {
			// Barcode nodes and plain text get no tag completion.
			if (templateNode.toString().startsWith("BARCODE") || templateNode.equals(TemplateNode.PLAIN_TEXT)) {
				continue;
			}
			MarkupTagCompletion completion = new MarkupTagCompletion(this, templateNode.getKey());
			StringBuilder builder = new StringBuilder();
			builder.append(templateNode.getDescription());
			// The enum name is used for the redirect file and query id, and the key is used as the
			// link text.
			builder = createElementDescriptionString(builder, templateNode.name().toUpperCase(), templateNode.getKey(), autoCompleteFolder);
			if (templateNode.getExamples()!=null && templateNode.getExamples().length>0) {
				builder.append("<br/><b>Example(s):</b><br/>");
				for (Example example : templateNode.getExamples()) {
					builder = createExampleDescriptionString(builder, example, autoCompleteFolder, "<br/>");
				}
			}
			completion.setDescription(builder.toString());
			List<TemplateAttributeParameter> attributes = new ArrayList<TemplateAttributeParameter>();
			for (int i=0; i < templateNode.getAttributeList().size(); ++i) {
				Attribute attribute = templateNode.getAttributeList().get(i); 
				TemplateAttributeParameter parameter = new TemplateAttributeParameter(attribute.getValueClass().getName(), attribute.getKey());
				StringBuilder descriptionBuilder = new StringBuilder();
				descriptionBuilder.append(attribute.getDescription().getDescription());
				descriptionBuilder.append("<br/><br/><i>Possible value(s):</i><br/>");
				descriptionBuilder.append(attribute.getDescription().getPossibleValueDescription());
				if (attribute.getExamples()!=null && attribute.getExamples().length>0) {
					descriptionBuilder.append("<br/><br/><i>Example(s):</i><br/>");
					for (Example example : attribute.getExamples()) {
						descriptionBuilder = createExampleDescriptionString(descriptionBuilder, example, autoCompleteFolder, "");
					}
				}
				descriptionBuilder.append("<br/>");
				parameter.setDescription(descriptionBuilder.toString());
				attributes.add(parameter);
			}
			// Sorting relies on TemplateAttributeParameter.compareTo, so attributes appear in
			// case-insensitive name order.
			Collections.sort(attributes);
			completion.setAttributes(attributes);
			completionList.add(completion);	
		}
		super.addCompletions(completionList);
	}

	public List<Completion> getCompletions() {
		return completionList;
	}
	
	/**
	 * Writes elementId + ".html" as a redirect to elements.xml?element=elementId and appends a
	 * "See:" link to it. For example, a node named FOO gives FOO.html pointing at
	 * .../data/help/elements.xml?element=FOO.
	 */
	private StringBuilder createElementDescriptionString(StringBuilder stringBuilder, String elementId, String elementName, File autoCompleteFolder) {
		String fileName = elementId + ".html";
		String url = new File("data/help/elements.xml").getAbsolutePath() + "?element=" + elementId;
		createDummyHtmlFile(fileName, url);
		
		stringBuilder.append("<br/><br/><b>See:</b><br/> <a href=\"file:///");
		stringBuilder.append(new File(autoCompleteFolder, fileName).getAbsolutePath());
		stringBuilder.append("\">");
		stringBuilder.append(elementName);
		stringBuilder.append("</a><br/>");
		return stringBuilder;
	}

	/**
	 * Like the element link, but keyed by the example id and pointing at examples.xml. The suffix
	 * is appended after the link so that node examples go on separate lines.
	 */
	private StringBuilder createExampleDescriptionString(StringBuilder stringBuilder, Example example, File autoCompleteFolder, String suffix) {
		String fileName = example.getId() + ".html";
		String url = new File("data/help/examples.xml").getAbsolutePath() + "?id=" + example.getId();
		createDummyHtmlFile(fileName, url);
		
		stringBuilder.append("<a href=\"file:///");
		stringBuilder.append(new File(autoCompleteFolder, fileName).getAbsolutePath());
		stringBuilder.append("\">");
		stringBuilder.append(example.getTitle());
		stringBuilder.append("</a>");
		stringBuilder.append(suffix);
		
		return stringBuilder;
	}

	/**
	 * Builds a page whose meta refresh with delay 0 jumps at once to the given file URL. A write
	 * failure is only logged at debug level, and the link to the page is still added by the
	 * caller.
	 */
	private void createDummyHtmlFile(String fileName, String url) {
		StringBuilder builder = new StringBuilder();
		builder.append("<html><head><meta http-equiv=\"refresh\" content=\"0;URL='file:///");
		builder.append(url);
		builder.append("'\"></meta></head></html>");
		try {
			FileUtils.writeStringToFile(new File("data/help/autocomplete/"+fileName), builder.toString());
		} catch (final IOException exc) {
			logger.logExceptionIfDebugEnabled(exc);
		}
	}

	@Override
	protected boolean isValidChar(char ch) {
		return super.isValidChar(ch) || ch=='-';
	}

	
}
