package at.draverel.toolkit.ftp.exporter;

import at.draverel.toolkit.ftp.FtpAction;

/**
 * An export onto an FTP server; as an {@link FtpAction} it runs the export.
 */
public abstract class FtpExporter implements FtpAction {

    public abstract void exportToFtp() throws Exception;

    @Override
    public void doAction() throws Exception {
        exportToFtp();
    }
}
