package netx.jnlp;

/**
 * Receives the errors of a launch.
 */
public interface LaunchHandler {

    /**
     * The default handler from JNLPRuntime prints the message and its cause to standard error.
     */
    void launchError(LaunchException exception);
}
