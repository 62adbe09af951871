package at.draverel.esl.tasks;

import at.draverel.toolkit.log.ESLLogger;

import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes each record source to the debug log.
 */
public class DefaultRecordSourceLogger implements RecordSourceLogger {

	private static final ESLLogger logger = ESLLogger.getLogger(DefaultRecordSourceLogger.class);

	@Override
	public void log(TemplateTask task, Document recordSource) {
		if (logger.isDebugEnabled()) {
			try {
				StringWriter writer = new StringWriter();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(recordSource), new StreamResult(writer));
				logger.debug("Record source for label %s: %s", task.getLabelId(), writer);
			} catch (Exception exc) {
				logger.logExceptionIfDebugEnabled(exc);
			}
		}
	}
}
