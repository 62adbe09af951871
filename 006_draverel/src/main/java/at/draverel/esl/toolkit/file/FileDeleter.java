package at.draverel.esl.toolkit.file;

import at.draverel.toolkit.log.ESLLogger;

import java.io.File;

/**
 * Deletes local files, logging those that cannot be deleted.
 */
public class FileDeleter {

    static ESLLogger logger = ESLLogger.getLogger(FileDeleter.class);

    public static boolean deleteFile(File file) {
        if (file.delete()) {
            return true;
        }
        logger.warn("Failed to delete %s", file.getAbsolutePath());
        return false;
    }
}
