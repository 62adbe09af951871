package at.draverel.esl.admin.platform.config.storage;

import at.draverel.toolkit.xml.SerializeException;

/**
 * Where a device keeps its configuration.
 */
public interface ConfigurationStorage<T> {

    T load() throws SerializeException;
}
