package palio.modules.snmp.implementation;

import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

import palio.modules.snmp.model.SnmpCommonUser;
import palio.modules.snmp.model.SnmpCommunityUser;

/* This class implement the snmp v2c protocol. it maps the community of the user
 * information and the target address, retries, timeout and snmp version into
 * the target class used to send requests. 
 */
public class SnmpV2c extends SnmpCommunity {
    
    public SnmpV2c(Snmp snmp, ResponseListener listener){
        super(snmp, listener);
    }
    
    @Override
    protected Target buildTarget(String address, SnmpCommonUser user, Long timeout, Long retries){
        final String community = ((SnmpCommunityUser)user).getCommunity();
        final CommunityTarget target = new CommunityTarget();
        // The colon becomes a slash so "host:port" parses as a UdpAddress.
        final UdpAddress udpAddress = new UdpAddress(address.replace(':', '/'));
        
        target.setCommunity(new OctetString(community));
        target.setAddress(udpAddress);
        
        // Defaults of 3 retries and a 1000 ms timeout apply when the caller gives none, so a dead
        // agent blocks a synchronous call about 4 seconds.
        if (retries!=null) 
            target.setRetries(retries.intValue());
        else 
            target.setRetries(3);
        
        if (timeout!=null) 
            target.setTimeout(timeout.intValue());
        else 
            target.setTimeout(1000);
        
        target.setVersion(SnmpConstants.version2c);
        
        return target;
    }
}
