// Stand-in for torn.dynamic.DynamicInvocationException of the torn dynamic library (no registry serves it).
package torn.dynamic;

/**
 * A method called by name could not be found or called.
 */
public class DynamicInvocationException extends Exception {

    private static final long serialVersionUID = 1L;

    public DynamicInvocationException(String message) {
        super(message);
    }

    public DynamicInvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
