package palio;

import java.util.HashMap;
import java.util.Map;

import palio.compiler.ParamsContainer;
import palio.pelements.PObject;

/**
 * One run of an object within a {@link Current}: the object, the parameters it was called with,
 * its local variables (names starting with '@') and, for the old page language, the position now
 * being run.
 */
public class ObjectExecutionContext implements Cloneable {

    private final PObject object;

    private final Object[] params;

    /**
     * Not final, so that clone can give the copy its own map.
     */
    private Map<String, Object> locals = new HashMap<String, Object>();

    private ParamsContainer actual;

    public ObjectExecutionContext(PObject object, Object[] params) {
        this.object = object;
        this.params = params;
    }

    /** A context of the same object and parameters with its own copy of the local variables. */
    @Override
    public ObjectExecutionContext clone() {
        try {
            ObjectExecutionContext copy = (ObjectExecutionContext) super.clone();
            // Without this the copy would share the original's locals; the object and the params
            // array are still shared.
            copy.locals = new HashMap<String, Object>(locals);
            return copy;
        } catch (CloneNotSupportedException ex) {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(ex);
        }
    }

    public PObject getObject() {
        return object;
    }

    public Long getID() {
        return object.getID();
    }

    public String getCode() {
        return object.getCode();
    }

    public Object getLocal(String name) {
        return locals.get(name);
    }

    public void setLocal(String name, Object value) {
        locals.put(name, value);
    }

    public Object[] getParams() {
        return params;
    }

    public long getParamsCount() {
        // A null params array counts as no parameters.
        return params == null ? 0 : params.length;
    }

    /** The compatibility level of the object's code, -1 when it takes the instance's. */
    public int getCompatible() {
        return object.getCompatible();
    }

    /** The position now being run (old page language), or null. */
    public ParamsContainer getActual() {
        return actual;
    }
}
