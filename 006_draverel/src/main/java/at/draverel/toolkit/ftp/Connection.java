package at.draverel.toolkit.ftp;

import java.io.File;

/**
 * A connection that exports a local file under a remote file name.
 */
public interface Connection {

    void export(String filename, File file) throws FtpException;

}
