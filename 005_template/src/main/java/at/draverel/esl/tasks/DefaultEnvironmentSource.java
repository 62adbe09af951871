package at.draverel.esl.tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * The environment before anyone sets entries: empty.
 */
public class DefaultEnvironmentSource implements EnvironmentSource {

	@Override
	public Map<String, String> getEnvironment() {
		return new HashMap<String, String>();
	}
}
