/*
 * Sends SNMP get, get-next, set and walk requests through a shared snmp4j Snmp session and turns
 * the replies into SnmpResponse objects. Each public request method first asks the subclass for a
 * PDU (buildCommand) and a Target (buildTarget). It then either blocks on snmp.send and converts
 * the returned event with buildValueResponse, or sends with the stored listener and returns the
 * request ID so the reply can be matched later. Set requests turn each type name into a numeric ID
 * with getTypeId. The synchronous sets fill in unknown types by first reading the OIDs from the
 * agent, while the asynchronous sets reject them. The static buildValueResponse methods also
 * convert received commands, such as traps, into the same response form.
 */
package palio.modules.snmp.implementation;

import java.io.IOException;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;

import palio.modules.snmp.SNMPException;
import palio.modules.snmp.model.SnmpCommonUser;
import palio.modules.snmp.model.SnmpResponse;
import palio.modules.snmp.model.SnmpResponseValue;

/* Base implementation of the snmp requests get, getNext, walk and set. The
 * subclasses define how the user information about the snmp agent is sent
 * in requests.
 */
public abstract class SnmpCommon implements SnmpCommonInterface {

    //this constants are used to identify variable types
    protected final static int typeIdUnknown = 0;
    /**
     * The IDs equal the SMI syntax numbers that snmp4j's Variable.getSyntax reports (INTEGER 2,
     * OCTET STRING 4 and so on), so a type read back from an agent can be passed straight to
     * buildVariableBinding; typeIdUnknown (0) matches none of them and marks a type still to be
     * found.
     */
    protected final static int typeIdInteger32 = 2;
    protected final static int typeIdOctetString = 4;
    protected final static int typeIdNull = 5;
    protected final static int typeIdOID = 6;
    protected final static int typeIdIpAddress = 64;
    protected final static int typeIdCounter32 = 65;
    protected final static int typeIdGauge32 = 66;
    protected final static int typeIdTimeTicks = 67;
    protected final static int typeIdOpaque = 68;
    protected final static int typeIdCounter64 = 70;
    
    //snmp reference & listener
    protected final Snmp snmp;
    /**
     * The listener receives the replies, or timeouts, of all asynchronous requests; synchronous
     * requests do not use it and wait on snmp.send instead.
     */
    protected final ResponseListener listener;
    
    /**
     * this method is used to create SnmpCommon objects for use in sub class.
     * 
     * @param snmp
     * @param listener
     */
    public SnmpCommon(final Snmp snmp, final ResponseListener listener)
    {
        this.snmp = snmp;
        this.listener = listener;
    }
    
    /**
     * This method build the target from snmp version.
     * 
     * @param address
     * @param user the SnmpUser class that contain the suitable information
     * for implementation of the sub class.
     * @return a org.snmp4j.Target class
     */
    protected abstract Target buildTarget(String address, SnmpCommonUser user, Long timeout, Long retries);    
    
    /**
     * This method build the snmp pdu for get request
     * 
     * @param oid the oid to discover.
     * @return a the suitable org.snmp4j.PDU class accord to snmp version
     */
    protected abstract PDU buildCommand(int type, String oid);
    
    /**
     * This method build the snmp pdu for get request
     * 
     * @param oid[] an array with the oid to discover.
     * @return a the suitable org.snmp4j.PDU class accord to snmp version
     */
    protected abstract PDU buildCommand(int type, String oids[]);
    
    /**
     * This method build the snmp pdu for set request
     * 
     * @param oid the oid to discover, value to set in snmp agent and the type
     * of this variable.
     * @return a the suitable org.snmp4j.PDU class accord to snmp version
     */
    protected abstract PDU buildCommand(final int type, final String oid, final String value, final int typeId) throws SNMPException;
            
    /**
     * This method build the snmp pdu for set request
     * 
     * @param oids[] an array with the oid to discover.
     * @param values[] an array with the values to set in the same order of oid[]
     * @param typesId[] an array with id types in the same order of values and
     * oids array
     * @return a the suitable org.snmp4j.PDU class accord to snmp version
     */
    protected abstract PDU buildCommand(final int type, final String oids[], final String values[], final int typesId[]) throws SNMPException;
    
    /* 
     * communications
     */
    
    @Override
    public SnmpResponse getSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String oid) throws IOException {        
        final PDU command = buildCommand(PDU.GET, oid);
        final Target target = buildTarget(address, user, timeout, retries);
        
        // Blocks until the agent answers or the target's timeout and retries are used up; on a
        // timeout the event carries no response PDU, and the result has status -1 with text
        // "Timeout".
        return buildValueResponse(snmp.send(command, target));
    }
    
    @Override
    public SnmpResponse getSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String oids[]) throws IOException {
        // All OIDs go into one PDU, so the agent answers them in a single response whose values
        // follow the order of oids.
        final PDU command = buildCommand(PDU.GET, oids);
        final Target target = buildTarget(address, user, timeout, retries);
        
        return buildValueResponse(snmp.send(command, target));
    }

    @Override
    public SnmpResponse getNextSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String oid) throws IOException {
        // GETNEXT returns, for each OID, the first object after it in OID order; for example,
        // asking for "1.3.6.1.2.1.1" yields an entry such as "1.3.6.1.2.1.1.1.0" rather than the
        // object itself.
        final PDU command = buildCommand(PDU.GETNEXT, oid);
        final Target target = buildTarget(address, user, timeout, retries);
        
        return buildValueResponse(snmp.send(command, target));
    }
    
    public SnmpResponse getNextSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String[] oids) throws IOException {
        final PDU command = buildCommand(PDU.GETNEXT, oids);
        final Target target = buildTarget(address, user, timeout, retries);
        
        return buildValueResponse(snmp.send(command, target));
    }
    
    /**
     * Walks by chaining GETNEXT requests, each starting from the OID the previous reply returned,
     * and collects one value per step in the order received; the target is built once and reused
     * for every step.
     */
    public SnmpResponse walkSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String oid, final Boolean restrictToSubtree) throws IOException {
        final SnmpResponse response = new SnmpResponse();
        final Target target = buildTarget(address, user, timeout, retries);
        PDU command = buildCommand(PDU.GETNEXT, oid);
        ResponseEvent responseEvent;
        // Despite its name, error means "stop": the loop ends on the first of no reply, a non-zero
        // error status, a reply OID outside the subtree when restricted, or endOfMibView.
        boolean error = false;
        
        while (!error){
            // Each command holds a single OID, so only binding 0 of the reply is read below.
            responseEvent = snmp.send(command, target);

            if(responseEvent.getResponse() != null) {
                if(responseEvent.getResponse().getErrorStatus() == 0) {
                    // The prefix test is on the OIDs, so with oid "1.3.6.1.2.1.1" an entry under
                    // "1.3.6.1.2.1.10" ends the walk; a false restrictToSubtree walks past the
                    // subtree until endOfMibView or an error.
                    if( (responseEvent.getResponse().get(0).getOid().startsWith(new OID(oid))) || !restrictToSubtree){
                        if(!responseEvent.getResponse().get(0).getVariable().equals(Null.endOfMibView)) {
                            response.addResponseValue((new SnmpResponseValue(responseEvent.getResponse().get(0).getOid().toString(), 
                                responseEvent.getResponse().get(0).getVariable().toString(), 
                                responseEvent.getResponse().get(0).getVariable().getSyntaxString(), 
                                (long)responseEvent.getResponse().get(0).getVariable().getSyntax())));
                            // The next request starts from the OID just returned, so each step
                            // moves forward; a reply for "1.3.6.1.2.1.1.1.0" makes the next
                            // GETNEXT ask for the object after it.
                            command = buildCommand(PDU.GETNEXT, responseEvent.getResponse().get(0).getOid().toString());
                        }else{                            
                            // endOfMibView means the agent has no object after the current one, a
                            // normal end; the stored status is the reply's, which is 0 here
                            // because this branch requires error status 0.
                            error = true;
                            response.setStatus((long)responseEvent.getResponse().getErrorStatus());
                            response.setStatusText(responseEvent.getResponse().getErrorStatusText());
                            response.setRequestId(responseEvent.getResponse().getRequestID().toLong());
                            response.setErrorIndex((long)responseEvent.getResponse().getErrorIndex());
                        }
                    }else{
                        // Leaving the subtree also ends the walk with status 0, keeping the values
                        // collected so far and the request ID of the last reply.
                        error = true;
                        response.setStatus((long)responseEvent.getResponse().getErrorStatus());
                        response.setStatusText(responseEvent.getResponse().getErrorStatusText());
                        response.setRequestId(responseEvent.getResponse().getRequestID().toLong());
                        response.setErrorIndex((long)responseEvent.getResponse().getErrorIndex());
                    }    
                }else{
                    // An agent error ends the walk; values gathered before it stay in the
                    // response, and errorIndex points at the binding the agent rejected.
                    error = true;
                    response.setStatus((long)responseEvent.getResponse().getErrorStatus());
                    response.setStatusText(responseEvent.getResponse().getErrorStatusText());
                    response.setRequestId(responseEvent.getResponse().getRequestID().toLong());
                    response.setErrorIndex((long)responseEvent.getResponse().getErrorIndex());
                }
            }else{        
                // No reply within the timeout and retries gives the same status -1 and "Timeout"
                // as buildErrorResponse, but values collected in earlier steps are kept.
                error = true;
                response.setStatus((long)-1);
                response.setStatusText("Timeout");
                response.setRequestId(null);
                response.setErrorIndex(null);
            }
        }

        return response;
    }
    
    public SnmpResponse setSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String oid, final String value, final String valueType) throws IOException, SNMPException {
        int typeId;
        SnmpResponse response;
            
        typeId = getTypeId(valueType);        
        
        //try to get the type of the variable from the agent
        if(typeId == typeIdUnknown){
            // A GET on the same OID returns the current value with its syntax number. For example,
            // valueType "Gauge" is not a known name, so the reply's syntax 66 becomes
            // typeIdGauge32. This GET uses the same timeout and retries, so the call can wait
            // through two full timeouts. If the reply does not report success, typeId stays 0, and
            // in SnmpCommunity subclasses building the binding then throws SNMPException.
            response = getSynchronous(address, user, timeout, retries, oid);
            if (response != null && response.success())
                typeId = response.getResponseValue(0L).getTypeId().intValue();
        }
       
        final PDU command = buildCommand(PDU.SET, oid, value, typeId);
        final Target target = buildTarget(address, user, timeout, retries);
        
        response = buildValueResponse(snmp.send(command, target));
        return response;
    }
    
    @Override
    public SnmpResponse setSynchronous(String address, SnmpCommonUser user, Long timeout, Long retries, final String oids[], final String values[], final String valuesType[]) throws SNMPException, IOException {
        // Only oids and values are compared; valuesType may be null or of another length, which
        // only triggers the type lookup below.
        if( oids.length!=values.length)
            throw new SNMPException("Wrong parameter oid[] and values[] have different lengths");
        
        int typesId[] = new int[values.length];
        SnmpResponse response;
        boolean getTypesId = false;
            
        // Names are used only when valuesType matches values in length. A null entry or unknown
        // name stops the scan at that index and switches to reading every type from the agent. For
        // example, {"Integer32","Foo","OctetString"} leaves typesId as {2,0,0} before the GET.
        if(valuesType != null && values.length == valuesType.length){
            for (int i = 0; i < valuesType.length; i++){
                typesId[i] = valuesType[i]== null? typeIdUnknown: getTypeId(valuesType[i].toString());
                
                if (typesId[i]== typeIdUnknown){
                    getTypesId = true;
                    break;
                }
            }
        }else
            getTypesId = true;
        
        //try to get the types of the variables from the agent
        if(getTypesId){ 
            // One GET covers all OIDs. On success, every entry of typesId is replaced by the
            // agent's type, including ones already given by name, with reply value i taken as the
            // type of oids[i]. Otherwise the array keeps its entries, and any 0 left in it makes
            // buildVariableBinding throw.
            response = getSynchronous(address, user, timeout, retries, oids);
            if (response != null && response.success()){
                
                for(int i=0; i < oids.length; i++){
                    typesId[i] = response.getResponseValue((long)i).getTypeId().intValue();
                }
                
            }
        }
        
        final PDU command = buildCommand(PDU.SET, oids, values, typesId);
        final Target target = buildTarget(address, user, timeout, retries);
        
        response = buildValueResponse(snmp.send(command, target));

        return response;
    }
    
    @Override
    public Long getAsynchronous(String address, SnmpCommonUser user, final String oid) throws IOException {
        // A null timeout and retries leave the choice to buildTarget: SnmpV1 keeps the
        // CommunityTarget defaults, while SnmpV2c sets 3 retries and 1000 ms.
        final PDU command = buildCommand(PDU.GET, oid);
        final Target target = buildTarget(address, user, null, null);

        // Returns once the request is handed over; the reply, or the timeout, is delivered to
        // listener with a null user handle.
        snmp.send(command, target, null, listener);

        // Read only after send, when the PDU carries the ID it went out with; the caller can match
        // this number against the response the listener receives.
        return command.getRequestID().toLong();
    }
    
    @Override
    public Long getAsynchronous(String address, SnmpCommonUser user, final String oids[]) throws IOException {
        final PDU command = buildCommand(PDU.GET, oids);
        final Target target = buildTarget(address, user, null, null);

        snmp.send(command, target, null, listener);

        return command.getRequestID().toLong();
    }

    @Override
    public Long getNextAsynchronous(String address, SnmpCommonUser user, final String oid) throws IOException {
        final PDU command = buildCommand(PDU.GETNEXT, oid);
        final Target target = buildTarget(address, user, null, null);

        snmp.send(command, target, null, listener);

        return command.getRequestID().toLong();
    }
    
    @Override
    public Long getNextAsynchronous(String address, SnmpCommonUser user, final String oids[]) throws IOException {
        final PDU command = buildCommand(PDU.GETNEXT, oids);
        final Target target = buildTarget(address, user, null, null);

        snmp.send(command, target, null, listener);

        return command.getRequestID().toLong();
    }
    
    @Override
    public Long setAsynchronous(String address, SnmpCommonUser user, final String oid, final String value, final String valueType) throws SNMPException, IOException {
        int typeId;
        PDU command;
            
        typeId = getTypeId(valueType);
        
        // No GET is made here to learn the type, so a null or unknown name fails before anything
        // is sent.
        if (typeId == typeIdUnknown){
            throw new SNMPException("Constructor for type: " + valueType + " not implemented.");
        }
       
        command = buildCommand(PDU.SET, oid, value, typeId);
        final Target target = buildTarget(address, user, null, null);
        
        snmp.send(command, target, null, listener);
        return command.getRequestID().toLong();
    }
    
    @Override
    public Long setAsynchronous(String address, SnmpCommonUser user, final String oids[], final String values[], final String valuesType[]) throws IOException, SNMPException {
        // All three arrays must be non-null and of equal length; otherwise the SNMPException below
        // is thrown, although its text mentions only the lengths.
        if ( valuesType != null && oids != null && values != null && 
            oids.length == values.length && values.length == valuesType.length)
        {
            int typesId[] = new int[values.length];

            // Every name is checked before the PDU is built, so one bad name, such as "Counter" at
            // index 1, throws and nothing is sent.
            for (int i = 0; i < valuesType.length; i++){
                typesId[i] = getTypeId(valuesType[i].toString());
                
                if (typesId[i] == typeIdUnknown)
                    throw new SNMPException("Constructor for type: " + valuesType[i] + " not implemented.");
            }
                       
            final PDU cmd = buildCommand(PDU.SET, oids, values, typesId);
            final Target target = buildTarget(address, user, null, null);

            snmp.send(cmd, target, null, listener);

            return cmd.getRequestID().toLong();
        }
        else
        {
            throw new SNMPException("Wrong parameter oid[] and values[] have different lengths");
        }
    }

    public String getTextError(Long errorStatus) {
        // Maps a numeric status, such as one stored by buildValueResponse, to snmp4j's text for
        // it; errorStatus is unboxed, so it must not be null.
        return PDU.toErrorStatusText(errorStatus.intValue());
    }    
    
    /* 
     * helper methods
     */
    
    protected int getTypeId(String valueType) {
        // Names must match exactly and are case-sensitive: "Integer32" gives 2, but "integer32" or
        // "INTEGER" give typeIdUnknown, as does null.
        int typeId;
        
        if (valueType == null)            
            typeId = typeIdUnknown;
        else if (valueType.equals("Integer32")) 
            typeId = typeIdInteger32;
        else if (valueType.equals("OctetString")) 
            typeId = typeIdOctetString;
        else if (valueType.equals("Null")) 
            typeId = typeIdNull;
        else if (valueType.equals("OID")) 
            typeId = typeIdOID;
        else if (valueType.equals("IpAddress")) 
            typeId = typeIdIpAddress;
        else if (valueType.equals("Counter32")) 
            typeId = typeIdCounter32;
        else if (valueType.equals("Gauge32")) 
            typeId = typeIdGauge32;
        else if (valueType.equals("TimeTicks")) 
            typeId = typeIdTimeTicks;
        else if (valueType.equals("Opaque")) 
            typeId = typeIdOpaque;
        else if (valueType.equals("Counter64")) 
            typeId = typeIdCounter64;
        else
            typeId = typeIdUnknown;
        
        return typeId;
    }
    
    protected boolean isEmpty (String value){
        // True only for null or the empty string; whitespace such as " " counts as non-empty.
        return (value == null || value.equals(""));
    }
    
    /**
     * Turns the value text into the snmp4j value for the type ID and pairs it with the OID.
     * Numeric types are parsed from the text, so a non-numeric value throws NumberFormatException
     * instead of SNMPException.
     */
    protected VariableBinding buildVariableBinding(final int type, final String oid, final String value) throws SNMPException{
        Opaque snmpOpaque;
        
        switch(type){
            case typeIdInteger32:
                // Integer.parseInt accepts only -2147483648..2147483647, so "3000000000" throws
                // NumberFormatException.
                return new VariableBinding(new OID(oid), new Integer32(Integer.parseInt(value)));
            case typeIdOctetString:
                return new VariableBinding(new OID(oid), new OctetString(value));
            case typeIdNull:
                return new VariableBinding(new OID(oid), new Null());
            case typeIdOID:
                return new VariableBinding(new OID(oid), new OID(value));
            case typeIdIpAddress:
                return new VariableBinding(new OID(oid), new IpAddress(value));
            case typeIdCounter32:
                // Counter32, Gauge32, TimeTicks and Counter64 all parse the text as a Java long,
                // so text above 9223372036854775807 fails to parse here.
                return new VariableBinding(new OID(oid), new Counter32(Long.parseLong(value)));
            case typeIdGauge32: 
                return new VariableBinding(new OID(oid), new Gauge32(Long.parseLong(value)));
            case typeIdTimeTicks:
                return new VariableBinding(new OID(oid), new TimeTicks(Long.parseLong(value)));
            case typeIdOpaque:
                // The text's bytes become the content of an empty Opaque by appending them as an
                // OctetString.
                snmpOpaque = new Opaque();
                snmpOpaque.append(new OctetString(value));                
                return new VariableBinding(new OID(oid), snmpOpaque);
            case typeIdCounter64:
                return new VariableBinding(new OID(oid), new Counter64(Long.parseLong(value)));
            default:
                // Reached for typeIdUnknown and any ID not listed above; for example, 0 gives
                // "Constructor for type(id: 0) not implemented.".
                throw new SNMPException("Constructor for type(id: " + type + ") not implemented.");
        }
    }
    
    /**
     * this metod build the response message of a response event
     * 
     * @return SnmpResponse
     */
    static public SnmpResponse buildValueResponse(ResponseEvent responseEvent){
        SnmpResponse response = null;        
        
        // A timeout still yields a non-null event whose response is null; the PDU overload then
        // builds the timeout response, and the peer address is still copied when present.
        if (responseEvent != null){
            response = buildValueResponse(responseEvent.getResponse());
            response.setSenderAddress((responseEvent.getPeerAddress()==null)? null: responseEvent.getPeerAddress().toString());
        }else 
            response = buildErrorResponse();
        
        return response;
    }
    
    /**
     * this metod build the response message of a received command, e.g. a trap
     * 
     * @return SnmpResponse
     */
    static public SnmpResponse buildValueResponse(CommandResponderEvent commandResponderEvent){
        SnmpResponse response = null;        
        
        if (commandResponderEvent != null){
            // The received PDU, such as a trap, goes through the same conversion, so its type
            // field shows which kind of PDU arrived.
            response = buildValueResponse(commandResponderEvent.getPDU());
            response.setSenderAddress((commandResponderEvent.getPeerAddress()==null)? null: commandResponderEvent.getPeerAddress().toString());
        }else 
            response = buildErrorResponse();
        
        return response;
    }
    
    /**
     * this metod build the response message from a pdu
     * 
     * @return SnmpResponse
     */
    static private SnmpResponse buildValueResponse(PDU pduResponse){
        SnmpResponse response = null;    
        
        if (pduResponse != null){
            response = new SnmpResponse();
            
            //get information about the snmp message
            response.setStatus((long)pduResponse.getErrorStatus());
            response.setStatusText(pduResponse.getErrorStatusText());
            response.setType(PDU.getTypeString(pduResponse.getType()));
            response.setRequestId(pduResponse.getRequestID().toLong());
            response.setErrorIndex((long)pduResponse.getErrorIndex());
                      
            //get response values and add them to the response
            for (int i = 0; i < pduResponse.getVariableBindings().size(); i++){
                response.addResponseValue((new SnmpResponseValue(pduResponse.get(i).getOid().toString(), 
                pduResponse.get(i).getVariable().toString(),
                pduResponse.get(i).getVariable().getSyntaxString(), 
                (long)pduResponse.get(i).getVariable().getSyntax())));            
            }
        }else 
            response = buildErrorResponse();
        
        return response;
    }
    
    /**
     * This method build error message if the response message is null. typical 
     * this occurs is timeout it happen.
     * 
     * @return SnmpResponse
     */
    static private SnmpResponse buildErrorResponse(){
        // Status -1 lies outside the SNMP error codes, which start at 0, so callers can tell this
        // case apart; the request ID and error index are null because no PDU exists. It is also
        // returned when the event itself is null.
        SnmpResponse response = new SnmpResponse();
        
        response.setStatus((long)-1);
        response.setStatusText("Timeout");
        response.setRequestId(null);
        response.setErrorIndex(null);
        
        return response;
    }
}
