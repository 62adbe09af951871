package at.draverel.esl.admin.platform.config.control;

import at.draverel.esl.admin.platform.BackendTaskStatus;
import at.draverel.toolkit.xml.SerializeException;

import java.util.List;
import java.util.Map;

/**
 * Hands work that needs the platform (network, radio, firmware ...) to the platform backend.
 */
public interface BackendControl {

    /**
     * Queues the backend tasks that apply the changed configuration kinds (class to changed value
     * text) and returns their states.
     */
    List<BackendTaskStatus> applyConfigurationChanges(Map<Class<?>, String> configurationChanges) throws SerializeException;
}
