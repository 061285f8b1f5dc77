/*
 * Builds the community-based Target for SNMP version 1 requests, while SnmpCommunity supplies the
 * PDUs and SnmpCommon does the sending. The address text, community, timeout and retries are
 * copied into a CommunityTarget marked as version 1.
 */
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

public class SnmpV1 extends SnmpCommunity{   
    public SnmpV1(Snmp snmp, ResponseListener listener){
        super(snmp, listener);
    }
    
    @Override
    protected Target buildTarget(String address, SnmpCommonUser user, Long timeout, Long retries){
        // user must be a SnmpCommunityUser, otherwise the cast throws ClassCastException.
        final String community = ((SnmpCommunityUser)user).getCommunity();
        final CommunityTarget target = new CommunityTarget();
        // The address is given as host:port and turned into snmp4j's host/port form, so
        // "agent:161" becomes "agent/161"; every colon is replaced, including those in IPv6 text.
        final UdpAddress udpAddress = new UdpAddress(address.replace(':', '/'));
        
        target.setCommunity(new OctetString(community));
        target.setAddress(udpAddress);

        // A null retries or timeout keeps the CommunityTarget default rather than a value chosen
        // here.
        if (retries!=null) target.setRetries(retries.intValue());
        if (timeout!=null) target.setTimeout(timeout.intValue());
        
        target.setVersion(SnmpConstants.version1);
        
        return target;
    }
}
