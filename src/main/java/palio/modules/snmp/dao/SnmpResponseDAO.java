/*
 * Stores received SNMP responses and reads them back through a PalioConnectable, using two tables:
 * a header row in SNMP_RECEIVED and an ordered list of value rows in SNMP_RECEIVED_VALUES.
 * saveResponse takes a new id from a sequence, writes the header under that id, then writes one
 * value row per entry with that id as RESPONSE_ID and a running POSITION, all inside one
 * transaction. Each read method maps the header row with rowToResponse, then runs a second query
 * for that id's values sorted by POSITION and attaches each row through rowToResponseValue. The
 * two mappers index row arrays by the column order of the SELECT strings, so a change to either
 * side must be matched on the other.
 */
package palio.modules.snmp.dao;

import java.util.Date;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import palio.PalioException;
import palio.connectors.PalioConnectable;
import palio.modules.snmp.model.SnmpResponse;
import palio.modules.snmp.model.SnmpResponseValue;

public class SnmpResponseDAO {
	
	private final PalioConnectable connector;
	/**
	 * Stays null until setModuleLogger is called; saveResponse logs a failure only when it is set.
	 */
	private Logger moduleLogger = null;
	
	public SnmpResponseDAO(PalioConnectable connector) {
		this.connector = connector;
	}	
	
	public void setModuleLogger(Logger logger) {
		this.moduleLogger = logger;
	}

	/**
	 * Maps a row from either header SELECT, reading REQUEST_ID through ERROR_INDEX from indexes 2
	 * to 7; ID at 0 and CREATION_DATE at 1 are not copied, and a null row gives null.
	 */
	private SnmpResponse rowToResponse(Object[] row) {
		if (row == null) {
			return null;
		}
		SnmpResponse result = new SnmpResponse();
		result.setRequestId((Long)row[2]);
		result.setSenderAddress((String)(row[3]));
		result.setStatus((Long)(row[4]));
		result.setStatusText((String)(row[5]));
		result.setType((String)(row[6]));
		result.setErrorIndex((Long)(row[7]));
		return result;
	}
	
	/**
	 * Maps a row of select_response_value_by_responseId: POSITION (0) and RESPONSE_ID (1) are
	 * skipped, and VALUE_OID, VALUE, TYPE and TYPE_ID come from indexes 2 to 5.
	 */
	private SnmpResponseValue rowToResponseValue(Object[] row) {
		if (row == null) {
			return null;
		}
		SnmpResponseValue result = new SnmpResponseValue();
		result.setOid((String)(row[2]));
		result.setValue((String)(row[3]));
		result.setType((String)(row[4]));
		result.setTypeId((Long)(row[5]));
		return result;
	}
	
	private final static String sequence_snmp_received = "SNMP_RECEIVED_S";
	
	private final static String insert_response = "INSERT INTO SNMP_RECEIVED (ID,CREATION_DATE,REQUEST_ID,SENDER_ADDRESS,STATUS,STATUS_TEXT,TYPE,ERROR_INDEX) VALUES (?,?,?,?,?,?,?,?)";
	private final static String insert_response_value = "INSERT INTO SNMP_RECEIVED_VALUES (RESPONSE_ID,VALUE_OID,VALUE,TYPE,TYPE_ID, POSITION) VALUES (?,?,?,?,?,?)";
	
	/**
	 * Returns true once the commit succeeds, and returns false after logging and rolling back when
	 * a PalioException is thrown; only that exception type is caught. transactionStop runs in the
	 * finally block on every path.
	 */
	public boolean saveResponse(SnmpResponse response) throws PalioException {		
		try {
			connector.transactionStart();					

			// Post-incremented per value, so three values are stored with POSITION 0, 1 and 2 in
			// list order; the reads sort on this column to restore that order.
			Long position = 0L;
			// The same id becomes SNMP_RECEIVED.ID and the RESPONSE_ID of every value row, which
			// is how the reads link a header to its values.
			Long id = connector.getSequence(sequence_snmp_received);
			
			connector.write(insert_response, new Object[] {
				id,
				new Date(),
				response.getRequestId(), 
				response.getSenderAddress(), 
				response.getStatus(),
				response.getStatusText(),
				response.getType(),
				response.getErrorIndex()
			});			
			
			// write values
			for(SnmpResponseValue entry : response.getResponseValues()) {
				connector.write(insert_response_value, new Object[] {
					id,
					entry.getOid(),
					entry.getValue(),
					entry.getType(),
					entry.getTypeId(),
					position++
				});	
			}			
			// Committed only after every value row is written, so the header and its values are
			// kept or rolled back together.
			connector.commit();
			return true;
		}
		catch (PalioException e) {
			if (moduleLogger != null) {
				moduleLogger.error(e);
			}
			connector.rollback();
			return false;			
		}
		finally {
			connector.transactionStop();
		}		
	}
	
	private final static String select_response_by_id = "SELECT ID, CREATION_DATE, REQUEST_ID,SENDER_ADDRESS,STATUS,STATUS_TEXT,TYPE,ERROR_INDEX FROM SNMP_RECEIVED WHERE ID = ?";
	private final static String select_response_value_by_responseId = "SELECT POSITION,RESPONSE_ID,VALUE_OID,VALUE,TYPE,TYPE_ID FROM SNMP_RECEIVED_VALUES WHERE RESPONSE_ID = ? ORDER BY POSITION ASC";
	
	/**
	 * Reads one header row by ID, then attaches that id's value rows in POSITION order.
	 */
	public SnmpResponse getById(Long id) throws PalioException {
		SnmpResponse result = null;
		result = rowToResponse(connector.readLine(select_response_by_id, new Object[] {id}));
		for(Object[] row : (LinkedList<Object[]>) connector.read(select_response_value_by_responseId, new Object[] {id})) {
			result.addResponseValue(rowToResponseValue(row));
		}
		return result;
	}
	
	private final static String select_response_by_requestId = "SELECT ID,CREATION_DATE,REQUEST_ID,SENDER_ADDRESS,STATUS,STATUS_TEXT,TYPE,ERROR_INDEX FROM SNMP_RECEIVED WHERE REQUEST_ID = ? ORDER BY CREATION_DATE DESC";
		
	/**
	 * Returns every response for the request, newest CREATION_DATE first, and runs one extra
	 * values query per response keyed by its ID in row[0].
	 */
	public LinkedList<SnmpResponse> getByRequestId(Long requestId) throws PalioException {
		LinkedList<SnmpResponse> result = new LinkedList<SnmpResponse>();
		
		for(Object[] row : (LinkedList<Object[]>) connector.read(select_response_by_requestId, new Object[] {requestId})) {
			SnmpResponse r = rowToResponse(row);
			for(Object[] row2 : (LinkedList<Object[]>) connector.read(select_response_value_by_responseId, new Object[] {(Long)row[0]})) {
				r.addResponseValue(rowToResponseValue(row2));
			}
			result.add(r);
		}
		
		return result;
	}
	
	public SnmpResponse getLastByRequestId(Long requestId) throws PalioException {
		SnmpResponse result = null;		
			
		// Reads a single row from the query ordered newest first, so it picks the latest response
		// for the request.
		Object[] row = connector.readLine(select_response_by_requestId, new Object[] {requestId});			
		result = rowToResponse(row);		
		// no response received yet for this request
		if (row == null) {
			return null;
		}
		for(Object[] row2 : (LinkedList<Object[]>) connector.read(select_response_value_by_responseId, new Object[] {(Long)row[0]})) {			
			result.addResponseValue(rowToResponseValue(row2));
		}					
		
		return result;
	}
	
	private final static String clear_responses = "DELETE FROM SNMP_RECEIVED";
	private final static String clear_response_values = "DELETE FROM SNMP_RECEIVED_VALUES";

	/**
	 * Deletes every value row, then every response row, as two separate writes with no
	 * transaction. The method is synchronized, which only serializes clearDatabase calls made on
	 * the same DAO instance.
	 */
	public synchronized boolean clearDatabase() throws PalioException {
		connector.write(clear_response_values);
		connector.write(clear_responses);
		return true;
	}
}
