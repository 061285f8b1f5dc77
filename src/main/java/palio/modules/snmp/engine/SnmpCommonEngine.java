/*
 * Wraps one SNMP4J `Snmp` session over UDP and offers synchronous and asynchronous get, get-next
 * and set requests, a synchronous walk, and SNMP v3 user management, for versions 1, 2c and 3.
 * `start()` installs an SNMP4J log factory if none exists yet and closes any earlier session
 * through `stop()`. It then binds a UDP transport and builds a dispatcher with all three message
 * models, and creates `implV1`, `implV2c` and `implV3`, which share that session and one response
 * listener. Each request method checks that the state is at least LIMITED_LISTENING, resolves the
 * version string, timeout, retries, implementation and user, and then delegates. Incoming PDUs and
 * asynchronous responses become `SnmpResponse` objects and go to the subclass's `processResponse`.
 */
package palio.modules.snmp.engine;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.log.Log4jLogAdapter;
import org.snmp4j.log.Log4jLogFactory;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import palio.Instance;
import palio.modules.snmp.SNMPException;
import palio.modules.snmp.implementation.SnmpCommon;
import palio.modules.snmp.implementation.SnmpV1;
import palio.modules.snmp.implementation.SnmpV2c;
import palio.modules.snmp.implementation.SnmpV3;
import palio.modules.snmp.model.SnmpCommonUser;
import palio.modules.snmp.model.SnmpCommunityUser;
import palio.modules.snmp.model.SnmpResponse;
import palio.modules.snmp.model.SnmpV3User;
import palio.modules.snmp.responseProcessing.SnmpResponsesQueueManager;

/**
 * Subclasses decide where responses go (`processResponse`), how instances attach
 * (`registerInstance`), and which logger and engine name `start()` uses.
 */
public abstract class SnmpCommonEngine {

    /**
     * Goes from STOPPED to CREATING during `start()`, then to LISTENING, LIMITED_LISTENING or
     * FAILED; every request method rejects a state below LIMITED_LISTENING.
     */
    private EngineState engineState;
    private EngineType engineType;
    /**
     * Null when the constructor argument fails `validListenerAddress`, in which case `start()`
     * binds to a system-chosen local address instead.
     */
    private String listenerAddress;
    /**
     * Used by synchronous requests whose own timeout is null or negative.
     */
    private Long defaultTimeout;
    private Long defaultRetries;
    /**
     * The session shared by all three version implementations; `stop()` closes it and sets it to
     * null.
     */
    private Snmp snmp;
    /**
     * `start()` creates these three and `stop()` clears them, so they exist only while a session
     * is open.
     */
    private SnmpV1 implV1;
    private SnmpV2c implV2c;
    private SnmpV3 implV3;

    /* abstract methods:
     *
     */
    abstract public void registerInstance(Instance instance, SnmpResponsesQueueManager queueManager) throws SNMPException;
    /**
     * Invoked from both SNMP4J callbacks set up in `start()`: unsolicited PDUs and answers to
     * asynchronous requests.
     */
    abstract protected void processResponse(SnmpResponse snmpResponse);
    abstract protected Logger getLogger();
    abstract public String getEngineName();

    /* public methods:
     *
     */
    public SnmpCommonEngine(EngineType engineType,
                            String listenerAddress,
                            Long defaultTimeout,
                            Long defaultRetries
                            ) {
        // A new engine opens no socket; it stays STOPPED until `start()` is called.
        this.engineType = engineType;
        this.engineState = EngineState.STOPPED;
        this.listenerAddress = (validListenerAddress(listenerAddress)) ? listenerAddress : null;
        // Null or negative falls back to 1000, while zero is accepted as given; for example, -5
        // becomes 1000 and 0 stays 0.
        this.defaultTimeout = (validTimeout(defaultTimeout)) ? defaultTimeout : 1000;
        // Same rule as the timeout, with a fallback of 1 retry.
        this.defaultRetries = (validRetries(defaultRetries)) ? defaultRetries : 1L;
    }

    /**
     * Returns true once the session listens; returns false when setup fails. A failure in
     * transport or session setup sets FAILED. A failure before that point, in logging setup,
     * leaves CREATING, which still blocks requests.
     */
    public boolean start() {

        this.engineState = EngineState.CREATING;
        try {


            // Only when SNMP4J has no log factory yet, a factory is installed that routes every
            // SNMP4J class to the "snmp4j" logger at ERROR level.
            LogFactory logFactory = Log4jLogFactory.getLogFactory();
            final Level finalLoggingLevel = Level.ERROR;
            if (logFactory == null) {
                synchronized (LogFactory.class) {
                    logFactory = new Log4jLogFactory() {
                        protected LogAdapter createLogger(String className) {
                            org.apache.log4j.Logger classLogger = palio.Logger.getLogger(null,"snmp4j");
                            classLogger.setLevel(finalLoggingLevel);
                            return new Log4jLogAdapter(classLogger);
                        }

                        // Class-based lookups go through the name-based overload, so they end at
                        // the same logger.
                        protected LogAdapter createLogger(Class cls) {
                            return createLogger(cls.getName());
                        }
                    };
                }
                LogFactory.setLogFactory(logFactory);
            }


            // stop old listener if exists and
            //create new listener
            this.stop();
            try {
                DefaultUdpTransportMapping transport = null;
                if (validListenerAddress(this.listenerAddress)) {
                    Address localAddress = GenericAddress.parse(this.listenerAddress.replace(':', '/'));
                    transport = new DefaultUdpTransportMapping((UdpAddress) localAddress);
                    this.engineState = EngineState.LISTENING;
                    this.getLogger().info("snmp listener is listening on ip: " + this.listenerAddress);
                } else {
                    // With no address given, the transport binds to a local port picked by the
                    // system. This is logged as an error because senders aiming at a fixed port
                    // will not reach it, yet requests are still allowed in this state.
                    transport = new DefaultUdpTransportMapping();
                    this.engineState = EngineState.LIMITED_LISTENING;
                    this.getLogger().error("snmp listener is listening on default ip.");
                }

                // Create message dispatcher
                MessageDispatcher messageDispatcher = new MessageDispatcherImpl();
                // Add message processing models
                messageDispatcher.addMessageProcessingModel(new MPv1());
                messageDispatcher.addMessageProcessingModel(new MPv2c());
                // with a USM of its own, so each engine keeps its v3 users apart (SnmpV3 uses it)
                messageDispatcher.addMessageProcessingModel(new MPv3(new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0)));

                // Add all supported security protocols
                SecurityProtocols.getInstance().addDefaultProtocols();

                // The session must be built only after all message models are added, because the
                // dispatcher is handed over as it stands.
                this.snmp = new Snmp(messageDispatcher, transport);
                // Handle incoming PDUs
                CommandResponder pduResponder = new CommandResponder()  {
                    // Handles PDUs that arrive without a matching request, such as notifications
                    // sent to the listener port.
                    public void processPdu(CommandResponderEvent event) {
                        SnmpResponse snmpResponse = SnmpCommon.buildValueResponse(event);
                        processResponse(snmpResponse);
                    }
                };
                snmp.addCommandResponder(pduResponder);

                // `listen()` starts the transport's receiving thread, and the thread is named
                // after the subclass's engine name.
                this.snmp.listen();
                transport.setThreadName(getEngineName()+"_snmp_transport");

                // Listener for responses to asynchronous requests
                ResponseListener listener = new ResponseListener()  {
                    public void onResponse(ResponseEvent event) {

                        // Cancel the request so it is not kept pending
                        ((Snmp)event.getSource()).cancel(event.getRequest(), this);
                        // A null response here means the request got no answer within its timeout,
                        // so nothing reaches `processResponse`.
                        if(event.getResponse() != null) {
                            SnmpResponse snmpResponse = SnmpCommon.buildValueResponse(event);
                            processResponse(snmpResponse);
                            ((Snmp)event.getSource()).cancel(event.getRequest(), this);
                        }
                    }
                };
                // All three implementations share the session and the listener, so asynchronous
                // results of every version arrive through the same `onResponse`.
                this.implV1 = new SnmpV1(this.snmp,listener);
                this.implV2c = new SnmpV2c(this.snmp,listener);
                this.implV3 = new SnmpV3(this.snmp,listener);

            } catch (Exception ex) {
                // The state becomes FAILED, below STOPPED, so every request method keeps throwing
                // until a later `start()` succeeds.
                this.engineState = EngineState.FAILED;
                this.getLogger().error("snmp initialising error: ",ex);
                return false;
            }

        } catch (Exception e) {
            this.getLogger().error("Starting engine error: "+e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Exceptions from closing are ignored. The state becomes STOPPED only if a session existed,
     * but the session and implementation references are cleared in every case.
     */
    public void stop() {

        try {
            if (this.snmp != null) {
                this.engineState = EngineState.STOPPED;
                this.snmp.close();
                // The 1.5 s pause happens after each close, so every restart through `start()`
                // waits at least this long.
                Thread.sleep(1500);
            }
        } catch (Exception e) {

        }
        this.snmp = null;
        this.implV1 = null;
        this.implV2c = null;
        this.implV3 = null;
    }

    public static Boolean validListenerAddress(String address) {
        if (address == null) {
            return false;
        }
        if (!address.matches("^(([0-9]|[1-9][0-9]|[1][0-9][0-9]|[2][0-4][0-9]|[2][5][0-5])\\.){3}([0-9]|[1-9][0-9]|[1][0-9][0-9]|[2][0-4][0-9]|[2][5][0-5])[/:]{1}[0-9]{1,5}$" )) {
            return false;
        }
        return true;
    }

    /**
     * Zero counts as valid; only null and negative values are rejected.
     */
    public static Boolean validTimeout(Long timeout) {
        if (timeout == null || timeout < 0) {
            return false;
        }
        return true;
    }

    public static Boolean validRetries(Long retries) {
        if (retries == null || retries < 0) {
            return false;
        }
        return true;
    }

    /**
     * User registration goes to `implV3`, keyed by instance id, so it needs a started engine and
     * is lost when `stop()` discards `implV3`.
     */
    public void addV3user(Long instanceId ,SnmpV3User snmpV3User) throws SNMPException {
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        this.implV3.registerUser(instanceId,snmpV3User);
    }
    public void removeV3user(Long instanceId ,String userName) throws SNMPException {
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        this.implV3.unregisterUser(instanceId,userName);
    }
    public SnmpV3User getV3user(Long instanceId ,String userName) throws SNMPException {
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        return this.implV3.getUser(instanceId,userName);
    }

    /**
     * Every synchronous method follows the same steps: state check, version match, timeout and
     * retries fallback, implementation choice, user lookup, then delegation.
     */
    public SnmpResponse getSynchronous(Long instanceId ,String version, String host, String community, Long timeout, Long retries, String oid) throws SNMPException, IOException {

        SnmpResponse snmpResponse = null;

        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        // The per-call value wins when it is zero or positive; for example, timeout -1 with a
        // default of 1000 sends with 1000.
        Long currentTimeout = (validTimeout(timeout)) ? timeout : this.defaultTimeout;
        Long currentRetries = (validRetries(retries)) ? retries : this.defaultRetries;

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId,snmpVersion, community);

        //send request
        snmpResponse = implementation.getSynchronous(host, snmpCommonUser, currentTimeout, currentRetries, oid);

        return snmpResponse;
    }

    /**
     * Multi-OID variant; each OID is passed on in one call to the implementation.
     */
    public SnmpResponse getSynchronous(Long instanceId ,String version, String host, String community, Long timeout, Long retries, String[] oids) throws SNMPException, IOException {

        SnmpResponse snmpResponse = null;
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        Long currentTimeout = (validTimeout(timeout)) ? timeout : this.defaultTimeout;
        Long currentRetries = (validRetries(retries)) ? retries : this.defaultRetries;

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId,snmpVersion, community);

        //send request
        snmpResponse = implementation.getSynchronous(host, snmpCommonUser, currentTimeout, currentRetries, oids);

        return snmpResponse;
    }

    /**
     * Same steps as `getSynchronous`, but the implementation performs a get-next for the OID.
     */
    public SnmpResponse getNextSynchronous(Long instanceId ,String version, String host, String community, Long timeout, Long retries, String oid) throws SNMPException, IOException {

        SnmpResponse snmpResponse = null;

        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        Long currentTimeout = (validTimeout(timeout)) ? timeout : this.defaultTimeout;
        Long currentRetries = (validRetries(retries)) ? retries : this.defaultRetries;

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId,snmpVersion, community);

        //send request
        snmpResponse = implementation.getNextSynchronous(host, snmpCommonUser, currentTimeout, currentRetries, oid);

        return snmpResponse;
    }

    public SnmpResponse getNextSynchronous(Long instanceId ,String version, String host, String community, Long timeout, Long retries, String[] oids) throws SNMPException, IOException {

        SnmpResponse snmpResponse = null;
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        Long currentTimeout = (validTimeout(timeout)) ? timeout : this.defaultTimeout;
        Long currentRetries = (validRetries(retries)) ? retries : this.defaultRetries;

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId,snmpVersion, community);

        //send request
        snmpResponse = implementation.getNextSynchronous(host, snmpCommonUser, currentTimeout, currentRetries, oids);

        return snmpResponse;
    }

    /**
     * The caller gives type before value, but the implementation receives value before type.
     */
    public SnmpResponse setSynchronous(Long instanceId ,String version, String host, String community, Long timeout, Long retries, String oid,String type ,String value) throws SNMPException, IOException {

        SnmpResponse snmpResponse = null;
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        Long currentTimeout = (validTimeout(timeout)) ? timeout : this.defaultTimeout;
        Long currentRetries = (validRetries(retries)) ? retries : this.defaultRetries;

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId,snmpVersion, community);

        //send request
        snmpResponse = implementation.setSynchronous(host, snmpCommonUser, currentTimeout, currentRetries, oid, value, type);

        return snmpResponse;
    }

    /**
     * Same reordering as the single-OID set: the arrays go on as `oids`, `values`, `types`.
     */
    public SnmpResponse setSynchronous(Long instanceId ,String version, String host, String community, Long timeout, Long retries, String[] oids,String[] types,String[] values) throws SNMPException, IOException {

        SnmpResponse snmpResponse = null;
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        Long currentTimeout = (validTimeout(timeout)) ? timeout : this.defaultTimeout;
        Long currentRetries = (validRetries(retries)) ? retries : this.defaultRetries;

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId,snmpVersion, community);

        //send request
        snmpResponse = implementation.setSynchronous(host, snmpCommonUser, currentTimeout, currentRetries, oids, values, types);

        return snmpResponse;
    }

    /**
     * `restrictToSubtree` is passed through unchanged to the implementation's walk.
     */
    public SnmpResponse walkSynchronous(Long instanceId ,String version, String host, String community, Long timeout, Long retries, String oid, Boolean restrictToSubtree) throws SNMPException, IOException {

        SnmpResponse snmpResponse = null;
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        Long currentTimeout = (validTimeout(timeout)) ? timeout : this.defaultTimeout;
        Long currentRetries = (validRetries(retries)) ? retries : this.defaultRetries;

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId,snmpVersion, community);

        //send request
        snmpResponse = implementation.walkSynchronous(host, snmpCommonUser, currentTimeout, currentRetries, oid, restrictToSubtree);

        return snmpResponse;
    }

    /**
     * Asynchronous methods take no timeout or retries and return the implementation's request id.
     * The result later reaches `processResponse` through the shared listener.
     */
    public Long getAsynchronous(Long instanceId ,String version, String host, String community, String oid) throws SNMPException, IOException {

        Long reqId = null;
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId, snmpVersion, community);

        //send request
        reqId = implementation.getAsynchronous(host, snmpCommonUser, oid);

        return reqId;
    }

    public Long getAsynchronous(Long instanceId ,String version, String host, String community, String[] oids) throws SNMPException, IOException {

        Long reqId = null;
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId, snmpVersion, community);

        //send request
        reqId = implementation.getAsynchronous(host, snmpCommonUser, oids);

        return reqId;
    }

    public Long getNextAsynchronous(Long instanceId ,String version, String host, String community, String oid) throws SNMPException, IOException {

        Long reqId = null;
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId, snmpVersion, community);

        //send request
        reqId = implementation.getNextAsynchronous(host, snmpCommonUser, oid);

        return reqId;
    }

    public Long getNextAsynchronous(Long instanceId ,String version, String host, String community, String[] oids) throws SNMPException, IOException {

        Long reqId = null;
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId, snmpVersion, community);
        //send request
        reqId = implementation.getNextAsynchronous(host, snmpCommonUser, oids);

        return reqId;
    }

    /**
     * As in `setSynchronous`, type and value swap places when passed to the implementation.
     */
    public Long setAsynchronous(Long instanceId ,String version, String host, String community, String oid,String type ,String value) throws SNMPException, IOException {

        Long reqId = null;
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId, snmpVersion, community);

        //send request
        reqId = implementation.setAsynchronous(host, snmpCommonUser, oid, value, type);

        return reqId;
    }

    public Long setAsynchronous(Long instanceId ,String version, String host, String community, String[] oids, String[] types, String[] values) throws SNMPException, IOException {

        Long reqId = null;
        if (!this.engineState.isEqualOrHigherThan(EngineState.LIMITED_LISTENING)) {
            throw new SNMPException("Engine is stopped.");
        }
        //match version and check implementation
        SnmpVersion snmpVersion = matchVersion(version);

        //get implementation
        SnmpCommon implementation = getImplementation(snmpVersion);

        //get user
        SnmpCommonUser snmpCommonUser = getUser(instanceId, snmpVersion, community);

        //send request
        reqId = implementation.setAsynchronous(host, snmpCommonUser, oids, values, types);

        return reqId;
    }

    public EngineState getEngineState() {
        return engineState;
    }

    public EngineType getEngineType() {
        return engineType;
    }

    public String getListenerAddress() {
        return listenerAddress;
    }

    public Long getDefaultTimeout() {
        return defaultTimeout;
    }

    public Long getDefaultRetries() {
        return defaultRetries;
    }

    /* private methods:
     *
     */

    private SnmpVersion matchVersion(String version) throws SNMPException {
        // Only these exact spellings match: "v2C", "2" or "V2" are rejected, and null also ends in
        // the exception below.
        if (version != null && (version.equals("v1") ||version.equals("V1") || version.equals("1"))) {
            return SnmpVersion.V1;
        }

        else if (version != null && (version.equals("v2c") || version.equals("V2c") || version.equals("2c"))) {
            return SnmpVersion.V2c;
        }
        else if (version != null && (version.equals("v3") || version.equals("V3") || version.equals("3"))) {
            return SnmpVersion.V3;
        }
        else {
            throw new SNMPException("Snmp Version unimplemented: " + version + " (implemented 1, 2c, 3)");
        }
    }

    private SnmpCommon getImplementation(SnmpVersion snmpVersion) throws SNMPException {

        // These three values cover every `SnmpVersion`, so the else branch only guards against a
        // null version.
        if (SnmpVersion.V1.isEqual(snmpVersion)) {
            return this.implV1;
        }
        else if (SnmpVersion.V2c.isEqual(snmpVersion)) {
            return this.implV2c;
        }
        else if (SnmpVersion.V3.isEqual(snmpVersion)) {
            return this.implV3;
        }
        else {
            throw new SNMPException("Snmp Version unimplemented: " + snmpVersion + " (implemented 1, 2c, 3)");
        }
    }

    private SnmpCommonUser getUser(Long id, SnmpVersion snmpVersion, String userName) throws SNMPException {

        // v1 and v2c need no registration; only v3 users must be registered beforehand through
        // `addV3user`.
        if (SnmpVersion.V1.isEqual(snmpVersion) || SnmpVersion.V2c.isEqual(snmpVersion)) {
            return new SnmpCommunityUser(userName);
        }
        else if (SnmpVersion.V3.isEqual(snmpVersion)) {
            // Going through the public `getV3user` repeats the state check, which the caller has
            // already passed.
            return this.getV3user(id,userName);
        }
        else {
            throw new SNMPException("Snmp Version unimplemented: " + snmpVersion + " (implemented 1, 2c, 3)");
        }
    }

    /* inner enums:
     *
     */

    public enum EngineState {
        /**
         * The levels order the states, so "at least LIMITED_LISTENING" admits LIMITED_LISTENING
         * and LISTENING only; for example, CREATING(1) is below LIMITED_LISTENING(2).
         */
        FAILED(-1L),
        STOPPED(0L),
        CREATING(1L),
        LIMITED_LISTENING(2L),
        LISTENING(3L),
        ;

        private final Long level;

        EngineState(Long level) {
            this.level = level;
        }

        /**
         * Compares the numeric levels after unboxing; passing null throws a
         * `NullPointerException`.
         */
        public Boolean isEqualOrHigherThan(EngineState state) {
            if (this.level >= state.level) {
                return true;
            }
            return false;
        }
    }

    /**
     * Stored by the engine and exposed through `getEngineType()`, but not consulted anywhere in
     * this class.
     */
    public enum EngineType {
        INSTANCE(0L),
        INSTANCE_LISTENER(1L),
        GLOBAL_LISTENER(2L),
        ;

        private final Long level;

        EngineType(Long level) {
            this.level = level;
        }

        public Boolean isEqualOrHigherThan(EngineType engineType) {
            if (this.level >= engineType.level) {
                return true;
            }
            return false;
        }
    }

    public enum SnmpVersion {
        V1(1L),
        V2c(2L),
        V3(3L),
        ;

        private final Long version;

        SnmpVersion(Long version) {
            this.version = version;
        }

        public Boolean isEqual(SnmpVersion snmpVersion) {
            // `==` compares the boxed `Long` objects. Autoboxing returns cached instances for
            // small values such as 1–3, so equal versions compare as true.
            if (this.version == snmpVersion.version) {
                return true;
            }
            return false;
        }
    }
}
