package at.draverel.toolkit.ftp;

/**
 * An FTP transfer run by {@link FtpConnectionWrapper}.
 */
public interface FtpAction {

    void doAction() throws Exception;

}
