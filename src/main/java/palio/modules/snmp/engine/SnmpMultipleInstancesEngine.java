/*
 * Runs one shared SNMP engine for many instances. Every response goes into this engine's own queue
 * manager, whose worker threads hand it to one dispatcher listener per registered instance. Each
 * listener copies the response into that instance's queue, so every registered instance sees every
 * response.
 */
package palio.modules.snmp.engine;

import org.apache.log4j.Logger;

import palio.Instance;
import palio.modules.snmp.SNMPException;
import palio.modules.snmp.model.SnmpResponse;
import palio.modules.snmp.responseProcessing.SnmpResponsesQueueManager;

public class SnmpMultipleInstancesEngine extends SnmpCommonEngine {

    private SnmpResponsesQueueManager responsesDispatcher;
    /**
     * Used when the constructor's thread count is null or below 1; for example, 0 yields 1 thread.
     */
    private Long defaultThreadsNumber = 1L;

    public SnmpMultipleInstancesEngine(EngineType engineType, String listenerAddress,
                                       Long defaultTimeout, Long defaultRetries, Long threads) {
        super(engineType, listenerAddress, defaultTimeout, defaultRetries);
        Long threadNumber = defaultThreadsNumber;
        if(threads != null && threads >= 1L) {
            threadNumber = threads;
        }
        this.responsesDispatcher = new SnmpResponsesQueueManager(threadNumber);
    }

    public void registerInstance(Instance instance, SnmpResponsesQueueManager queue) throws SNMPException {
        try {
            // Each call adds one more listener and starts the dispatcher on the first registration
            // only. Registering the same instance twice therefore delivers each response to it
            // twice.
            this.responsesDispatcher.registerListener(new SnmpMultipleInstancesEngineDispatcherListener(instance, queue));
            if (!this.responsesDispatcher.isStarted()) {
                this.responsesDispatcher.start();
            }
        } catch (Exception e) {
            throw new SNMPException(e);
        }
    }

    protected void processResponse(SnmpResponse snmpResponse) {
        try {
            // Responses arriving before any instance is registered are dropped, since the
            // dispatcher is not started yet.
            if (this.responsesDispatcher.isStarted()) {
                this.responsesDispatcher.putEvent(snmpResponse);
            }
        } catch (InterruptedException ex) {
            getLogger().error("Error putting event to module queue: " + ex);
        }
    }

    protected Logger getLogger() {
        return palio.Logger.getLogger(null, "snmp");
    }

    public String getEngineName() {
        return "global snmp listener";
    }
}
