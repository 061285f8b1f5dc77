/*
 * Drives the engine of the test instance's listener against a real agent: synchronous and
 * asynchronous get, get-next, walk and set, error cases, SNMPv3 users, and traps. The class setup
 * gives that engine a started queue manager that feeds both a database listener and the static
 * buffer, so asynchronous answers and traps end up in both. Tests read the buffer through
 * received(), which skips anything else in it, because all tests share the one buffer and engine.
 * The setup probes the agent once and skips every test when it is silent, unless the CI variable
 * is set.
 */
package palio.modules.snmp;

import static org.junit.Assert.*;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import palio.Instance;
import palio.TestServer;
import palio.modules.SNMP;
import palio.modules.snmp.dao.SnmpResponseDAO;
import palio.modules.snmp.dao.SnmpV3UserDAO;
import palio.modules.snmp.engine.SnmpCommonEngine;
import palio.modules.snmp.engine.SnmpCommonEngine.EngineType;
import palio.modules.snmp.engine.SnmpSingleInstanceEngine;
import palio.modules.snmp.implementation.SnmpV3;
import palio.modules.snmp.listeners.SnmpPalioListener;
import palio.modules.snmp.model.SnmpResponse;
import palio.modules.snmp.model.SnmpResponseValue;
import palio.modules.snmp.model.SnmpV3User;
import palio.modules.snmp.responseProcessing.SnmpResponsesBufferListener;
import palio.modules.snmp.responseProcessing.SnmpResponsesDatabaseListener;
import palio.modules.snmp.responseProcessing.SnmpResponsesQueueManager;

/**
 * The test instance's "snmp" listener (traps on 127.0.0.1:16162) against the snmpd that .ci/snmpd.sh
 * starts on 127.0.0.1:16161; skipped when that snmpd does not answer, unless CI is set.
 */
public class SnmpTest {

    /**
     * The two OIDs are sysName.0 and sysLocation.0 of the MIB-2 system group.
     */
    private static final String AGENT = "127.0.0.1:16161", SYS_NAME = "1.3.6.1.2.1.1.5.0", SYS_LOCATION = "1.3.6.1.2.1.1.6.0";
    /**
     * The buffer holds 20 responses; its listener is built with false, so a full buffer drops its
     * oldest entry instead of blocking the queue.
     */
    private static final LinkedBlockingQueue<SnmpResponse> buffer = new LinkedBlockingQueue<SnmpResponse>(20);
    private static Instance instance;
    private static SnmpCommonEngine engine;

    /** Wires the listener's engine as a page would: a queue to the database, then to a buffer. */
    @BeforeClass
    public static void listener() throws Exception {
        instance = TestServer.instance();
        engine = ((SnmpPalioListener) instance.getListener("snmp")).getEngine();
        SnmpResponsesQueueManager queue = new SnmpResponsesQueueManager(1L);
        queue.registerListener(new SnmpResponsesDatabaseListener(null, new SnmpResponseDAO(instance.getPalioConnector())));
        queue.registerListener(new SnmpResponsesBufferListener(null, buffer, false));
        queue.start();
        // The queue is started with both listeners in place before the engine gets it, so nothing
        // received for the instance can miss either listener.
        engine.registerInstance(instance, queue);
        assertEquals(SnmpCommonEngine.EngineState.LISTENING, engine.getEngineState());
        // A single get of sysName with 1000L and 0L; status 0 means the agent answered.
        boolean up = engine.getSynchronous(null, "2c", AGENT, "public", 1000L, 0L, SYS_NAME).getStatus() == 0;
        // A failed assumption in @BeforeClass skips all tests of the class; with CI set, they run
        // and fail instead.
        Assume.assumeTrue("snmpd does not answer on " + AGENT + " (run .ci/snmpd.sh)", up || System.getenv("CI") != null);
    }

    /** The first response in the buffer that is wanted, within 10 s. */
    private static SnmpResponse received(Predicate<SnmpResponse> wanted) throws InterruptedException {
        // Each poll waits up to 10 s, and the wait starts over after every discarded response; a
        // null poll ends the loop.
        for (SnmpResponse response; (response = buffer.poll(10, TimeUnit.SECONDS)) != null;)
            if (wanted.test(response))
                return response;
        throw new AssertionError("nothing received");
    }

    @Test
    public void getGetNextWalkAndSetAnswer() throws Exception {
        SnmpResponse get = engine.getSynchronous(null, "2c", AGENT, "public", null, null, SYS_NAME);
        assertEquals("Success", get.getStatusText());
        assertEquals("OCTET STRING", get.getResponseValue(0L).getType());
        // The asynchronous get only returns the request ID; its answer comes through the queue
        // into the buffer and is matched by that ID.
        Long requestId = engine.getAsynchronous(null, "2c", AGENT, "public", SYS_NAME);
        assertEquals(get.getResponseValue(0L).getValue(), received(r -> requestId.equals(r.getRequestId())).getResponseValue(0L).getValue());

        // Version "1" is accepted here; get-next on the subtree itself gives its first object,
        // sysDescr.0.
        assertEquals("1.3.6.1.2.1.1.1.0", engine.getNextSynchronous(null, "1", AGENT, "public", null, null, "1.3.6.1.2.1.1").getResponseValue(0L).getOid());
        SnmpResponse walk = engine.walkSynchronous(null, "v2c", AGENT, "public", null, null, "1.3.6.1.2.1.1", true);
        assertEquals(Long.valueOf(0), walk.getStatus());
        // The system group has seven scalar objects (sysDescr through sysServices), hence at least
        // 7 values.
        assertTrue(walk.getResponseValues().size() >= 7);
        for (SnmpResponseValue value : walk.getResponseValues())
            assertTrue(value.getOid(), value.getOid().startsWith("1.3.6.1.2.1.1."));

        // A value unique to this run, so reading it back proves this set worked and not one from
        // an earlier run.
        String place = "room " + System.nanoTime();
        // Writes use the "private" community; reads use "public".
        assertTrue(engine.setSynchronous(null, "2c", AGENT, "private", null, null, SYS_LOCATION, "OctetString", place).success());
        assertEquals(place, engine.getSynchronous(null, "2c", AGENT, "public", null, null, SYS_LOCATION).getResponseValue(0L).getValue());
    }

    /** snmpwalk gives 1 value here; 1.3.6.1.6.3.10 and beyond are outside. */
    @Test
    public void walkStaysInItsSubtree() throws Exception {
        // The trailing dot in the prefix check matters: an OID under 1.3.6.1.6.3.10 starts with
        // "1.3.6.1.6.3.1" but not with "1.3.6.1.6.3.1.".
        SnmpResponse walk = engine.walkSynchronous(null, "2c", AGENT, "public", null, null, "1.3.6.1.6.3.1", true);
        assertFalse(walk.getResponseValues().isEmpty());
        for (SnmpResponseValue value : walk.getResponseValues())
            assertTrue(value.getOid(), value.getOid().startsWith("1.3.6.1.6.3.1."));
    }

    @Test
    public void wrongCommunityTypeOrVersionFail() throws Exception {
        // The agent does not answer an unknown community, so the get ends after 300L with the
        // status text Timeout and no values.
        SnmpResponse response = engine.getSynchronous(null, "2c", AGENT, "wrong", 300L, 0L, SYS_NAME);
        assertEquals("Timeout", response.getStatusText());
        assertTrue(response.getResponseValues().isEmpty());
        response = engine.setSynchronous(null, "2c", AGENT, "private", null, null, SYS_LOCATION, "Integer32", "5");
        // Setting an Integer32 on an octet-string object gives SNMP error-status 7, wrongType.
        assertEquals(Long.valueOf(7), response.getStatus());
        try {
            // "2" is not a version the engine accepts, unlike "1", "2c", "v2c" and "3".
            engine.getSynchronous(null, "2", AGENT, "public", null, null, SYS_NAME);
            fail();
        } catch (SNMPException e) {
            assertTrue(e.getMessage().contains("unimplemented"));
        }
    }

    /** Users of every security level, kept through a second engine's start. */
    @Test
    public void v3UsersFromTheDatabaseAnswer() throws Exception {
        // The three users cover the three v3 security levels: authPriv, authNoPriv and
        // noAuthNoPriv.
        SnmpV3UserDAO users = new SnmpV3UserDAO(instance.getPalioConnector());
        users.saveUser(new SnmpV3User("authPrivUser", "SHA", "authpass123", "AES128", "privpass123"));
        users.saveUser(new SnmpV3User("authUser", "SHA", "authpass123", null, null));
        users.saveUser(new SnmpV3User("noAuthUser", null, null, null, null));
        SnmpSingleInstanceEngine other = new SnmpSingleInstanceEngine(EngineType.INSTANCE_LISTENER, null, null, null);
        try {
            for (SnmpV3User user : users.getAll())
                engine.addV3user(null, user);
            // The second engine starts after the users are added to the first, and the gets that
            // follow must still succeed.
            other.registerInstance(instance, new SnmpResponsesQueueManager(1L));
            for (String name : new String[] {"authPrivUser", "authUser", "noAuthUser"})
                assertEquals(name, "Success", engine.getSynchronous(null, "3", AGENT, name, null, null, SYS_NAME).getStatusText());
        } finally {
            // Stopped in finally so the second engine never outlives the test.
            other.stop();
        }
    }

    /** On an SnmpV3 of its own, built as the engine builds it: the agent's localized copy of a user must go too. */
    @Test
    public void v3UserRegisteredAgainOrUnregisteredTakesEffect() throws Exception {
        // Builds an SNMP4J stack by hand: an MPv3 model whose USM has a fresh local engine ID, and
        // a UDP transport; listen() is needed before any response can be received.
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv3(new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0)));
        Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
        snmp.listen();
        SnmpV3 v3 = new SnmpV3(snmp, null);
        // Same user name with two auth passwords; only the right one lets the agent accept the
        // request.
        SnmpV3User wrong = new SnmpV3User("authUser", "SHA", "wrongpass123", null, null), right = new SnmpV3User("authUser", "SHA", "authpass123", null, null);
        try {
            v3.registerUser(null, wrong);
            assertEquals("Timeout", v3.getSynchronous(AGENT, wrong, 300L, 0L, SYS_NAME).getStatusText());
            // Registering the name again must replace the wrong keys, or this get would time out
            // like the one before.
            v3.registerUser(null, right);
            assertEquals("Success", v3.getSynchronous(AGENT, right, 1000L, 1L, SYS_NAME).getStatusText());
            v3.unregisterUser(null, "authUser");
            try {
                // After unregistering, SNMP4J throws MessageException; if a response comes back
                // instead, fail reports its status text.
                fail(v3.getSynchronous(AGENT, right, 300L, 0L, SYS_NAME).getStatusText());
            } catch (MessageException e) {
                // unknown user
            }
        } finally {
            snmp.close();
        }
    }

    /** The test instance's listener holds the address already. */
    @Test
    public void globalListenerOnABusyAddressFails() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("listenerAddress", "127.0.0.1:16162");
        try {
            // Building a listener must throw SNMPException and leave no entry under its name in
            // SNMP.globalListeners.
            new SnmpPalioListener("busy", properties);
            fail();
        } catch (SNMPException e) {
            assertFalse(SNMP.globalListeners.containsKey("busy"));
        }
    }

    @Test
    public void trapReachesBufferAndDatabase() throws Exception {
        // Sends a v2c coldStart trap to the test listener; the empty argument leaves the uptime to
        // snmptrap, and the one varbind is sysName set to the string "trap-test".
        ProcessBuilder snmptrap = new ProcessBuilder("snmptrap", "-v", "2c", "-c", "public", "127.0.0.1:16162", "",
                "1.3.6.1.6.3.1.1.5.1", SYS_NAME, "s", "trap-test").inheritIO();
        // All OIDs are numeric, so no MIB modules are needed; MIBS is emptied in the child
        // process's environment only.
        snmptrap.environment().put("MIBS", "");
        assertEquals(0, snmptrap.start().waitFor());
        SnmpResponse trap = received(r -> "TRAP".equals(r.getType()));
        assertTrue(trap.getSenderAddress().startsWith("127.0.0.1:"));
        // A v2c trap carries sysUpTime.0 and snmpTrapOID.0 first, so the sent varbind is value 2.
        assertEquals("trap-test", trap.getResponseValue(2L).getValue());
        // The database listener got the same trap, so the latest stored row for its request ID
        // must match it.
        SnmpResponse stored = new SnmpResponseDAO(instance.getPalioConnector()).getLastByRequestId(trap.getRequestId());
        assertEquals(trap.getSenderAddress(), stored.getSenderAddress());
        assertEquals(trap.toString(), stored.toString());
    }
}
