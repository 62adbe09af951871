package at.draverel.esl.persistence.maintenance.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.ConfigurationDataset;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.persistence.record.Configuration;

import org.junit.jupiter.api.Test;

class JobRuntimeConfigurationTest {

    @Test
    void missingSettingsMeanDisabledAndNoTrigger() throws Exception {
        ConfigurationDataset empty = new ConfigurationDataset() {
            @Override
            public Configuration getConfiguration(String key, Transaction<?> transaction) {
                return null;
            }
        };
        JobRuntimeConfiguration configuration = new JobRuntimeConfiguration(
                new JobConfiguration(DatabaseCleanupJob.class, "cleanupEnabled", "cleanupSchedule"), empty, null);
        assertFalse(configuration.isEnabled());
        assertThrows(DatasetException.class, configuration::createTrigger);
        assertNull(configuration.getCronExpression());
    }
}
