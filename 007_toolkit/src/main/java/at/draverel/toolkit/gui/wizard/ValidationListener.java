/*
 * Callback reporting a validation result; the wizard dialog enables its proceed button from it.
 */
package at.draverel.toolkit.gui.wizard;

public interface ValidationListener {
	public void validated(boolean proceedAllowed);
}
