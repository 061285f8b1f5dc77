/*
 * Runs a data connector against a MariaDB server after TestDatabases.assume. It checks that the
 * connector factory picks MySQLConnector for a jdbc:mysql URL, and how sequence numbers are handed
 * out. It also checks paged reads, and rollback and commit inside transactions. T_MARIA is dropped
 * and created once before the tests, while T_MARIA_SEQ is created by the sequence test itself.
 */
package palio.connectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedList;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.TestDatabases;
import palio.TestServer;

/** A data connector on MariaDB (mysql-connector-java 5.1): see .ci/databases.sh for the server. */
public class MySQLConnectorTest {

    private static SQLConnector maria;

    @BeforeClass
    public static void connect() throws Exception {
        TestDatabases.assume();
        maria = connector("maria");
        TestServer.instance().addConnector("maria", maria);
        // Dropping both tables first lets the sequence test create T_MARIA_SEQ on an empty
        // database on every run.
        maria.write("drop table if exists T_MARIA, T_MARIA_SEQ");
        maria.write("create table T_MARIA (ID numeric(12) primary key, NAME varchar(20))");
    }

    /** A connector of the instance "test" on the MariaDB test database. */
    private static SQLConnector connector(String name) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("user", "palio");
        properties.setProperty("password", "palio");
        SQLConnector connector = (SQLConnector) Connector.getConnector(null, name, "jdbc:mysql://127.0.0.1/palio?useSSL=false", properties, 0, false, false, false);
        connector.setInstance(TestServer.instance());
        connector.init();
        return connector;
    }

    @Test
    public void readsWritesPagesAndNumbersFromMaxID() throws Exception {
        assertEquals(MySQLConnector.class, maria.getClass());
        maria.write("create table T_MARIA_SEQ (ID numeric(12) primary key, NAME varchar(20))");
        // Every call hands out a new number, even when no row was inserted in between: 1, then 2.
        assertEquals(Long.valueOf(1), maria.getSequence("T_MARIA_SEQ_S"));
        assertEquals("asked again before an insert", Long.valueOf(2), maria.getSequence("T_MARIA_SEQ_S"));
        // A second connector continues the same count and gets 3.
        assertEquals("asked through another connector", Long.valueOf(3), connector("maria2").getSequence("T_MARIA_SEQ_S"));
        // The three inserts take 4, 5 and 6, so the next number asked for is 7.
        for (int i = 0; i < 3; i++)
            maria.write("insert into T_MARIA_SEQ values (?, ?)", new Object[] {maria.getSequence("T_MARIA_SEQ_S"), "n" + i});
        assertEquals(Long.valueOf(7), maria.getSequence("T_MARIA_SEQ_S"));
        // The page starts at row 2 and holds 1 row. The rows are ID 4 (n0), 5 (n1) and 6 (n2), so
        // the page holds ID 5 with n1.
        LinkedList<?> page = maria.read("select ID, NAME from T_MARIA_SEQ order by ID", 2L, 1, (String) null);
        assertArrayEquals(new Object[] {5L, "n1"}, (Object[]) page.get(0));
        assertEquals(1, page.size());
    }

    @Test
    public void transactionsRollBackAndCommit() throws Exception {
        // The rollback undoes row 10 before the transaction stops, so reading it afterwards gives
        // null.
        maria.transactionStart();
        maria.write("insert into T_MARIA values (10, 'gone')");
        maria.rollback();
        maria.transactionStop();
        assertNull(maria.readLine("select NAME from T_MARIA where ID = 10"));
        maria.transactionStart();
        maria.write("insert into T_MARIA values (11, 'kept')");
        maria.commit();
        maria.transactionStop();
        assertEquals("kept", maria.readLine("select NAME from T_MARIA where ID = 11")[0]);
    }
}
