/*
 * Listener that writes each SnmpResponse it is invoked with to the event logger at info level, as
 * the response's full toString text.
 */
package palio.modules.snmp.responseProcessing;

import org.apache.log4j.Logger;

import palio.modules.snmp.model.SnmpResponse;
import palio.util.events.EventListener;

public class SnmpResponsesLoggerListener implements EventListener<SnmpResponse> {
    
    /**
     * Logger parenta.
     */
    private Logger moduleLogger;
    
    /**
     * Logger wydarzen. 
     */
    private Logger responsesLogger;
    
    /**
     * Konstruktor.
     * @param moduleLogger logger parenta.
     * @param responsesLogger logger wydarzen.
     */
    public SnmpResponsesLoggerListener(Logger moduleLogger, Logger responsesLogger) {
        this.moduleLogger = moduleLogger;
        this.responsesLogger = responsesLogger; 
    }

    public void invoke(SnmpResponse response) {
        // The text includes sender, status, request id and every response value, so its length
        // grows with the number of values; responsesLogger must be non-null here.
        responsesLogger.info("New pdu recived: " + response.toString());
    }
}
