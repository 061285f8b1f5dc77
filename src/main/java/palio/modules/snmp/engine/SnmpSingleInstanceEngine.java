/*
 * Ties an SNMP engine to a single instance. `registerInstance` stores the instance and its queue
 * manager, then restarts the engine, and every response goes straight into that queue.
 */
package palio.modules.snmp.engine;

import org.apache.log4j.Logger;

import palio.Instance;
import palio.PalioException;
import palio.modules.snmp.SNMPException;
import palio.modules.snmp.model.SnmpResponse;
import palio.modules.snmp.responseProcessing.SnmpResponsesQueueManager;

public class SnmpSingleInstanceEngine extends SnmpCommonEngine {

    private Instance instance;
    private SnmpResponsesQueueManager queueManager;

    public SnmpSingleInstanceEngine(EngineType engineType, String listenerAddress,
                                    Long defaultTimeout, Long defaultRetries) throws PalioException {
        super(engineType, listenerAddress, defaultTimeout, defaultRetries);
    }

    /**
     * `queueManager` is null until `registerInstance` succeeds; `registerInstance` sets it before
     * calling `start()`.
     */
    protected void processResponse(SnmpResponse snmpResponse) {
            try {
                this.queueManager.putEvent(snmpResponse);
            } catch (InterruptedException ex) {
                getLogger().error("Error putting event to module queue: " + ex);
            }
    }

    /**
     * Both arguments must be non-null and are stored before `start()`, because `start()` uses
     * `getEngineName()` and `getLogger()`, which read `instance`.
     */
    public void registerInstance(Instance instance, SnmpResponsesQueueManager queueManager) throws SNMPException {
        if (instance != null) {
            this.instance = instance;
        } else {
            throw new SNMPException("Trying register null as instance.");
        }
        if (queueManager != null) {
            this.queueManager = queueManager;
        } else {
            throw new SNMPException("Trying register null as queue manager.");
        }
        try {
            this.stop();
        } catch (Exception e) {

        }
        if (!this.start()) {
            throw new SNMPException("Cannot register, engine couldn't start.");
        }
    }

    /**
     * Reads `instance`, so it fails if called before `registerInstance` has stored one.
     */
    public String getEngineName() {
        return this.instance.getName() + " snmp listener";
    }

    protected Logger getLogger() {
        return palio.Logger.getLogger(this.instance, "snmp");
    }
}
