/*
 * Concrete template model adding only a class logger and a no-argument constructor to
 * AbstractTemplateModel.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.log.ESLLogger;

public class SimpleTemplateModel extends AbstractTemplateModel {

    static ESLLogger logger = ESLLogger.getLogger(SimpleTemplateModel.class);

    public SimpleTemplateModel() throws InitializationException {

    }

}
