package palio.util.events;

/** Receives the events of type E that an EventListenerManager dispatches. */
public interface EventListener<E> {
    /**
     * Runs on a dispatcher thread, possibly on several at once.
     */
    void invoke(E event);
}
