/*
 * Stand-in for the JNLP API's javax.jnlp.UnavailableServiceException, which no registry serves.
 */
package javax.jnlp;

public class UnavailableServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnavailableServiceException(String message) {
        super(message);
    }
}
