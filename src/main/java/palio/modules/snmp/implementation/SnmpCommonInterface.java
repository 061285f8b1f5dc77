/*
 * Declares the requests a client can make to an SNMP agent: get, get-next and set, each for one
 * OID or several in one request, plus a walk. Synchronous methods take a timeout and a retry count
 * and return the agent's reply as an SnmpResponse. Asynchronous methods take neither and return
 * only the request ID, leaving the reply to be delivered elsewhere.
 */
package palio.modules.snmp.implementation;

import java.io.IOException;

import palio.modules.snmp.SNMPException;
import palio.modules.snmp.model.SnmpCommonUser;
import palio.modules.snmp.model.SnmpResponse;

/**
 * This interface defines how snmp requests (get, getNext, walk and set) are sent,
 * synchronously and asynchronously.
 */
public interface SnmpCommonInterface {
    public SnmpResponse getSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String oid) throws SNMPException, IOException;
    
    public SnmpResponse getSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String oid[]) throws SNMPException, IOException;

    public SnmpResponse getNextSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String oid) throws SNMPException, IOException;
    
    public SnmpResponse getNextSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String oid[]) throws SNMPException, IOException;
    
    /**
     * Values are given as text with a type name such as "Integer32"; in SnmpCommon, an unknown
     * name makes this call ask the agent for the type first.
     */
    public SnmpResponse setSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String oid, final String value, final String valueType) throws SNMPException, IOException;
    
    public SnmpResponse setSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String[] oids, final String[] values, final String valuesType[]) throws SNMPException, IOException;
    
    /**
     * With restrictToSubtree true, the walk stops at the first returned OID that does not start
     * with oid.
     */
    public SnmpResponse walkSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String oid, final Boolean restrictToSubtree) throws SNMPException, IOException;
    
    public Long getAsynchronous(String address, SnmpCommonUser user, final String oid) throws SNMPException, IOException;
    
    public Long getAsynchronous(String address, SnmpCommonUser user, final String oid[]) throws SNMPException, IOException;
    
    public Long getNextAsynchronous(String address, SnmpCommonUser user, final String oid) throws SNMPException, IOException;
    
    public Long getNextAsynchronous(String address, SnmpCommonUser user, final String oid[]) throws SNMPException, IOException;
    
    /**
     * Unlike the synchronous set, SnmpCommon rejects an unknown type name here instead of looking
     * it up.
     */
    public Long setAsynchronous(String address, SnmpCommonUser user, final String oid, final String value, final String valueType) throws SNMPException, IOException;
    
    public Long setAsynchronous(String address, SnmpCommonUser user, final String[] oids, final String[] values, final String valuesType[]) throws SNMPException, IOException;
}
