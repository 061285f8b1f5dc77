/*
 * Runs the controller behind the currently executing object, keeping one shared controller object
 * per controller class per Instance. run takes the executing object's Groovy class, and
 * getControllerInstance looks it up in a cache guarded by a read-write lock, creating it on first
 * use. The controller then dispatches the request. A listener registered at construction empties
 * the cache when the Instance refreshes, so later requests get new controller objects.
 */
package palio.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import evvotix.mvc.Controller;

import palio.Current;
import palio.Instance;
import palio.InstanceEvent;
import palio.InstanceListener;
import palio.PalioException;

public class MvcEngine {
	
    /**
     * Returns the engine held as a singleton by the Instance of the current request.
     */
    public static MvcEngine getInstance() {
        Current current = Instance.getCurrent();
        Instance instance = current.getInstance();
        
        return instance.getSingletonInstance(MvcEngine.class);
    }
	
	public MvcEngine(Instance instance) {
		instance.addInstanceListener(new ControllersInstanceListener());
	}
	
    /**
     * Controllers are created once and reused by every request, so any state they keep is shared
     * between threads.
     */
    private final Map<Class<? extends Controller>, Controller> controllers = new HashMap<Class<? extends Controller>, Controller>();

    private final ReentrantReadWriteLock controllersLock = new ReentrantReadWriteLock();
    
	/**
	 * Dispatches the request to the controller of the currently executed object.
	 */
	public void run() throws PalioException {
		Current current = Instance.getCurrent();
		Class<?> currentObjectClass = current.getObjectExecutionContext().getObject().getGroovyClass();
		
        // Checked here so that the unchecked cast below cannot hand a non-controller class to
        // getControllerInstance.
        if (!Controller.class.isAssignableFrom(currentObjectClass)) {
        	throw new ClassCastException("Controller class must be type of " + Controller.class.getName());
        }
		
		Controller currentController = getControllerInstance((Class<? extends Controller>) currentObjectClass);
		
		currentController.dispatchRequest();
	}
	
    private Controller getControllerInstance(final Class<? extends Controller> controllerClass) {
        final ReentrantReadWriteLock.ReadLock readLock = controllersLock.readLock();
        final ReentrantReadWriteLock.WriteLock writeLock = controllersLock.writeLock();

        Controller instanceController = null;
        readLock.lock();
        try {
            instanceController = controllers.get(controllerClass);
            if (instanceController == null) {
                // The read lock has to be released first: ReentrantReadWriteLock cannot upgrade a
                // read lock to a write lock, and trying would block forever.
                readLock.unlock();
                writeLock.lock();
                try {
                    // Checked again because another thread may have created and stored the
                    // controller between the unlock and the lock.
                    instanceController = controllers.get(controllerClass);
                    if (instanceController == null) {
                        try {
                            // Needs a public no-argument constructor; on failure nothing is
                            // cached, so the next call tries again.
                            instanceController = controllerClass.getConstructor().newInstance();
                        } catch (Exception ex) {
                            throw new RuntimeException("Unable to create instance of " + controllerClass.getName() + " controller. "
                                    + "Controller must have public default constructor");
                        }
                        controllers.put(controllerClass, instanceController);
                    }
                } finally {
                    // Taking the read lock before dropping the write lock is an allowed downgrade,
                    // and it keeps the outer finally's readLock.unlock() balanced.
                    readLock.lock();
                    writeLock.unlock();
                }
            }
        } finally {
            readLock.unlock();
        }

        return instanceController;
    }
    
    private void clearInstanceControllers(final Instance instance) {
        controllersLock.writeLock().lock();
        
        try {
        	// Cleared under the write lock so no lookup sees a half-emptied map.
        	controllers.clear();
        } finally {
            controllersLock.writeLock().unlock();
        }
    }
    
    private class ControllersInstanceListener implements InstanceListener {

        @Override
        public void handleInstanceEvent(InstanceEvent event) throws PalioException {
            // Only REFRESH is handled; other event types are ignored.
            switch (event.getEventType()) {
            case REFRESH:
                clearInstanceControllers(event.getInstance());
                break;
            }
        }
        
    }
}
