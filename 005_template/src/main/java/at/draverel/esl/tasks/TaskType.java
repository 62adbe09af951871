package at.draverel.esl.tasks;

/**
 * What a task sends to a label: a finished image or a template with its record.
 */
public enum TaskType {
	BINARY_IMAGE, TEMPLATE_XML
}
