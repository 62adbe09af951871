package at.draverel.esl.template.editor.common;

import org.fife.rsta.ac.html.HtmlCompletionProvider;
import org.fife.rsta.ac.html.HtmlLanguageSupport;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Installs the template completion provider in place of the standard HTML one on each text area it
 * is installed on.
 */
public class TemplateLanguageSupport extends HtmlLanguageSupport {

    private HtmlCompletionProvider provider;

    /**
     * Created on first use and then shared by every text area this instance is installed on.
     */
    protected HtmlCompletionProvider getProvider() {
        if (provider == null) {
        	provider = new TemplateCompletionProvider();
        }
        return provider;
    }

    @Override
    public void install(RSyntaxTextArea textArea) {
        super.install(textArea);
        // Runs after the superclass install, which sets up the autocompletion that this line then
        // looks up.
        getAutoCompletionFor(textArea).setCompletionProvider(getProvider());
    }


}
