/*
 * Contract for connectors listed by ConnectorConfiguration: run, prioritized cleanup, shutdown.
 */
package at.draverel.esl.custom;

import at.draverel.toolkit.Shutdownable;

public interface ESLConnector extends Shutdownable {

	public void run();
	
	public void cleanup(int priority);
	
}
