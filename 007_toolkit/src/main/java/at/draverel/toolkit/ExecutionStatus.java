package at.draverel.toolkit;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages, warnings and errors collected while a job runs.
 */
public class ExecutionStatus {

	private final List<ExecutionStatusElement<?>> elements = new ArrayList<ExecutionStatusElement<?>>();

	public synchronized void addElement(ExecutionStatusElement<?> element) {
		elements.add(element);
	}

	public synchronized void clearElements() {
		elements.clear();
	}

	/**
	 * A copy, so callers may add to this status while they go through it.
	 */
	public synchronized List<ExecutionStatusElement<?>> getElements() {
		return new ArrayList<ExecutionStatusElement<?>>(elements);
	}
}
