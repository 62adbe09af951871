package at.draverel.toolkit.ftp;

/**
 * Thrown when an FTP transfer fails. Messages are printf-style format strings.
 */
public class FtpException extends Exception {

    private static final long serialVersionUID = 1L;

    public FtpException(String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args));
    }

    public FtpException(Throwable cause) {
        super(cause);
    }
}
