/*
 * Runs SQL through the test instance's connectors and through connectors built here. It covers row
 * counts of writes, paged reads, nested transactions, a connection pinned to one thread,
 * conversion of numbers and procedure out values, and writing a LOB. It also covers free IDs of
 * palio connectors, failover between cluster members, and how a one-connection pool reclaims
 * connections. T_SQL is created once and shared by the tests, which keep to separate IDs: 1 to 4,
 * 10 to 12 and 20.
 */
package palio.connectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.PalioServer;
import palio.TestServer;

/** SQL through the instance's connectors: reads, writes, paging, transactions, dedicated connections. */
public class SQLConnectorTest {

    private static Instance instance;

    @BeforeClass
    public static void createTable() throws Exception {
        instance = TestServer.instance();
        instance.getDataConnector().write("create table T_SQL (ID numeric(12) primary key, NAME varchar(20))");
    }

    private static SQLConnectable data() {
        return instance.getDataConnector();
    }

    @Test
    public void writesReadsAndPages() throws Exception {
        // write returns the number of rows changed, so each insert gives 1.
        for (long id = 1; id <= 4; id++)
            assertEquals(Integer.valueOf(1), data().write("insert into T_SQL values (?, ?)", new Object[] {id, "n" + id}));
        // The page starts at row 2 and holds 2 rows, so of IDs 1 to 4 it holds 2 and 3.
        LinkedList<?> page = data().read("select ID, NAME from T_SQL where ID <= 4 order by ID", 2L, 2, (String) null);
        assertEquals(2, page.size());
        assertArrayEquals(new Object[] {2L, "n2"}, (Object[]) page.get(0));
        assertArrayEquals(new Object[] {3L, "n3"}, (Object[]) page.get(1));
        // readLineAsMap keys the row's values by column name.
        assertEquals("n4", data().readLineAsMap("select NAME from T_SQL where ID = ?", new Object[] {4L}).get("NAME"));
    }

    @Test
    public void transactionsCommitOrRollBackAtTheOuterLevel() throws Exception {
        data().transactionStart();
        data().write("insert into T_SQL values (10, 'rolled back')");
        data().rollback();
        data().transactionStop();
        assertNull(data().readLine("select NAME from T_SQL where ID = 10"));

        // Two starts nest the transaction; the inner stop leaves the outer one open, so the
        // rollback still undoes row 11.
        data().transactionStart();
        data().transactionStart();
        data().write("insert into T_SQL values (11, 'kept')");
        data().transactionStop();
        data().rollback();
        data().transactionStop();
        assertNull("an inner stop does not commit", data().readLine("select NAME from T_SQL where ID = 11"));

        data().transactionStart();
        data().write("insert into T_SQL values (12, 'kept')");
        data().commit();
        data().transactionStop();
        assertEquals("kept", data().readLine("select NAME from T_SQL where ID = 12")[0]);
    }

    @Test
    public void dedicatedConnectionIsPinnedToTheThread() throws Exception {
        SQLConnector pool = (SQLConnector) instance.getConnector("pool");
        // dedicatedStart pins a connection of pool to this thread, and the later reads and writes
        // of this thread use it.
        pool.dedicatedStart();
        pool.write("insert into T_SQL values (20, 'dedicated')");
        assertEquals("dedicated", pool.readLine("select NAME from T_SQL where ID = 20")[0]);
        // The pool's only connection is held by this thread, so another thread waits for it.
        CompletableFuture<Object[]> other = CompletableFuture.supplyAsync(() -> {
            try {
                return pool.readLine("select count(*) from T_SQL where ID = 20");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // After 300 ms the other thread must still be blocked.
        Thread.sleep(300);
        assertEquals(false, other.isDone());
        // Rolling back removes row 20 before the connection is freed, so the waiting thread counts
        // 0 once it gets the connection.
        pool.dedicatedRollback();
        pool.dedicatedStop();
        assertEquals(0L, other.get(10, TimeUnit.SECONDS)[0]);
        // Frees what the connector still keeps for this thread, so later tests on pool start
        // clean.
        pool.clearThreadResources();
    }

    @Test
    public void numbersKeepFractionsAndReadAsBigInteger() throws Exception {
        data().write("create table T_NUMBERS (ID numeric(12) primary key, AMOUNT double)");
        data().write("insert into T_NUMBERS values (1, 2.5), (2, 3)");
        // A double with a fraction reads as BigDecimal, while the whole value 3 reads as Long.
        assertEquals(new BigDecimal("2.5"), data().readLine("select AMOUNT from T_NUMBERS where ID = 1")[0]);
        assertEquals(3L, data().readLine("select AMOUNT from T_NUMBERS where ID = 2")[0]);
        // An out type made for BigInteger makes the numeric ID read as BigInteger rather than the
        // default type.
        Object[] outTypes = {SQLConnector.getOutTypeParamForClass(BigInteger.class)};
        assertEquals(BigInteger.ONE, data().readLine("select ID from T_NUMBERS where ID = 1", null, outTypes)[0]);
    }

    @Test
    public void procedureOutValuesOfTimestampAndObject() throws Exception {
        data().write("create procedure P_STAMP(out T timestamp, out O varchar(5)) begin atomic set T = timestamp '2020-01-02 03:04:05'; set O = 'obj'; end");
        // The type names "Timestamp" and "Object" choose how each out parameter is read, here as a
        // Timestamp and as a String.
        Object[] out = data().executeProcedure("P_STAMP(?, ?)", null, new Object[] {"Timestamp", "Object"});
        assertArrayEquals(new Object[] {Timestamp.valueOf("2020-01-02 03:04:05"), "obj"}, out);
    }

    @Test(timeout = 30000)
    public void writeLobChangesABinaryColumnAndHandsTheConnectionBack() throws Exception {
        SQLConnector pool = (SQLConnector) instance.getConnector("pool");
        pool.write("create table T_LOB (ID numeric(12) primary key, BODY varbinary(10))");
        pool.write("insert into T_LOB values (1, X'00')");
        // The pool has one connection, so a second call waits forever if the first keeps it.
        for (byte b = 1; b <= 2; b++)
            pool.writeLob("select BODY from T_LOB where ID = ?", new Object[] {1L}, new byte[] {b});
        // The second writeLob wrote the byte 2 over the byte 1 of the first.
        assertArrayEquals(new byte[] {2}, (byte[]) pool.readLine("select BODY from T_LOB")[0]);
    }

    @Test
    public void infoWithoutADriverObject() throws Exception {
        // a connector class whose driver is absent connects through DriverManager
        SybaseConnector connector = new SybaseConnector("jdbc:hsqldb:mem:test", new Properties());
        assertTrue(connector.info().contains("enableScroll"));
    }

    /** An HSQLDB palio connector on its own database, whose P_SESSIONS and P_USERS hold the ID given. */
    private static SQLPalioConnector palio(String name, long id) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("user", "SA");
        SQLPalioConnector connector = (SQLPalioConnector) Connector.getConnector(null, name, "jdbc:hsqldb:mem:" + name, properties, 0, false, false, false);
        connector.setInstance(instance);
        connector.init();
        connector.write("create table P_SESSIONS (ID numeric(12) primary key)");
        connector.write("create table P_USERS (ID numeric(12) primary key)");
        connector.write("insert into P_SESSIONS values (" + id + ")");
        connector.write("insert into P_USERS values (" + id + ")");
        return connector;
    }

    @Test
    public void freeIDsFollowEachConnectorsOwnDatabase() throws Exception {
        // A free ID is one above the highest in the connector's own database, and the next call
        // gives one more. So low gives session 6, then user 6, then session 7, while high gives
        // 1001 for both.
        SQLPalioConnector low = palio("ids_low", 5), high = palio("ids_high", 1000);
        assertEquals(Long.valueOf(6), low.getFreeSessionID());
        assertEquals(Long.valueOf(1001), high.getFreeSessionID());
        assertEquals(Long.valueOf(1001), high.getFreeUserID());
        assertEquals(Long.valueOf(6), low.getFreeUserID());
        assertEquals(Long.valueOf(7), low.getFreeSessionID());
        // the instances "test" and "peer" have their palio connectors on one database
        PalioConnectable test = instance.getPalioConnector(), peer = PalioServer.getInstance("peer").getPalioConnector();
        // The peer continues the test instance's counts: its session is one above the test
        // instance's and its user one above too, and the test instance's next session is two
        // above.
        long session = test.getFreeSessionID(), user = test.getFreeUserID();
        assertEquals(List.of(session + 1, user + 1, session + 2), List.of(peer.getFreeSessionID(), peer.getFreeUserID(), test.getFreeSessionID()));
    }

    /** Creates the in-memory database of the cluster member, or with stop shuts it down. */
    private static void member(String name, boolean stop) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:" + name, "SA", "")) {
            db.createStatement().execute(stop ? "SHUTDOWN" : "create table T_MEMBER as (select '" + name + "' NAME from (values(0))) with data");
        }
    }

    @Test(timeout = 30000)
    public void aFailedClusterMemberFreesItsBrokenConnection() throws Exception {
        member("m1", false);
        member("m2", false);
        // With both members up, the "members" connector reads from m1.
        assertEquals("m1", ((SQLConnectable) instance.getConnector("members")).readLine("select NAME from T_MEMBER")[0]);
        member("m1", true);
        // With m1 down the read falls over to m2. The pool of m1 must then report 0 at index 3 of
        // getInfo, the index the busy-list test also checks, so its broken connection is no longer
        // counted.
        assertEquals("m2", ((SQLConnectable) instance.getConnector("members")).readLine("select NAME from T_MEMBER")[0]);
        assertEquals(0L, ((PooledConnector) instance.getConnector("m1")).getInfo()[3]);
        member("m1", false);
        // With m1 back and m2 down, reads return to m1.
        member("m2", true);
        assertEquals("m1", ((SQLConnectable) instance.getConnector("members")).readLine("select NAME from T_MEMBER")[0]);
    }

    /** A pool of at most one connection to the test database, apart from the instance's connectors. */
    private static PooledConnector onePool(String name) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("user", "SA");
        // maxConnections 1 makes any second getConnection wait until the first connection is given
        // back.
        properties.setProperty("maxConnections", "1");
        Connector connector = Connector.getConnector(null, name, "jdbc:hsqldb:mem:test", properties, 0, false, false, false);
        connector.setInstance(instance);
        connector.init();
        return (PooledConnector) connector;
    }

    @Test
    public void clearedThreadResourcesLeaveTheBusyList() throws Exception {
        PooledConnector pool = onePool("cleared");
        // The connection is taken and not given back, so only clearThreadResources can free it.
        pool.getConnection();
        pool.clearThreadResources();
        assertEquals(0L, pool.getInfo()[3]);
        // After the clear the count at index 3 is 0 and the count at index 5 is 1.
        assertEquals(1L, pool.getInfo()[5]);
    }

    @Test
    public void aConnectionOfADeadThreadGoesToAWaitingThread() throws Exception {
        PooledConnector pool = onePool("reclaimed");
        // The holder thread takes the only connection and ends without giving it back.
        Thread holder = new Thread(() -> {
            try {
                pool.getConnection();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        holder.start();
        holder.join();
        FutureTask<PooledConnection> waiter = new FutureTask<>(pool::getConnection);
        Thread thread = new Thread(waiter);
        // A daemon thread keeps a waiter that never gets a connection from holding the JVM open.
        thread.setDaemon(true);
        thread.start();
        // Spins until the waiter is blocked inside getConnection, so the check below finds a
        // waiting thread.
        while (thread.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        // The busy check runs directly and must pass the dead holder's connection to the waiter
        // within 10 seconds.
        pool.BusyChecker();
        assertNotNull(waiter.get(10, TimeUnit.SECONDS));
    }
}
