package palio;

import java.util.HashMap;
import java.util.Map;

/** Creates one object per class on first request, through its factory, and keeps it. */
public class SingletonsManager {

    /** Makes the object of a class. */
    public interface SingletonsFactory {
        Object createInstance(Class<?> instanceClass) throws Exception;
    }

    private final SingletonsFactory factory;

    private final Map<Class<?>, Object> singletons = new HashMap<Class<?>, Object>();

    public SingletonsManager(SingletonsFactory factory) {
        this.factory = factory;
    }

    /** The object of the class, made on the first call; a failure of the factory is rethrown unchecked. */
    public synchronized Object getInstance(Class<?> instanceClass) {
        // Lookup and creation run under this object's lock, so two threads asking for the same
        // class get one instance and the factory runs once per class.
        Object singleton = singletons.get(instanceClass);
        if (singleton == null) {
            try {
                singleton = factory.createInstance(instanceClass);
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IllegalStateException("Cannot create " + instanceClass.getName(), ex);
            }
            // Stored only when the factory returns, so a failed creation is tried again on the
            // next call; a null result is stored but recreated on every call.
            singletons.put(instanceClass, singleton);
        }
        return singleton;
    }
}
