/*
 * Runs Apache FtpServer on a free loopback port with one user, adds three FTP connectors to the
 * test instance and drives the ftp module through them. The server's command table is replaced so
 * that ALLO gets a reply and STOR or RETR can be cut off once when cutNext is set; cut does the
 * cutting. The tests share the server's home directory, so each one removes what it made.
 * storesListsRenamesRetrievesAndDeletes expects that directory to be empty at its end.
 */
package palio.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.RETR;
import org.apache.ftpserver.command.impl.STOR;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestServer;
import palio.connectors.Connector;

/** The ftp module through FTP connectors added to the test instance, against Apache FtpServer on a free port. */
public class FTPTest {

    private static FtpServer server;
    private static File home;
    private static FTP ftp;
    /** When set, the next STOR or RETR is cut off: the server closes its control connection after the data. */
    private static final AtomicBoolean cutNext = new AtomicBoolean();

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("ftp").toFile();
        BaseUser user = new BaseUser();
        user.setName("bob");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        // WritePermission lets bob store, rename, delete and make directories.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        FtpServerFactory factory = new FtpServerFactory();
        // The connector sends ALLO before a store; FtpServer lacks it, so it answers as vsftpd and ProFTPD do.
        CommandFactoryFactory commands = new CommandFactoryFactory();
        commands.addCommand("ALLO", (session, context, request) -> session.write(new DefaultFtpReply(202, "ALLO command ignored.")));
        commands.addCommand("STOR", (session, context, request) -> {
            // getAndSet clears the flag as it reads it, so only one command is cut.
            if (cutNext.getAndSet(false)) cut(session, true); else new STOR().execute(session, context, request);
        });
        commands.addCommand("RETR", (session, context, request) -> {
            if (cutNext.getAndSet(false)) cut(session, false); else new RETR().execute(session, context, request);
        });
        factory.setCommandFactory(commands.createCommandFactory());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        // bob is saved into the server's user manager before the server starts.
        factory.getUserManager().save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();
        // The real port is read from the listener after start, since 0 was asked for.
        int port = factory.getListener("default").getPort();
        Instance instance = TestServer.instance();
        // "ftpBadLogin" gets the wrong password, and "ftpCut" is kept apart for the cut-off
        // transfers.
        addConnector(instance, "ftp", port, "secret");
        addConnector(instance, "ftpBadLogin", port, "wrong");
        addConnector(instance, "ftpCut", port, "secret");
        ftp = (FTP) instance.getModule("ftp");
    }

    /** Reads a STOR's data, or sends a RETR two bytes, then closes the control connection without a reply. */
    private static void cut(FtpIoSession session, boolean store) throws IOException {
        // The 150 reply tells the client to start the transfer before the data connection is used.
        session.write(new DefaultFtpReply(150, "Opening data connection."));
        try {
            DataConnection data = session.getDataConnection().openConnection();
            if (store) data.transferFromClient(session.getFtpletSession(), OutputStream.nullOutputStream());
            else data.transferToClient(session.getFtpletSession(), new ByteArrayInputStream(new byte[] {9, 9}));
        } catch (Exception ex) {
            // Any transfer failure is rethrown as IOException, the only checked exception this
            // method declares.
            throw new IOException(ex);
        }
        session.getDataConnection().closeDataConnection();
        // closeOnFlush drops the control connection once pending replies are written, so no
        // completion reply follows the data.
        session.closeOnFlush();
    }

    /**
     * The connector is registered under its name and given the instance, and init comes last.
     */
    static void addConnector(Instance instance, String name, int port, String password) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("user", "bob");
        properties.setProperty("password", password);
        // PASSIVE makes the client open the data connections to the server.
        properties.setProperty("transferType", "PASSIVE");
        Connector connector = Connector.getConnector(null, name, "ftp://127.0.0.1:" + port, properties, 0, false, false, false);
        instance.addConnector(name, connector);
        connector.setInstance(instance);
        connector.init();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void storesListsRenamesRetrievesAndDeletes() throws Exception {
        // Bytes cycle through all 256 values, so any altered byte shows in the comparison.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        File local = File.createTempFile("upload", ".bin");
        Files.write(local.toPath(), data);
        File text = File.createTempFile("upload", ".txt");
        Files.writeString(text.toPath(), "line 1\nline 2\n");

        ftp.makeDirectory("ftp", "dir");
        // The text file is stored without a type, and the binary one with "BINARY".
        ftp.storeFile("ftp", "dir/notes.txt", text.getPath());
        ftp.storeFile("ftp", "dir/data.bin", local.getPath(), "BINARY");
        List<String> names = Arrays.asList(ftp.listFiles("ftp", "dir"));
        assertEquals(2, names.size());
        assertTrue(names.containsAll(Arrays.asList("data.bin", "notes.txt")));
        assertEquals(data.length, ftp.getFileSize("ftp", "dir/data.bin"));
        // The stored text is read straight from the server's directory.
        assertEquals("line 1\nline 2\n", Files.readString(new File(home, "dir/notes.txt").toPath()));

        ftp.renameFile("ftp", "dir/data.bin", "dir/moved.bin");
        names = Arrays.asList(ftp.listFiles("ftp", "dir", true));
        assertTrue(names.contains("moved.bin") && !names.contains("data.bin"));
        File back = File.createTempFile("down", ".bin");
        ftp.retriveFile("ftp", "dir/moved.bin", back.getPath());
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));

        // Both remaining files are deleted so that the directory can be removed.
        for (String name : ftp.listFiles("ftp", "dir"))
            ftp.deleteFile("ftp", "dir/" + name);
        ftp.removeDirectory("ftp", "dir");
        assertEquals(0, home.list().length);
    }

    @Test
    public void wrongLoginIsRefused() throws Exception {
        try {
            ftp.listFiles("ftpBadLogin", "/");
            fail();
        } catch (PalioException e) {
            // 530 is the FTP reply for a failed login.
            assertTrue(e.getMessage(), e.getMessage().contains("530"));
        }
    }

    @Test
    public void retrievesBinaryAfterATextStore() throws Exception {
        // The CR LF inside the data would change if the retrieve ran in text mode after the text
        // store.
        byte[] data = {1, '\r', '\n', 2};
        Files.write(new File(home, "crlf.bin").toPath(), data);
        File local = File.createTempFile("down", ".bin");
        // The new temp file is empty, so this first stores an empty text file.
        ftp.storeFile("ftp", "empty.txt", local.getPath());
        ftp.retriveFile("ftp", "crlf.bin", local.getPath());
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        ftp.deleteFile("ftp", "crlf.bin");
        ftp.deleteFile("ftp", "empty.txt");
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions.
     */
    interface Call {
        void run() throws Exception;
    }

    private static void refused(Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (PalioException e) {
            // The message must contain a 4xx or 5xx reply code between spaces; (?s) lets the dots
            // cross line breaks.
            assertTrue(e.getMessage(), e.getMessage().matches("(?s).* [45]\\d\\d .*"));
        }
    }

    @Test
    public void refusedCommandsFail() throws Exception {
        File local = File.createTempFile("down", ".txt");
        refused(() -> ftp.retriveFile("ftp", "missing.txt", local.getPath()));
        refused(() -> ftp.storeFile("ftp", "missing/new.txt", local.getPath()));
        refused(() -> ftp.deleteFile("ftp", "missing.txt"));
        refused(() -> ftp.renameFile("ftp", "missing.txt", "other.txt"));
        refused(() -> ftp.makeDirectory("ftp", "missing/dir"));
        refused(() -> ftp.removeDirectory("ftp", "missing"));
    }

    @Test
    public void aCutOffTransferIsRepeatedWhole() throws Exception {
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 7);
        File local = File.createTempFile("upload", ".bin");
        Files.write(local.toPath(), data);
        // A refused command first makes the pool check this connection with SYST.
        refused(() -> ftp.deleteFile("ftpCut", "missing.txt"));
        // The next store sends its data but gets no reply, yet the server ends up with all 3000
        // bytes.
        cutNext.set(true);
        ftp.storeFile("ftpCut", "whole.bin", local.getPath(), "BINARY");
        assertArrayEquals(data, Files.readAllBytes(new File(home, "whole.bin").toPath()));
        File back = File.createTempFile("down", ".bin");
        // The cut retrieve sends only two bytes, yet the local file ends up holding the full data.
        cutNext.set(true);
        ftp.retriveFile("ftpCut", "whole.bin", back.getPath());
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        ftp.deleteFile("ftpCut", "whole.bin");
    }
}
