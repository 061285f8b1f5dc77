package palio.util.events;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A queue of events of type E that dispatcher threads take from and hand on to the registered
 * listeners. {@link #start()} loads the queue first and then starts the dispatchers.
 */
public abstract class EventsQueueManager<E> {

    private final EventListenerManager<E> eventListenerManager = new EventListenerManager<E>();
    private final BlockingQueue<E> queue;
    private final int threads;
    private volatile boolean started;

    /** threads: the number of dispatcher threads (at least one); maxSize: the queue's capacity, null for no limit. */
    public EventsQueueManager(Long threads, Long maxSize) {
        // Null or below 1 gives one dispatcher.
        this.threads = threads == null || threads < 1 ? 1 : threads.intValue();
        this.queue = maxSize == null || maxSize < 1 ? new LinkedBlockingQueue<E>()
                : new LinkedBlockingQueue<E>(maxSize.intValue());
    }

    public EventsQueueManager(Long threads) {
        this(threads, null);
    }

    /** Fills the queue with the events waiting from before the start. */
    protected abstract void loadQueue() throws EventsQueueManagerException;

    protected EventListenerManager<E> getEventListenerManager() {
        return eventListenerManager;
    }

    /** Puts the event in the queue, waiting while the queue is full. */
    public void putEvent(E event) throws InterruptedException {
        // Events may be put before start; they wait in the queue until dispatchers run.
        queue.put(event);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Synchronized with the started check, so repeated or concurrent calls start the dispatchers
     * only once.
     */
    public synchronized void start() throws EventsQueueManagerException {
        if (started)
            return;
        // If loading throws, no dispatcher starts and started stays false, so start can be
        // retried.
        loadQueue();
        for (int i = 0; i < threads; i++) {
            // Named after the subclass, e.g. "MyQueue-0".
            Thread dispatcher = new Thread(this::dispatch, getClass().getSimpleName() + "-" + i);
            dispatcher.setDaemon(true);
            dispatcher.start();
        }
        started = true;
    }

    private void dispatch() {
        while (true) {
            E event;
            try {
                event = queue.take();
            } catch (InterruptedException ex) {
                // An interrupt ends this dispatcher for good.
                return;
            }
            try {
                eventListenerManager.invokeEventListeners(event);
            } catch (RuntimeException ex) {
                org.apache.log4j.Logger.getLogger(EventsQueueManager.class).error("Event listener failed", ex);
            }
        }
    }
}
