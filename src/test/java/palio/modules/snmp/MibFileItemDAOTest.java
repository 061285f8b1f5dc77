/*
 * Checks MibFileItemDAO on the test instance's palio connector. It saves MIB files keyed by
 * context and file name, reads one back, lists them all or by context, and removes a single item
 * or a whole context.
 */
package palio.modules.snmp;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import palio.TestServer;
import palio.modules.snmp.mibParser.MibFileItem;
import palio.modules.snmp.mibParser.MibFileItemDAO;

/** MIB files stored in SNMP_MIBS of the test instance. */
public class MibFileItemDAOTest {

    private static MibFileItem item(String context, String fileName, String content) {
        MibFileItem item = new MibFileItem();
        item.setContext(context);
        item.setFileName(fileName);
        item.setFileContent(content);
        return item;
    }

    @Test
    public void mibFilesAreStoredListedAndReadBack() throws Exception {
        MibFileItemDAO mibs = new MibFileItemDAO(TestServer.instance().getPalioConnector());
        // Starts from an empty table so the counts below are exact.
        mibs.clearDatabase();
        mibs.saveItem(item("net", "A-MIB.txt", "A-MIB DEFINITIONS ::= BEGIN END"));
        mibs.saveItem(item("net", "B-MIB.txt", "old"));
        // Saving the same context and file name again replaces the content instead of adding a
        // row, as the total of 3 and the read-back show.
        mibs.saveItem(item("net", "B-MIB.txt", "B-MIB DEFINITIONS ::= BEGIN END"));
        mibs.saveItem(item("ups", "UPS-MIB.txt", "UPS"));

        assertEquals("B-MIB DEFINITIONS ::= BEGIN END", mibs.getItem("net", "B-MIB.txt").getFileContent());
        assertEquals(3, mibs.getAllItems().size());
        List<MibFileItem> net = mibs.getAllItems("net");
        assertEquals(2, net.size());
        assertTrue(mibs.getAllContextes().containsAll(Arrays.asList("net", "ups")));

        // Removing one net item and then the whole ups context leaves a single row.
        mibs.removeItem(net.get(0));
        mibs.clearDatabase("ups");
        assertEquals(1, mibs.getAllItems().size());
        assertNull(mibs.getItem("ups", "UPS-MIB.txt"));
    }
}
