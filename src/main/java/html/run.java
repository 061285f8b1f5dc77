package html;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.Logger;
import palio.PalioException;
import palio.PalioServer;
import palio.config.PalioConfig;

/**
 * The page servlet (html.run). Loaded first (load-on-startup 1): init() starts the server from
 * the configuration file named by the init parameter "configuration" (a path in the web
 * application, or a file path) and destroy() closes the instances. It also holds the checks and
 * error pages that every html servlet uses.
 */
public class run extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void init() throws ServletException {
        String name = getInitParameter("configuration");
        if (name == null)
            throw new ServletException("html.run needs the init parameter \"configuration\"");
        String real = getServletContext().getRealPath(name);
        File file = real != null && new File(real).isFile() ? new File(real) : new File(name);
        try {
            PalioServer.start(file);
        } catch (PalioException ex) {
            throw new ServletException("The server cannot start from " + file, ex);
        }
    }

    @Override
    public void destroy() {
        PalioServer.stop();
    }

    /** True when the instance exists, is running and serves the host the request was sent to. */
    public static boolean instanceEnabled(Instance instance, HttpServletRequest request) {
        return instance != null && instance.isStateMinimumAt(InstanceLifeCycleState.RUNNING) && instance.isEnabled(request.getServerName());
    }

    public static void mainErrorFormatNotFound(HttpServletResponse response, String message) throws IOException {
        mainErrorFormat(response, "Not found", message, HttpServletResponse.SC_NOT_FOUND, null);
    }

    /**
     * Answers with an HTML error page of the title and message and the status code (500 when the
     * code is no HTTP error code); the exception, if any, is logged, not shown. Written through
     * the output stream, which a servlet may already have taken.
     */
    public static void mainErrorFormat(HttpServletResponse response, String title, String message, int code, Throwable ex) throws IOException {
        if (ex != null)
            Logger.error(null, title + ": " + message, ex);
        if (response.isCommitted())
            return;
        String charset = PalioConfig.getCharset();
        response.setStatus(code >= 400 && code < 600 ? code : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("text/html; charset=" + charset);
        String page = "<html><head><title>" + escape(title) + "</title></head><body><h3>" + escape(title) + "</h3><p>" + escape(message) + "</p></body></html>";
        OutputStream out = response.getOutputStream();
        out.write(page.getBytes(Charset.forName(charset)));
        out.flush();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
