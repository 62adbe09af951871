package at.draverel.esl.persistence;

/**
 * Thrown when a dataset cannot be read or written. Messages are printf-style format strings.
 */
public class DatasetException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatasetException(String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args));
    }

    public DatasetException(Throwable cause) {
        super(cause);
    }

    public DatasetException(Throwable cause, String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args), cause);
    }
}
