package palio.util.events;

/** Thrown when a queue of events cannot be loaded. */
public class EventsQueueManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept, so the load failure can be traced.
     */
    public EventsQueueManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
