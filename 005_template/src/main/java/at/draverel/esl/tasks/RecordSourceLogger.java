package at.draverel.esl.tasks;

import org.w3c.dom.Document;

/**
 * Told of every record source built for a task.
 */
public interface RecordSourceLogger {

	void log(TemplateTask task, Document recordSource);
}
