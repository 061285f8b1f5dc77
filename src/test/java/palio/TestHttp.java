package palio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Runs the html servlets (and the web services at /services/*) in an embedded Jetty on a free loopback port, over the instance of
 * TestServer (html.run's own start is skipped: TestServer has started the server).
 */
public class TestHttp {

    /**
     * Set once by the first url() call; later calls reuse the running server.
     */
    private static String base;

    /** A response: status, headers and body. */
    public static class Reply {
        public int status;
        public Map<String, java.util.List<String>> headers;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            // Only the first value of a repeated header is returned; null when the header is
            // absent.
            return headers.containsKey(name) ? headers.get(name).get(0) : null;
        }
    }

    /** The URL of the servlet path (e.g. "html.run?...") on the test server. */
    public static synchronized String url(String path) throws Exception {
        if (base == null) {
            // The instance is started first, because the servlets serve it.
            TestServer.instance();
            // Port 0 lets the system pick a free port; the real port is read from the connector
            // after the start.
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            ServletContextHandler context = new ServletContextHandler();
            // init() is emptied so html.run does not start the server a second time.
            context.addServlet(new ServletHolder(new html.run() {
                private static final long serialVersionUID = 1L;

                @Override
                public void init() {
                }
            }), "/html.run");
            // A servlet class that is not in the build is skipped.
            for (String name : new String[] {"info", "imgbuff", "resource", "script", "media", "wmedia", "ads"}) {
                try {
                    context.addServlet(Class.forName("html." + name).asSubclass(javax.servlet.Servlet.class), "/html." + name);
                } catch (ClassNotFoundException notInTheBuild) {
                }
            }
            context.addServlet(html.media.class, "/media/*");
            context.addServlet(palio.webservices.WebServicesServlet.class, "/services/*");
            server.setHandler(context);
            server.start();
            base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        }
        return base + path;
    }

    /** The servlet path with its query signed for instance "test", as the Page module signs URLs. */
    public static String signed(String path) throws Exception {
        StringBuilder url = new StringBuilder(path);
        // The checksum covers the text after '?'. Without a '?', indexOf gives -1, so the offset
        // is 0 and the whole path is signed.
        return Utils.HTTPaddCheckSum(TestServer.instance().getSID(), url, url.indexOf("?") + 1);
    }

    /** GETs the URL (relative to the server or absolute), with the request headers given as name, value pairs. */
    public static Reply get(String url, String... headers) throws Exception {
        return send(url, null, headers);
    }

    /** POSTs the body (e.g. a form) to the URL, with the request headers given as name, value pairs. */
    public static Reply post(String url, String body, String... headers) throws Exception {
        return send(url, body, headers);
    }

    private static Reply send(String url, String body, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith("http") ? url : url(url)).openConnection();
        // Redirects are not followed, so the tests see the 3xx status itself.
        connection.setInstanceFollowRedirects(false);
        // Headers are read in name, value pairs; an odd trailing name is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            // Writing a body makes the request a POST.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        reply.headers = connection.getHeaderFields();
        // For statuses of 400 and above the body comes from the error stream; it can be null, and
        // then the body is empty.
        InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null)
            in.transferTo(out);
        reply.body = out.toByteArray();
        return reply;
    }
}
