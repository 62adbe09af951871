package at.draverel.esl.configuration;

import at.draverel.esl.persistence.dataset.Transaction;

/**
 * Told when a setting that is not one of the service's own (a plugin's) changes.
 */
public interface CustomConfigurationChangedListener {

    void customConfigurationChanged(String key, String value, Transaction<?> transaction) throws Exception;
}
