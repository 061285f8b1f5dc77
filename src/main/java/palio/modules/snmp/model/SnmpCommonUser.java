package palio.modules.snmp.model;

/**
 * Base user for snmp user. 
 */
public abstract class SnmpCommonUser {

    /**
     * Subclasses return the SNMP version they stand for, for example "3".
     */
    public abstract String getVersion();
    /**
     * Code that identifies the user.
     */
    public abstract String getCode();
}
