package at.draverel.toolkit.ftp;

import at.draverel.toolkit.log.ESLLogger;

/**
 * FTP connection wrapper
 */
public class FtpConnectionWrapper {

    /**
     * The logger for this class.
     */
    static ESLLogger logger = ESLLogger.getLogger(FtpConnectionWrapper.class);

    /**
     * Performs the given action either in the calling thread or in a new thread
     *
     * @param ftpAction the action to be performed
     * @param blocking  set to <code>true</code> to run in the calling thread or <code>false</code> to run in a new thread
     */
    public static void doFtpAction(FtpAction ftpAction, boolean blocking) {
        if (blocking) {
            try {
                ftpAction.doAction();
            } catch (Exception exception) {
                logger.logException(exception);
            }
        } else {
            doActionInNewThread(ftpAction);
        }
    }

    private static void doActionInNewThread(final FtpAction ftpAction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ftpAction.doAction();
                } catch (Exception exception) {
                    logger.logException(exception);
                }
            }
        }).start();
    }

}
