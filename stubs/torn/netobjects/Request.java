// Stand-in for torn.netobjects.Request of the torn netobjects library (no registry serves it).
package torn.netobjects;

import java.io.Serializable;

/**
 * A call sent over a connection: a query name with its parameters.
 */
public class Request implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object id;
    private final String query;
    private final Object[] parameters;
    private final String target;
    private final String source;

    public Request(Object id, String query, Object[] parameters, String target, String source) {
        this.id = id;
        this.query = query;
        this.parameters = parameters;
        this.target = target;
        this.source = source;
    }

    public Object getId() {
        return id;
    }

    public String getQuery() {
        return query;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public String getSource() {
        return source;
    }
}
