/*
 * Queue of responses received from agents, built on EventsQueueManager; it adds registering
 * listeners on the inherited listener manager and asking whether any are registered. loadQueue
 * does nothing here.
 */
package palio.modules.snmp.responseProcessing;

import palio.modules.snmp.model.SnmpResponse;
import palio.util.events.EventListener;
import palio.util.events.EventsQueueManager;
import palio.util.events.EventsQueueManagerException;

/**
 * Klasa reprezentuje kolejke pakietow odebranych od agentow,
 * ktore oczekuja na przetworzenie.
 * @see SnmpResponse
 * @see EventsQueueManager
 */
public class SnmpResponsesQueueManager extends EventsQueueManager<SnmpResponse> {
    
    public SnmpResponsesQueueManager(Long queueSize, Long maxSize) {
        super(queueSize, maxSize);
    }
    
    public SnmpResponsesQueueManager(Long queueSize) {
        super(queueSize);
    }

    @Override
    protected void loadQueue() throws EventsQueueManagerException {
    }
    
    /**
     * Every registration goes to the single manager returned by the base class.
     */
    public void registerListener(EventListener<SnmpResponse> listener) {
        getEventListenerManager().addEventListener(listener);
    }
    
    public boolean hasListeners() {
        // True once at least one listener is registered; zero gives false.
        return getEventListenerManager().getEventListenersNumber() == 0 ? false : true;
    }
}
