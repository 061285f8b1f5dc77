/*
 * Forwards each response taken from the shared engine's dispatcher into the queue of the one
 * instance it was created for.
 */
package palio.modules.snmp.engine;

import palio.Instance;
import palio.Logger;
import palio.modules.snmp.model.SnmpResponse;
import palio.modules.snmp.responseProcessing.SnmpResponsesQueueManager;
import palio.util.events.EventListener;

public class SnmpMultipleInstancesEngineDispatcherListener implements EventListener<SnmpResponse> {

    Instance instance;
    SnmpResponsesQueueManager queueManager;

    SnmpMultipleInstancesEngineDispatcherListener(Instance instance, SnmpResponsesQueueManager queueManager) {
        this.instance = instance;
        this.queueManager = queueManager;
    }

    /**
     * Runs for every response the dispatcher hands out, whatever request or instance caused it.
     */
    public void invoke(SnmpResponse response) {
        try {
            this.queueManager.putEvent(response);
        } catch (InterruptedException e) {
            // The response is lost; the interrupt flag is restored so the dispatcher thread stops.
            Logger.getLogger(this.instance, "snmp").error("Error putting event to instance " + instance.getName() + " module queue: " + e);
            Thread.currentThread().interrupt();
        }
    }
}
