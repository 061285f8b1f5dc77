package palio.modules.snmp.responseProcessing;

import org.apache.log4j.Logger;

import palio.PalioException;
import palio.modules.snmp.dao.SnmpResponseDAO;
import palio.modules.snmp.model.SnmpResponse;
import palio.util.events.EventListener;

/**
 * Listener zapisujacy pakiet do bazy danych.
 * @see SnmpResponse
 * @see EventListener 
 */
public class SnmpResponsesDatabaseListener implements EventListener<SnmpResponse> {
    
    /**
     * Logger parenta.
     */
    private Logger moduleLogger;
    
    /**
     * DAO do bazy danych.
     */
    private SnmpResponseDAO responsesDao;
    
    /**
     * Konstruktor.
     * @param moduleLogger logger parenta
     * @param responsesDao DAO do bazy danych
     */
    public SnmpResponsesDatabaseListener(Logger moduleLogger, SnmpResponseDAO responsesDao) {
        this.moduleLogger = moduleLogger;
        this.responsesDao = responsesDao;
    }
    
    
    /**
     * Save errors are only logged, so one failed packet does not stop the other listeners.
     */
    public void invoke(SnmpResponse response) {
        try {
            responsesDao.saveResponse(response);
        } catch (PalioException e) {
            if (moduleLogger != null) {
                // When no logger was given, the failure is not recorded anywhere.
                moduleLogger.error(e);
            }
        }
    }
}
