package at.draverel.esl.template.editor.common;

import org.fife.rsta.ac.html.HtmlCompletionProvider;
import org.fife.rsta.ac.html.HtmlLanguageSupport;

public class TemplateLanguageSupport extends HtmlLanguageSupport {

    protected HtmlCompletionProvider getProvider() {
        if (provider == null) {
        	provider = new TemplateCompletionProvider();
        }
        return provider;
    }


}
