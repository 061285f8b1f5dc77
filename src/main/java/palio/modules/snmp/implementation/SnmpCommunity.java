/*
 * Builds the plain PDUs used by SNMP v1 and v2c requests, leaving the Target, and with it the
 * version, community, timeout and retries, to subclasses. Get and get-next PDUs carry each OID
 * with an empty value. Set PDUs carry a typed value made by buildVariableBinding from the value
 * text and a type ID. Several OIDs go into one PDU in array order, so reply values can be matched
 * to the OIDs by index.
 */
package palio.modules.snmp.implementation;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

import palio.modules.snmp.SNMPException;

/* This implement snmp v1 and v2C, it must be inherited by another implementation
 * in order to define the target of the snmp agent and its version. 
 */
public abstract class SnmpCommunity extends SnmpCommon{
 
    public SnmpCommunity(Snmp snmp, ResponseListener listener) {
        super(snmp, listener);
    }

    @Override
    protected PDU buildCommand(int type, String oid) {
        final PDU cmd = new PDU();
        
        cmd.setType(type);
        // A binding made from only an OID carries a Null value, which is what get and get-next
        // requests send.
        cmd.add(new VariableBinding(new OID(oid)));
        
        return cmd;
    }
    
    @Override
    protected PDU buildCommand(int type, String oids[]){
        final PDU cmd = new PDU();
        
        cmd.setType(type);
        
        for (int i=0; i<oids.length; i++){
            cmd.add(new VariableBinding(new OID(oids[i].toString())));
        }
        
        return cmd;
    }
    
    @Override
    protected PDU buildCommand(final int type, final String oid, final String value, final int typeId)
                throws SNMPException
    {
        final PDU cmd = new PDU();
        
        cmd.setType(type);
        cmd.add(buildVariableBinding(typeId, oid, value));
        
        return cmd;
    }
    
    @Override
    protected PDU buildCommand(int type, String[] oids, String[] values, int[] typesId) throws SNMPException {
        final PDU cmd = new PDU();
        
        cmd.setType(type);
        
        for (int i=0; i<oids.length; i++){
            // typesId and values must be at least as long as oids. A 0 type ID or an unparsable
            // value throws while the PDU is being built, so no PDU is returned.
            cmd.add(buildVariableBinding(typesId[i], oids[i].toString(), values[i].toString()));
        }
        
        return cmd;
    }
}
