/*
 * Checked exception for template model failures, with the usual constructors for a message, a
 * cause, both or neither.
 */
package at.draverel.esl.template.editor.model;

public class TemplateModelException extends Exception {

    public TemplateModelException() {
        super();
    }

    public TemplateModelException(String message) {
        super(message);
    }

    public TemplateModelException(Throwable cause) {
        super(cause);
    }

    public TemplateModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
