/*
 * Adapts the shared SNMP command flow of SnmpCommon to SNMPv3 and keeps the v3 users in the USM of
 * the Snmp session given at construction. buildTarget turns an address and an SnmpV3User into a
 * UserTarget whose security level follows which algorithm names are set. The buildCommand
 * overloads wrap OIDs, and for writes their values, into ScopedPDUs. registerUser maps the user's
 * algorithm names to snmp4j protocol OIDs through getTypeAuth and getTypePriv before storing the
 * user, and getUser maps the stored OIDs back to the same names through authOidToString and
 * privOidToString. buildTarget names the user only by security name, so its credentials come from
 * what registerUser stored under that name.
 */
package palio.modules.snmp.implementation;

import java.util.Objects;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

import palio.modules.snmp.SNMPException;
import palio.modules.snmp.model.SnmpCommonUser;
import palio.modules.snmp.model.SnmpV3User;

public class SnmpV3 extends SnmpCommon {
    /**
     * Numeric codes returned by getTypeAuth and getTypePriv; 0 covers null and any name matching
     * none of the strings below, and registerUser rejects a non-empty name that maps to 0 with an
     * SNMPException.
     */
    protected static final int typeAuthUnknown = 0;
    protected static final int typeAuthMD5 = 1;
    protected static final int typeAuthSHA = 2;

    protected static final int typePrivUnknown = 0;
    protected static final int typePrivDES = 1;
    protected static final int typePriv3DES = 2;
    protected static final int typePrivAES128 = 3;
    protected static final int typePrivAES192 = 4;
    protected static final int typePrivAES256 = 5;

    /**
     * Names accepted by getTypeAuth and getTypePriv, compared case-sensitively, and produced again
     * by authOidToString and privOidToString, so a registered user reads back with the same
     * spelling; the empty strings are what getUser reports for an absent or unmapped protocol.
     */
    protected static final String typeAuthUnknownString = "";
    protected static final String typeAuthMD5String = "MD5";
    protected static final String typeAuthSHAString = "SHA";

    protected static final String typePrivUnknownString = "";
    protected static final String typePrivDESString = "DES";
    protected static final String typePriv3DESString = "3DES";
    protected static final String typePrivAES128String = "AES128";
    protected static final String typePrivAES192String = "AES192";
    protected static final String typePrivAES256String = "AES256";

	/**
	 * The USM of this engine's own MPv3 (the engine builds it with a USM of its own), so users
	 * registered here are visible to this engine only.
	 */
	private final USM usm;
		
	/**
	 * Takes the USM from the given session once, so every user registered, read or removed through
	 * this object lives in that session's security model.
	 */
	public SnmpV3(Snmp snmp, ResponseListener responseListener) {
		super(snmp, responseListener);
		usm = snmp.getUSM();
	}

	/**
	 * No auth algorithm gives NOAUTH_NOPRIV even when a privacy algorithm is set, auth without
	 * privacy gives AUTH_NOPRIV, and both give AUTH_PRIV, the same rule registerUser follows when
	 * storing protocols. A user that is not an SnmpV3User fails the cast with ClassCastException,
	 * and a null timeout or retry count keeps the UserTarget default.
	 */
	@Override
	protected Target buildTarget(String addr, SnmpCommonUser user, Long timeout, Long retryCount) {
        String name = ((SnmpV3User) user).getUserName();
        String authAlg = ((SnmpV3User) user).getAuthAlgorithm();
        String privAlg = ((SnmpV3User) user).getPrivAlgorithm();
        
        UserTarget target = new UserTarget();
        // UdpAddress parses "host/port", so "host:161" becomes "host/161"; every colon in the text
        // is replaced.
        target.setAddress(new UdpAddress(addr.replace(':', '/')));
        if (retryCount != null) target.setRetries(retryCount.intValue());
        // intValue keeps only the low 32 bits, so a timeout above Integer.MAX_VALUE wraps around.
        if (timeout != null) target.setTimeout(timeout.intValue());
        target.setVersion(SnmpConstants.version3);
        if (isEmpty(authAlg))
        	target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
        else if (isEmpty(privAlg)) 
        	target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
        else
        	target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
        target.setSecurityName(new OctetString(name));
        
        return target;
	}
	
	/**
	 * SNMPv3 messages carry a ScopedPDU; this overload makes a request with a single OID bound to
	 * no value, the form used for reads.
	 */
	@Override
	protected PDU buildCommand(int commandType, String oidStr) {
        PDU command = new ScopedPDU();
        command.setType(commandType);
        command.add(new VariableBinding(new OID(oidStr)));
        
        return command;
	}
	
	/**
	 * Adds one binding per OID in array order; an empty array yields a PDU with no bindings.
	 */
	@Override
	protected PDU buildCommand(int commandType, String[] oids) {
        PDU command = new ScopedPDU();
        command.setType(commandType);
        
        int len = oids.length;
        for (int i = 0; i < len; i++) {
        	command.add(new VariableBinding(new OID(oids[i].toString())));
        }
        
        return command;
	}

	@Override
	protected PDU buildCommand(int commandType, String oidStr, String value, int type) throws SNMPException {
        PDU command = new ScopedPDU();
        command.setType(commandType);
        
        command.add(buildVariableBinding(type, oidStr, value));
 
        return command;
	}

	/**
	 * Values and types are read at the same index as each OID, so both arrays must be at least as
	 * long as oids or an ArrayIndexOutOfBoundsException follows; each binding comes from
	 * buildVariableBinding, which may throw SNMPException.
	 */
	@Override
	protected PDU buildCommand(int commandType, String[] oids, String[] values, int[] types) throws SNMPException {
        PDU command = new ScopedPDU();
        command.setType(commandType);
        
        int len = oids.length;
        for (int i = 0; i < len; i++) {
        	command.add(buildVariableBinding(types[i], oids[i].toString(), values[i].toString()));
        }
 
        return command;
	}
	
	/**
	 * All names are converted before the USM is touched, so an unrecognized auth or privacy name
	 * throws SNMPException and leaves any existing user of that name in place. Every protocol that
	 * is set gets its password wrapped as its passphrase.
	 */
	public void registerUser(Long instanceId, SnmpV3User user) throws SNMPException{
		String userName = user.getUserName();
		String authProtName = user.getAuthAlgorithm();
		String authProtPass = user.getAuthPassword();
		String privProtName = user.getPrivAlgorithm();
		String privProtPass = user.getPrivPassword();
		
		OID authProtocol = null;
		OctetString authProtPassphrase = null;
		OID privProtocol = null;
		OctetString privProtPassphrase = null;
		
		int authProt = getTypeAuth(authProtName);
		int privProt = getTypePriv(privProtName);
		
		// An empty auth name drops the privacy settings too, since SNMPv3 has no privacy without
		// authentication; buildTarget then asks for NOAUTH_NOPRIV.
		if (isEmpty(authProtName)) {
			authProtocol = null; authProtPassphrase = null;
			privProtocol = null; privProtPassphrase = null;
		} else {
			switch(authProt) {
				case SnmpV3.typeAuthMD5:
					authProtocol = AuthMD5.ID;
					authProtPassphrase = new OctetString(authProtPass);
					break;
				case SnmpV3.typeAuthSHA:
					authProtocol = AuthSHA.ID;
					authProtPassphrase = new OctetString(authProtPass);
					break;
				default:
					throw new SNMPException("Authentication protocol algorithm: " + authProtName + " not recognized.");
			}
			// An empty privacy name with a valid auth name stores an auth-only user, matching
			// AUTH_NOPRIV in buildTarget.
			if (isEmpty(privProtName)) {
				privProtocol = null; privProtPassphrase = null;
			} else {
				switch(privProt) {
					case SnmpV3.typePrivDES:
						privProtocol = PrivDES.ID;
						privProtPassphrase = new OctetString(privProtPass);
						break;
					case SnmpV3.typePriv3DES:
						privProtocol = Priv3DES.ID;
						privProtPassphrase = new OctetString(privProtPass);
						break;
					case SnmpV3.typePrivAES128:
						privProtocol = PrivAES128.ID;
						privProtPassphrase = new OctetString(privProtPass);
						break;
					case SnmpV3.typePrivAES192:
						privProtocol = PrivAES192.ID;
						privProtPassphrase = new OctetString(privProtPass);
						break;
					case SnmpV3.typePrivAES256:
						privProtocol = PrivAES256.ID;
						privProtPassphrase = new OctetString(privProtPass);
						break;
					default:
						throw new SNMPException("Privacy protocol algorithm: " + privProtName + " not recognized.");
				}
			}
		}
		
		// The user is added with its name as the security name, in place of every entry of that
		// name (also the copies localized for an agent's engine ID).
		usm.removeAllUsers(new OctetString(userName));
		usm.addUser(new OctetString(userName), new UsmUser(new OctetString(userName),
				authProtocol, authProtPassphrase,
				privProtocol, privProtPassphrase));
	}
	
	public void unregisterUser(Long instanceId, String userName){
		// Removes every entry of that name, also the copies localized for an agent's engine ID.
		usm.removeAllUsers(new OctetString(userName));
	}
	
	public SnmpV3User getUser(Long instanceId, String userName) {
		// Looks up the entry stored under an empty engine ID, the one written by the two-argument
		// addUser in registerUser.
		UsmUserEntry usmUserEntry = usm.getUser(new OctetString(), new OctetString(userName));
		if (usmUserEntry == null) return null;
		UsmUser usmUser = usmUserEntry.getUsmUser();
		if (usmUser == null) return null;
		// Protocols map back to the names registerUser accepts, and passphrases become strings, or
		// null when absent; a user stored with "SHA" and no privacy reads back as "SHA", its
		// password, "" and null.
		return new SnmpV3User(userName,
							authOidToString(usmUser.getAuthenticationProtocol()),
							Objects.toString(usmUser.getAuthenticationPassphrase(), null),
							privOidToString(usmUser.getPrivacyProtocol()),
							Objects.toString(usmUser.getPrivacyPassphrase(), null));
	}
	
	/**
	 * Exact, case-sensitive match: null, "" or lower-case "md5" all give typeAuthUnknown.
	 */
	protected int getTypeAuth(String name) {
    	if (name == null) return typeAuthUnknown;
    	else if (name.equals(typeAuthMD5String)) return typeAuthMD5;
    	else if (name.equals(typeAuthSHAString)) return typeAuthSHA;
    	return typeAuthUnknown;
	}
	
	/**
	 * Same rule as getTypeAuth; "aes128" or any unlisted name gives typePrivUnknown.
	 */
	protected int getTypePriv(String name) {
    	if (name == null) return typePrivUnknown;
    	else if (name.equals(typePrivDESString)) return typePrivDES;
    	else if (name.equals(typePriv3DESString)) return typePriv3DES;
    	else if (name.equals(typePrivAES128String)) return typePrivAES128;
    	else if (name.equals(typePrivAES192String)) return typePrivAES192;
    	else if (name.equals(typePrivAES256String)) return typePrivAES256;
    	return typePrivUnknown;
	}
	
	/**
	 * Reverse of getTypeAuth, used by getUser; null or an OID other than MD5 and SHA gives the
	 * empty string, so an unmapped protocol reads back like no authentication.
	 */
	protected String authOidToString(OID id) {
		if (id == null) return typeAuthUnknownString;
		if (id.equals(AuthMD5.ID)) return typeAuthMD5String;
		if (id.equals(AuthSHA.ID)) return typeAuthSHAString;
		return typeAuthUnknownString;
	}
	
	protected String privOidToString(OID id) {
		if (id == null) return typePrivUnknownString;
		if (id.equals(PrivDES.ID)) return typePrivDESString;
		if (id.equals(Priv3DES.ID)) return typePriv3DESString;
		if (id.equals(PrivAES128.ID)) return typePrivAES128String;
		if (id.equals(PrivAES192.ID)) return typePrivAES192String;
		if (id.equals(PrivAES256.ID)) return typePrivAES256String;
		return typePrivUnknownString;
	}
}
