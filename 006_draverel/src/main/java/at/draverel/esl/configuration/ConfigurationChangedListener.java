package at.draverel.esl.configuration;

import at.draverel.esl.persistence.dataset.Transaction;

/**
 * Told when a setting of the service changes.
 */
public interface ConfigurationChangedListener {

    void configurationChanged(String key, String value, Transaction<?> transaction) throws Exception;
}
