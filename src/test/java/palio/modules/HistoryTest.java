/*
 * Checks the history module's change records in P_HISTORY. recordChange is called first from a
 * Groovy page and then directly, and modifyH updates a data row while logging its old and new
 * values. The token helper reads a record's TOKEN column, so the test can observe how later
 * records for the same resource, column and row change the tokens of earlier ones.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;

import palio.Instance;
import palio.TestHttp;
import palio.TestServer;

/** The history module: change records in P_HISTORY and their tokens. */
public class HistoryTest {

    @Test
    public void aPageRecordsChangesWithTokens() throws Exception {
        Instance instance = TestServer.instance();
        TestHttp.Reply reply = ScriptPage.run(9231, "def history = palio.Groovy.module('history')\n"
                + "def first = history.recordChange('ht_doc', 'title', 1L, 'a', 'b', 7L)\n"
                + "print \"$first ${history.recordChange('ht_doc', 'title', 1L, 'b', 'b', 7L)}\"");
        // The page prints the first record's id, then the result of a second call whose old and
        // new values are both b. That second result prints as null, so no record is made when the
        // value does not change.
        String[] words = reply.text().split(" ");
        assertEquals(reply.text(), "null", words[1]);
        Long first = Long.valueOf(words[0]);
        // As asserted, the first record alone has token -2. Once two more records for the same row
        // exist, it reads -1, the second reads 0 and the third 2.
        assertEquals(Long.valueOf(-2), token(instance, first));
        History history = instance.getModule("history", History.class);
        Long second = history.recordChange("ht_doc", "title", 1L, "a", "b", 7L);
        Long third = history.recordChange("ht_doc", "title", 1L, "a", "b", 7L);
        assertEquals(Long.valueOf(-1), token(instance, first));
        assertEquals(Long.valueOf(0), token(instance, second));
        assertEquals(Long.valueOf(2), token(instance, third));
    }

    @Test
    public void modifyRecordsTheOldValueAndUpdates() throws Exception {
        Instance instance = TestServer.instance();
        // The resource table lives on the data connector, where modifyH finds and updates it, not
        // on the palio connector.
        instance.getDataConnector().write("create table HT_NOTE (ID bigint primary key, BODY varchar(100))");
        instance.getDataConnector().write("insert into HT_NOTE values (1, 'old')");
        instance.getModule("history", History.class).modifyH("ht_note", "body", 1L, "new", 7L);
        assertEquals("new", instance.getDataConnector().readLine("select BODY from HT_NOTE where ID = 1")[0]);
        LinkedList rows = instance.getDataConnector().read("select OLD_VALUE, NEW_VALUE, CREATION_USER_ID from P_HISTORY where RESOURCE_NAME = 'ht_note'");
        assertEquals(1, rows.size());
        assertEquals("old", ((Object[]) rows.get(0))[0]);
        assertEquals("new", ((Object[]) rows.get(0))[1]);
    }

    /**
     * Binds the id as a parameter and goes through Number, so the result does not depend on which
     * numeric class the driver returns for TOKEN.
     */
    private static Long token(Instance instance, Long id) throws Exception {
        return ((Number) instance.getDataConnector().readLine("select TOKEN from P_HISTORY where ID = ?", new Object[] {id})[0]).longValue();
    }
}
