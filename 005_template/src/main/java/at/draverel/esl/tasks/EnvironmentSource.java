package at.draverel.esl.tasks;

import java.util.Map;

/**
 * Named values every record source gets in its Environment element.
 */
public interface EnvironmentSource {

	Map<String, String> getEnvironment();
}
