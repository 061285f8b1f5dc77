// Stand-in for torn.netobjects.Response of the torn netobjects library (no registry serves it).
package torn.netobjects;

import java.io.Serializable;

/**
 * The answer to a Request: the result, or on failure the Throwable as the result.
 */
public class Response implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object id;
    private final boolean successful;
    private final Object result;
    private final String source;
    private final String target;

    public Response(Object id, boolean successful, Object result, String source, String target) {
        this.id = id;
        this.successful = successful;
        this.result = result;
        this.source = source;
        this.target = target;
    }

    public boolean wasSuccessful() {
        return successful;
    }

    public Object getResult() {
        return result;
    }
}
