package netx.jnlp;

/**
 * Thrown when a file is not a well-formed .egje file.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message, Throwable cause) {
        // The cause is null when the file parses but lacks the required elements.
        super(message, cause);
    }
}
