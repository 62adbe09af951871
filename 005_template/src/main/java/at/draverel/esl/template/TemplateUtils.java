package at.draverel.esl.template;

/**
 * A class whose public static methods templates call as XSL extension functions, with the
 * namespace xalan://CLASS_NAME, e.g. xmlns:utils="xalan://at.draverel.esl.template.DefaultTemplateUtils".
 */
public interface TemplateUtils {
}
