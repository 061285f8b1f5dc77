/*
 * Exception for the SNMP module, built either from a message or by wrapping another exception.
 */
package palio.modules.snmp;

import palio.PalioException;

public class SNMPException extends PalioException {

	private static final long serialVersionUID = 3732514717101542501L;

	public SNMPException(String message) {
		super(message);
	}
	
	public SNMPException(Exception e) {
		super(e);
	}

}
