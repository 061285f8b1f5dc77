package html;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.Logger;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.PalioConfig;
import palio.modules.Palio;
import palio.modules.Text;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PSession;

/**
 * The page servlet (html.run). Loaded first (load-on-startup 1): init() starts the server from
 * the configuration file named by the init parameter "configuration" (a path in the web
 * application, or a file path) and destroy() closes the instances. It also holds the checks and
 * error pages that every html servlet uses.
 * <p>
 * A request {@code html.run?_Instance&_PageID[&_Action][&_UniqueID][&_SessionID&_SessionKey][&_LoginID]...&_CheckSum}
 * (the URLs of the Page module) serves the page (the default page without _PageID): the query's
 * checksum is checked unless the page has NO_CHECKSUM or the query names only _Instance and
 * _PageID (an entry URL); the session comes from the URL or the instance's cookies;
 * {@code _Action=Login} logs in with the posted {@code _Login}, {@code _Password} (and
 * {@code _RegionID}), {@code _Action=Logout} logs out. A page the session may not open, or a
 * failed login, serves the page _LoginID names instead (a failed login is its
 * {@link Current#getLastException()}), else the error page. Then the page's header and body
 * objects run, writing to the page in the content type of its mime type.
 */
public class run extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void init() throws ServletException {
        String name = getInitParameter("configuration");
        if (name == null)
            throw new ServletException("html.run needs the init parameter \"configuration\"");
        String real = getServletContext().getRealPath(name);
        // getRealPath can give null. A path in the web application is used only when it names an
        // existing file; otherwise the name is taken as a file path.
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

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        execute(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        execute(request, response);
    }

    private void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // This must come before the first getParameter, or parameters are decoded in the
        // container's default encoding.
        request.setCharacterEncoding(PalioConfig.getCharset());
        String instanceName = request.getParameter("_Instance");
        Instance instance = PalioServer.getInstance(instanceName);
        // This returns before the try, so no capacity is reserved and the finally block does not
        // run.
        if (!instanceEnabled(instance, request)) {
            mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance") + ": " + instanceName);
            return;
        }
        // The finally block resets the name, so a pooled thread does not keep this request's
        // label.
        Thread.currentThread().setName("evvoTix - " + instanceName + " - html.run - " + request.getRemoteAddr());
        Current current = null;
        try {
            try {
                instance.reserveCapacity();
            } catch (PalioException busy) {
                // The busy error reaches the outer catch, where the code makes the error page a
                // 503.
                busy.setCode(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                throw busy;
            }
            String pageParam = request.getParameter("_PageID");
            PPage page;
            try {
                // A non-numeric _PageID throws NumberFormatException, which this catch does not
                // take; the outer catch turns it into a 404.
                page = instance.getPage(pageParam != null ? Long.valueOf(pageParam) : null);
                if (page == null)
                    throw new PalioException(Messages.getLabel("Error.NoPage"), pageParam);
            } catch (PalioException noPage) {
                // The request is redirected to the default page only when an id was given, the
                // instance redirects HTML, and a default page exists; otherwise the answer is a
                // 404.
                if (pageParam != null && instance.isRedirectHTML() && instance.getDefaultPageID() != null)
                    response.sendRedirect(request.getRequestURI() + "?_Instance=" + instance.getName());
                else
                    mainErrorFormatNotFound(response, noPage.getMessage());
                return;
            }
            // A missing query string counts as an entry URL.
            if (!page.getNoChecksum() && !isEntry(request.getQueryString()))
                Utils.HTTPverifyCheckSum(instance, request.getQueryString());
            String ip = request.getRemoteAddr();
            Map<String, String> headers = null;
            // Only the headers the instance lists are copied, and an absent header maps to null.
            // The map stays null when none are listed.
            if (instance.getRequestHeaders() != null) {
                headers = new HashMap<String, String>();
                for (String name : instance.getRequestHeaders().keySet())
                    headers.put(name, request.getHeader(name));
            }
            PSession session = session(instance, request);
            String action = request.getParameter("_Action"), loginID = request.getParameter("_LoginID");
            PalioException loginError = null;
            // Logout without a live session is ignored.
            if ("Logout".equals(action) && session != null) {
                session.logout();
                session = null;
            } else if ("Login".equals(action)) {
                try {
                    String user = request.getParameter("_Login"), region = request.getParameter("_RegionID");
                    // A missing _Login is handled like any failed login.
                    if (user == null)
                        throw new PalioException("BadLogin");
                    // A non-numeric _RegionID escapes this catch and ends as a 404.
                    session = region == null ? instance.login(user, request.getParameter("_Password"), ip, headers, session)
                            : instance.login(user, request.getParameter("_Password"), ip, headers, session, Long.valueOf(region), page.getID());
                    instance.addCookieSession(response, session);
                } catch (PalioException ex) {
                    // The earlier session is kept; the error picks the login page below.
                    loginError = ex;
                }
            }
            // The login page replaces the requested one and must itself be open to the same,
            // possibly null, session; otherwise the answer is a 403 carrying the login error when
            // there is one.
            if (loginError != null || !page.canAccess(session)) {
                PPage loginPage = loginID != null ? instance.getPage(Long.valueOf(loginID)) : null;
                if (loginPage == null || !loginPage.canAccess(session))
                    throw new PalioException(HttpServletResponse.SC_FORBIDDEN, loginError != null ? loginError.getMessage() : Messages.getLabel("Error.NoAccess"));
                page = loginPage;
            } else if (page.reqUniqueID()) {
                String uid = request.getParameter("_UniqueID");
                if (uid == null || !instance.checkUniqueID(Long.valueOf(uid)))
                    throw new PalioException(HttpServletResponse.SC_CONFLICT, Messages.getLabel("Error.UniqueID"));
            }

            current = new Current(instance, ErrorFormatter.HTML, "html", page, request, response, request.getParameterMap(), session, ip, headers,
                    request.getScheme(), host(request), request.getRequestURI(), request.getQueryString());
            if (loginID != null)
                current.setGlobalParam("_LoginPageID", loginID);
            // This is null when no login was tried or the login succeeded.
            current.setLastException(loginError);
            PMimeType mimeType = page.getMimeTypeID() != null ? instance.getMimeType(page.getMimeTypeID()) : null;
            String contentType = mimeType != null ? mimeType.getValue() : "text/html";
            response.setContentType(contentType);
            // A binary page takes the byte stream, so no writer exists; errors then go through
            // mainErrorFormat, which writes to that same stream.
            if (page.isBinary())
                current.setOutputStream(response.getOutputStream());
            else {
                // A charset already given by the mime type is left as it is.
                if (!contentType.toLowerCase().contains("charset="))
                    response.setCharacterEncoding(PalioConfig.getCharset());
                current.setWriter(response.getWriter());
            }
            current.fireExecutionStarted();
            runObject(instance, page.getHeaderObjectID());
            runObject(instance, page.getBodyObjectID());
            if (current.getWriter() != null)
                current.getWriter().flush();
        } catch (Throwable ex) {
            if (current == null || current.getWriter() == null) {
                // Examples: a PalioException keeps its code (503 when busy), a bad numeric id
                // gives 404, anything else gives 500. For 4xx codes the exception is passed as
                // null, so it is not logged.
                int code = ex instanceof PalioException ? ((PalioException) ex).getCode() : ex instanceof NumberFormatException ? 404 : 500;
                mainErrorFormat(response, Messages.getLabel("Error.Name"), ex.getMessage(), code, code >= 400 && code < 500 ? null : ex);
            } else {
                // When nothing has been sent yet, the partial page is dropped and the status
                // becomes 500. Once the response is committed, the error is appended to what was
                // already sent.
                if (!response.isCommitted()) {
                    response.resetBuffer();
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                // The stack trace is shown only when the instance does not restrict exceptions.
                current.writeError(Messages.getLabel("Error.Name"), null, ex.getMessage(), null, ex, !instance.isRestrictExceptions());
            }
        } finally {
            // A visit counts only once a Current exists, even if the page then fails.
            if (current != null && instance.isPageStatistic())
                countVisit(instance, current.getPageID());
            // The nested finally releases capacity and resets the name even when clearing
            // resources throws.
            try {
                instance.clearThreadResources();
            } finally {
                instance.releaseCapacity();
                Thread.currentThread().setName("Empty-html.run");
            }
        }
    }

    /** Runs the object of the id (none when null) in the current request. */
    private static void runObject(Instance instance, Long id) throws PalioException {
        // A page without a header or body object skips that part.
        if (id == null)
            return;
        PObject object = instance.getObject(id);
        if (object == null)
            throw new PalioException(Messages.getLabel("Error.NoObject"), id);
        Palio.execute(object, null);
    }

    /**
     * The live session of the request's _SessionID and _SessionKey, with the instance's cookies:
     * both from the cookies when the URL has none (sessionCookies without sessionUrl), or the key
     * from the cookie of the id (sessionCookies with sessionUrl). Null when there is none, when it
     * timed out, or when the instance binds sessions to their IP and the request comes from another.
     */
    private static PSession session(Instance instance, HttpServletRequest request) {
        String id = request.getParameter("_SessionID"), key = request.getParameter("_SessionKey");
        if (instance.isSessionCookies()) {
            // Both values come from cookies only when the URL has no id and the instance does not
            // use URL sessions.
            if (id == null && !instance.isSessionUrl()) {
                id = cookie(request, instance.getCookieSessionID());
                key = cookie(request, instance.getCookieSessionKey());
            } else if (id != null && key == null)
                key = cookie(request, instance.getCookieSession(id));
        }
        // A non-numeric _SessionID throws NumberFormatException, which reaches execute's catch as
        // a 404.
        PSession session = id != null ? instance.getSession(Long.valueOf(id), key) : null;
        // A timed-out session is logged out before the liveness check.
        if (session != null && session.isTimeOut())
            session.logout();
        // The IP check is an exact string comparison with the address the session was made from.
        if (session == null || !session.isAlive() || instance.isSessionStaticIP() && !request.getRemoteAddr().equals(session.getClientIP()))
            return null;
        return session;
    }

    private static String cookie(HttpServletRequest request, String name) {
        // getCookies gives null when the request has no cookies. The first cookie of the name
        // wins.
        if (request.getCookies() != null)
            for (Cookie cookie : request.getCookies())
                if (cookie.getName().equals(name))
                    return cookie.getValue();
        return null;
    }

    /** Whether the query names no parameter but _Instance and _PageID. */
    private static boolean isEntry(String query) {
        // Example: "_Instance=a&_PageID=5" is an entry; adding "&x=1" is not, and neither is an
        // empty pair such as "a&&b".
        if (query != null)
            for (String pair : query.split("&")) {
                String name = pair.split("=", 2)[0];
                if (!name.equals("_Instance") && !name.equals("_PageID"))
                    return false;
            }
        return true;
    }

    /** The host the request was sent to, with the port when it is not the scheme's default. */
    private static String host(HttpServletRequest request) {
        int port = request.getServerPort();
        // Examples: https on 443 gives "host", https on 8443 gives "host:8443", and http on 443
        // gives "host:443".
        return port <= 0 || port == ("https".equals(request.getScheme()) ? 443 : 80) ? request.getServerName()
                : request.getServerName() + ":" + port;
    }

    /** Adds one to the page's VISITED_COUNT and sets LAST_VISITED (pageStatistic). */
    private static void countVisit(Instance instance, Long pageID) {
        try {
            Object[] row = instance.getPalioConnector().readLine("select VISITED_COUNT from P_PAGES where ID = ?", new Object[] {pageID});
            // A missing row or a null count reads as 0, so the first visit writes 1.
            long count = row != null && row[0] != null ? ((Number) row[0]).longValue() : 0;
            instance.getPalioConnector().visitingPage(pageID, count + 1, new Date());
        } catch (PalioException ex) {
            // A failure is only logged; the page already sent is not affected.
            Logger.error(instance, "Page statistics of page " + pageID, ex);
        }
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
        // The exception is logged even when the response is already committed.
        if (ex != null)
            Logger.error(null, title + ": " + message, ex);
        // A committed response can take no new status or headers, so nothing more is written.
        if (response.isCommitted())
            return;
        String charset = PalioConfig.getCharset();
        response.resetBuffer();
        // Examples: 503 stays 503, while 0 or 200 becomes 500.
        response.setStatus(code >= 400 && code < 600 ? code : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("text/html; charset=" + charset);
        String page = "<html><head><title>" + escape(title) + "</title></head><body><h3>" + escape(title) + "</h3><p>" + escape(message) + "</p></body></html>";
        OutputStream out = response.getOutputStream();
        // The bytes are encoded in the charset that the content type declares.
        out.write(page.getBytes(Charset.forName(charset)));
        out.flush();
    }

    private static String escape(String text) {
        // A null title or message prints as nothing.
        return text == null ? "" : Text.toHTML(text);
    }
}
