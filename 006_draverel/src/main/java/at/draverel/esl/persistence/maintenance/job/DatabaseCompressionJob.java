/*
 * Shrinks the database by handing the job's transaction supplier to a Derby trim routine, whose
 * compression type is read from configuration.
 */
package at.draverel.esl.persistence.maintenance.job;

import at.draverel.esl.configuration.Config;
import at.draverel.esl.persistence.maintenance.CompressType;
import at.draverel.esl.persistence.maintenance.DerbyTrimDatabase;
import at.draverel.toolkit.log.ESLLogger;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DatabaseCompressionJob extends ESLJob {

    static ESLLogger logger = ESLLogger.getLogger(DatabaseCompressionJob.class);

    public DatabaseCompressionJob() {
        super();
    }

    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            // Any exception thrown while resolving the configured type or while trimming is
            // wrapped as a JobExecutionException.
            CompressType compressType = CompressType.getCompressTypeFromString(Config.getDatabaseCompressionType());
            DerbyTrimDatabase derbyTrimDatabase = new DerbyTrimDatabase(compressType);
            derbyTrimDatabase.trim(getTransactionSupplier(jobExecutionContext));
        } catch (Exception exc) {
            throw new JobExecutionException(exc);
        }
    }
}
