package netx.jnlp.cache;

/**
 * This enum identifies the verification state.
 */
public enum VerificationType {
    /** File was not verified. */
    NONE,
    /** Only the zip structure was verified. */
    ZIP,
    /** The JAR structure was verified. */
    JAR;
}
