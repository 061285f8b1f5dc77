package palio.modules.snmp.model;

import java.util.LinkedList;
import java.util.List;

public class SnmpResponse {
    
	/**
	 * Adres agenta - nadawcy z ktorym prowadzona jest komunikacja.
	 */
	protected String senderAddress;
	
	/**
	 * Status odpowiedzi agenta.
	 */
	protected Long status;
	
	/**
	 * Status odpowiedzi agenta w postaci tekstowej.
	 */
	protected String statusText;
	
	/**
	 * Typ odpowiedzi agenta.
	 */
	protected String type;
	
	/**
	 * Indeks bledu w odpowiedzi agenta.
	 */
	protected Long errorIndex;
	
	/**
	 * Numer odpowiedzi od agenta.
	 */
	protected Long requestId;
	
	/**
	 * Wartosci pol pakietu.
	 */
	protected List<SnmpResponseValue> responseValues;
	
    /**
     * Konstuktor.
     */
    public SnmpResponse() {
    	// Starts empty, so toString and toArray still work when no value has been added.
    	responseValues = new LinkedList<SnmpResponseValue>();
    }
	
	/**
	 * Metoda zwraca informacje o pakiecie odpowiedzi jako ciag znakow.
	 * @return informacje o pakiecie odpowiedzi jako ciag znakow.
	 */
	public String toString() {
		boolean first = true;
		String response = "";
		response += "senderAddress: " + senderAddress + "; " + 
					"statusText: " + statusText + "; " +
					"status: " + status + "; " +
					"type: " + type + "; " +
					"error index: " + errorIndex + "; " +
					"requestId: " + requestId;
		response += "; values: (";
		// The flag puts a separator only between values, so an empty list gives "values: ()".
		for (SnmpResponseValue rVal : getResponseValues()) {
			if (first == false) {
				response += ", ";
			} else {
				first = false;
			}
			response += rVal.toString();
		}
		response += ")";
		return response;
	}
	
	/**
	 * Metoda zamienia informacje o odpowiedzi na dwuwymiarowa tablice obiektow.
	 * @return dwuwymiarowa tablica obiektow
	 */
	public Object[][] toArray() {
		// Row 0 holds the header: status, status text and request id. Each value gets a row after
		// it, so two values give a 3 x 3 array.
		Object[][] array = new Object[responseValues.size() + 1][3];
		array[0][0] = status == null ? null : status.toString();
		array[0][1] = statusText;
		array[0][2] = requestId == null ? null : requestId.toString();
		int i = 0;
		for (SnmpResponseValue rVal : responseValues) {
			// The counter is raised before each write, so the values start at row 1 and the header
			// in row 0 stays intact.
			i++;
			array[i][0] = rVal.getOid();
			array[i][1] = rVal.getType();
			array[i][2] = rVal.getValue();
		}
		return array;
	}
	
	public String getSenderAddress() {
		return senderAddress;
	}
	
	public Long getStatus() {
		return status;
	}
	
	public String getStatusText() {
		return statusText;
	}
	
	public String getType() {
		return type;
	}
	
	public Long getErrorIndex() {
		return errorIndex;
	}
	
	public Long getRequestId() {
		return requestId;
	}
	
	/**
	 * Metoda zwraca tablice wartosci opowiedzi agenta.
	 * @return tablica wartosci odpowiedzi agenta
	 */
	public List<SnmpResponseValue> getResponseValues() {
		// The live list is returned, so changes made by callers also change this response.
		return responseValues;
	}
	
	/**
	 * Metoda zwraca wartosc odpowiedzi agenta znajdujaca sie na podanym indeksie.
	 * @param index indeks wartosci
	 * @return wartosc odpowiedzi agenta znajdujaca sie na podanym indeksie
	 */
	public SnmpResponseValue getResponseValue(Long index) {
		// The Long is cut to an int, and an index out of range throws from the list.
		return responseValues.get(index.intValue());
	}
	
	public void setSenderAddress(String senderAddress) {
		this.senderAddress = senderAddress;
		if (this.senderAddress != null) {
			// Every '/' becomes ':', so "host/161" is stored as "host:161".
			this.senderAddress = this.senderAddress.replace('/', ':');
		}
	}
	
	public void setStatus(Long status) {
		this.status = status;
	}
	
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setErrorIndex(Long errorIndex) {
		this.errorIndex = errorIndex;
	}
	
	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}
	
	public void addResponseValue(SnmpResponseValue rValue) {
		responseValues.add(rValue);
	}
	
	public void addResponseValues(List<SnmpResponseValue> rValues) {
		for (SnmpResponseValue rValue : rValues) {
			addResponseValue(rValue);
		}
	}
	
	public void clearResponseValues() {
		responseValues.clear();
	}
	
	/**
	 * Metoda sprawdza czy odpowiedz od agenta byla OK.
	 * @return true gdy odpowiedz byla OK.
	 */
	public Boolean success() {
		// Zero counts as success. A status that was never set causes a NullPointerException here.
		return status.equals(0L);
	}
    
}
