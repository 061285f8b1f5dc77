/*
 * Keeps a set of listeners for events of type E and passes each event to them in insertion order.
 * Adding and removing lock the list so that the contains-then-add check stays atomic. Dispatch
 * iterates a copy-on-write snapshot without locking, so listeners added or removed during a
 * dispatch only take effect on the next event.
 */
package palio.util.events;

import java.util.concurrent.CopyOnWriteArrayList;

public class EventListenerManager<E> {

    private final CopyOnWriteArrayList<EventListener<E>> eventListeners =
        new CopyOnWriteArrayList<EventListener<E>>();
    
    /**
     * Adding a listener that is already registered leaves the list unchanged, since contains
     * compares with equals.
     */
    public void addEventListener(EventListener<E> eventListener) {
        if (eventListener == null)
            throw new NullPointerException("listener");
        
        synchronized (eventListeners) {
            if (!eventListeners.contains(eventListener)) {
                eventListeners.add(eventListener);
            }
        }
    }
    
    public void removeEventListener(EventListener<E> eventListener) {
        if (eventListener == null)
            throw new NullPointerException("listener");
        
        synchronized (eventListeners) {
            if (!eventListeners.isEmpty()) {
                eventListeners.remove(eventListener);
            }
        }
    }

    public void invokeEventListeners(E event) {
        if (event == null)
            throw new NullPointerException("event");
        
        if (!eventListeners.isEmpty()) {
            // An exception thrown by a listener propagates out of this loop, and the listeners
            // after it are not called for this event.
            for (EventListener<E> eventListener : eventListeners) {
                eventListener.invoke(event);
            }
        }
    }
    
    public int getEventListenersNumber() {
        return eventListeners.size(); 
    }
}
