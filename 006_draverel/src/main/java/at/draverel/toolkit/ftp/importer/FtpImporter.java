package at.draverel.toolkit.ftp.importer;

import at.draverel.toolkit.ftp.FtpAction;

/**
 * An import from an FTP server; as an {@link FtpAction} it runs the import.
 */
public abstract class FtpImporter implements FtpAction {

    public abstract void importFromFtp() throws Exception;

    @Override
    public void doAction() throws Exception {
        importFromFtp();
    }
}
