package at.draverel.toolkit;

/**
 * One entry of an execution status: a message, exception or validation error with its level.
 */
public abstract class ExecutionStatusElement<T> {

	public enum ErrorLevel {
		INFO, WARNING, ERROR
	}

	private final T element;
	private final ErrorLevel errorLevel;

	protected ExecutionStatusElement(T element, ErrorLevel errorLevel) {
		this.element = element;
		this.errorLevel = errorLevel;
	}

	public T getElement() {
		return element;
	}

	public ErrorLevel getErrorLevel() {
		return errorLevel;
	}

	/**
	 * The kind of the entry, as shown next to its message.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName().replace("Element", "");
	}
}
