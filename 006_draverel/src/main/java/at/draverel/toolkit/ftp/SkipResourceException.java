package at.draverel.toolkit.ftp;

/**
 * Thrown when a download skipper cannot decide about a resource. Messages are printf-style format strings.
 */
public class SkipResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SkipResourceException(String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args));
    }
}
