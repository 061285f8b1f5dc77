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
}
