/*
 * Checks that Launcher.setUpdatePolicy(null) throws IllegalArgumentException with its exact
 * message; getting past the call without one raises an AssertionError.
 */
package netx.jnlp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LauncherTest {

    @Test
    public void nullUpdatePolicyIsRefused() {
        try {
            new Launcher().setUpdatePolicy(null);
        } catch (IllegalArgumentException e) {
            assertEquals("The update policy cannot be null.", e.getMessage());
            return;
        }
        throw new AssertionError("null policy accepted");
    }
}
