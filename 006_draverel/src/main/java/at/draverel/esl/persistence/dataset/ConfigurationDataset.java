package at.draverel.esl.persistence.dataset;

import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.record.Configuration;

public class ConfigurationDataset extends ORMDataset<Configuration> {

    public ConfigurationDataset() {
        super(Configuration.class);
    }

    /**
     * The setting with the given name, or null when there is none.
     */
    public Configuration getConfiguration(String key, Transaction<?> transaction) throws DatasetException {
        return get(key, transaction);
    }
}
