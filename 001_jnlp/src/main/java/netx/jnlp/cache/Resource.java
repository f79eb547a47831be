package netx.jnlp.cache;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A resource to be fetched into the cache. There is one object per URL, shared by every tracker.
 */
public class Resource {

    /**
     * Keyed by the URL's string form; URL.equals may resolve host names.
     */
    private static final Map<String, Resource> resources = new HashMap<>();

    private final URL location;
    final UpdatePolicy policy;
    final VerificationType verification;
    /**
     * Written only by the one fetching thread and read by others without the lock. volatile makes
     * the progress visible to them.
     */
    volatile long amountRead;
    /**
     * Stays -1 when the server reports no length.
     */
    volatile long size = -1;
    private boolean started;
    private boolean done;
    private Exception error;

    private Resource(URL location, UpdatePolicy policy, VerificationType verification) {
        this.location = location;
        this.policy = policy;
        this.verification = verification;
    }

    /**
     * The resource of the URL, made with the policy and verification when there is none yet.
     */
    static synchronized Resource getResource(URL location, UpdatePolicy policy, VerificationType verification) {
        // The first caller fixes the policy and verification; later callers get the existing
        // object, and their arguments are ignored.
        Resource resource = resources.get(location.toString());
        if (resource == null) {
            resource = new Resource(location, policy, verification);
            resources.put(location.toString(), resource);
        }
        return resource;
    }

    /**
     * Forgets every resource, so each is fetched again.
     */
    public static synchronized void clearResources() {
        resources.clear();
    }

    public URL getLocation() {
        return location;
    }

    /**
     * True for the one caller that is to fetch the resource.
     */
    synchronized boolean start() {
        // True exactly once per object. After clearResources a new object for the same URL can
        // start again.
        boolean first = !started;
        started = true;
        return first;
    }

    synchronized void finish(Exception error) {
        this.error = error;
        done = true;
        // Wakes every thread blocked in waitDone.
        notifyAll();
    }

    synchronized boolean isDone() {
        return done;
    }

    synchronized Exception getError() {
        return error;
    }

    /**
     * Waits until the resource is fetched or failed, or the time (0: none) is up.
     */
    synchronized boolean waitDone(long deadline) throws InterruptedException {
        while (!done) {
            long left = deadline - System.currentTimeMillis();
            // A deadline of 0 means no limit.
            if (deadline != 0 && left <= 0) {
                return false;
            }
            // wait(0) blocks until notified. The loop rechecks done after every wakeup.
            wait(deadline == 0 ? 0 : left);
        }
        return true;
    }
}
