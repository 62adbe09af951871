package at.draverel.esl.accesspoint.controller;

/**
 * A configuration whose access point id or address another entry already has.
 */
public class DuplicateEntryException extends Exception {

    private static final long serialVersionUID = 1L;

    public DuplicateEntryException(String format, Object... args) {
        super(String.format(format, args));
    }
}
