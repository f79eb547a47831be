package netx.jnlp;

/**
 * Thrown when an application cannot be launched, installed or removed.
 */
public class LaunchException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message is one line made of the severity, the category and the summary.
     */
    public LaunchException(JNLPFile file, Exception cause, String severity, String category, String summary, String description) {
        // For example, "Fatal", "Launch Error" and "no JRE" give "Fatal: Launch Error: no JRE".
        super(severity + ": " + category + ": " + summary, cause);
    }

    public LaunchException(Throwable cause) {
        super(cause);
    }

    public LaunchException(String message) {
        super(message);
    }

    public LaunchException(String message, Throwable cause) {
        super(message, cause);
    }
}
