package netx.jnlp.cache;

/**
 * When a cached resource is fetched again.
 */
public enum UpdatePolicy {
    /** The server is asked whether the resource changed; it is downloaded only then. */
    ALWAYS,
    /** As ALWAYS, but the resource is fetched as soon as it is added to a tracker. */
    IMMEDIATELLY,
    /** Nothing is asked: a cached copy is used as it is, only a missing one is fetched. */
    NEVER;
}
