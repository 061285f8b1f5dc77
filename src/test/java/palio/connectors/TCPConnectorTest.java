/*
 * Sends text and bytes through a TCP connector to a loopback server run by a thread of the test.
 * That server records each request and answers some of them. Connectors are built by connector(),
 * added to the test instance and initialised; the server starts once before the tests and closes
 * after them. The tests also check that a closed port, a server that never answers and one that
 * closes without answering each end in a PalioException.
 */
package palio.connectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestServer;

/**
 * A TCP connector added to the test instance, against a loopback server that records what it gets
 * and answers a request starting with "ping" with "pong " and the request, then closes the socket; it
 * closes without answering one starting with "quit".
 */
public class TCPConnectorTest {

    /**
     * Filled by the server thread and drained by the test thread, so it is a blocking queue.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private static ServerSocket server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 takes a free port, with a backlog of 10 on the loopback address.
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        // Serves one connection at a time. Each read of up to 1024 bytes counts as one request, so
        // a request must arrive in a single read.
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[1024];
                    // read returns -1 when the client closes, which ends the loop and the
                    // connection.
                    for (int n; (n = in.read(buffer)) > 0;) {
                        String request = new String(buffer, 0, n, StandardCharsets.UTF_8);
                        if (request.startsWith("quit"))
                            break;
                        received.add(request);
                        if (request.startsWith("ping")) {
                            socket.getOutputStream().write(("pong " + request).getBytes(StandardCharsets.UTF_8));
                            break;
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // A daemon thread does not keep the JVM running after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    private static TCPConnector connector(String name, int port) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("charset", "UTF-8");
        // The timeout bounds how long a read waits for an answer;
        // silentOrClosingServerGivesAnError depends on it.
        properties.setProperty("timeout", "2");
        Instance instance = TestServer.instance();
        TCPConnector tcp = (TCPConnector) Connector.getConnector(null, name, "tcp://127.0.0.1:" + port, properties, 0, false, false, false);
        instance.addConnector(name, tcp);
        tcp.setInstance(instance);
        tcp.init();
        return tcp;
    }

    @Test(timeout = 20000)
    public void sendsAndReceivesOverPooledSockets() throws Exception {
        TCPConnector tcp = connector("tcp", server.getLocalPort());
        // The charset property is UTF-8, so the non-ASCII letters must arrive as sent.
        tcp.write("hello żółw");
        assertEquals("hello żółw", received.poll(5, TimeUnit.SECONDS));
        // The server answers "pong " plus the request and then closes the socket, so the reply is
        // "pong ping".
        assertEquals("pong ping", tcp.read("ping"));
        // The byte form of read sends and returns raw bytes; the text is ASCII, so getBytes gives
        // the same bytes in any default charset.
        assertArrayEquals("pong ping 2".getBytes(), tcp.read("ping 2".getBytes()));

        // The port of a socket that was opened and closed at once has nothing listening on it, so
        // connecting must fail.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        try {
            connector("tcpNone", closed.getLocalPort()).read("ping");
            fail();
        } catch (PalioException e) {
            // no connection
        }
    }

    /** With timeout=2, a server that never answers and one that closes without answering give an error. */
    @Test(timeout = 10000)
    public void silentOrClosingServerGivesAnError() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // The silent server takes connections into its backlog and never reads or answers. The
            // main server closes on "quit" without a word. Both must end in a PalioException.
            for (TCPConnector tcp : new TCPConnector[] {connector("tcpSilent", silent.getLocalPort()), connector("tcpQuit", server.getLocalPort())})
                try {
                    tcp.read("quit");
                    fail();
                } catch (PalioException e) {
                    // no answer
                }
        }
    }
}
