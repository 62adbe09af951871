/*
 * Serializes a record source document and logs it with the task's label id, only when debug
 * logging is on, so the serialization is not done otherwise; a failure to serialize is logged, not
 * thrown.
 */
package at.draverel.esl.tasks;

import at.draverel.toolkit.http.XMLContentProducerFactory;
import at.draverel.toolkit.log.ESLLogger;

import org.w3c.dom.Document;

/**
 * Writes each record source to the debug log.
 */
public class DefaultRecordSourceLogger {

	private static final ESLLogger logger = ESLLogger.getLogger(DefaultRecordSourceLogger.class);

	public void log(TemplateTask task, Document recordSource) {
		if (logger.isDebugEnabled()) {
			try {
				logger.debug("Record source for label %s: %s", task.getLabelId(), XMLContentProducerFactory.newInstance().toString(recordSource));
			} catch (Exception exc) {
				// Logging stays best effort: image rendering goes on when the document cannot be
				// written.
				logger.logExceptionIfDebugEnabled(exc);
			}
		}
	}
}
