package at.draverel.esl.template.editor.common;

import org.fife.ui.autocomplete.ParameterizedCompletion;

/**
 * Sorts attribute completions by name, ignoring case.
 */
public class TemplateAttributeParameter extends ParameterizedCompletion.Parameter implements Comparable {
	
	public TemplateAttributeParameter(Object type, String name) {
		super(type, name);
	}
	
	@Override
	public int compareTo(Object obj) {
		if (obj==this) {
			return 0;
		}
		if (obj instanceof TemplateAttributeParameter) {
			TemplateAttributeParameter param = (TemplateAttributeParameter) obj;
			return getName().compareToIgnoreCase(param.getName());
		}
		// Any object that is not a TemplateAttributeParameter sorts after this one.
		return -1;
	}
	
}
