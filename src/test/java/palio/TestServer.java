package palio;

import java.io.File;
import java.nio.file.Files;

/** Starts the server once per test run, with one instance "test" on an in-memory HSQLDB database. */
public class TestServer {

    public static final String CONFIGURATION = "<palio name='test' baseDir='${java.io.tmpdir}/evvotix-test'>"
            + "<instance name='test' language='en' sessionCookies='false'>"
            + "<connector name='palio' url='jdbc:hsqldb:mem:test'><property name='user' value='SA'/></connector>"
            + "<connector name='pool' url='jdbc:hsqldb:mem:test'><property name='user' value='SA'/>"
            + "<property name='maxConnections' value='1'/></connector>"
            + "</instance></palio>";

    /** The running instance "test". */
    public static synchronized Instance instance() throws Exception {
        if (PalioServer.getInstance("test") == null) {
            File file = File.createTempFile("palio", ".xml");
            Files.writeString(file.toPath(), CONFIGURATION);
            PalioServer.start(file);
        }
        return PalioServer.getInstance("test");
    }

    /** Stores a Groovy object (TYPE_ID 101) under the id and code, and drops it from the caches. */
    public static void object(long id, String code, String source) throws Exception {
        Instance instance = instance();
        instance.getPalioConnector().write("delete from P_OBJECTS where ID = ?", new Object[] {id});
        instance.getPalioConnector().write("insert into P_OBJECTS (ID, CODE, NAME, TAG, TYPE_ID) values (?, ?, ?, ?, 101)",
                new Object[] {id, code, code, source});
        instance.clear(Instance.OBJECT, id);
    }

    /** Stores a page whose body is the object, with the flags Y/N given for IS_PROTECTED, REQ_UNIQUE_ID and NO_CHECKSUM. */
    public static void page(long id, String code, Long bodyObjectID, String isProtected, String reqUniqueID, String noChecksum) throws Exception {
        Instance instance = instance();
        instance.getPalioConnector().write("delete from P_PAGES where ID = ?", new Object[] {id});
        instance.getPalioConnector().write("insert into P_PAGES (ID, CODE, NAME, P_OBJECT_ID_BODY, IS_PROTECTED, REQ_UNIQUE_ID, IS_BINARY, NO_CHECKSUM,"
                + " LANG_CATEGORY_CODE) values (?, ?, ?, ?, ?, ?, 'N', ?, 'N')", new Object[] {id, code, code, bodyObjectID, isProtected, reqUniqueID, noChecksum});
        instance.clear(Instance.PAGE, id);
    }
}
