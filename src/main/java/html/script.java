/*
 * Answers a script request by checking the instance, the query checksum and, when given, the
 * session, then resolving _fileName inside the instance's canonical scripts folder. The file's
 * bytes are kept in the shared cache keyed by canonical path together with the modification time
 * they were read at, so a changed file is read again on its next request. A matching
 * If-Modified-Since gets 304 without a body; errors reuse the error pages of run.
 */
package html;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.PalioConfig;

/**
 * Serves the script files of an instance: {@code <base dir>/scripts/<instance>/<_fileName>}, at
 * the signed URLs of Page.jsURL ({@code script?_Instance&_fileName[&_SessionID&_SessionKey]} and
 * the checksum). With session parameters the session must be alive. Files are kept in
 * {@link #cache} and read again when they change.
 */
public class script extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** File path -> {Long last modified, byte[] content}. */
    public static final Map<String, Object[]> cache = new ConcurrentHashMap<String, Object[]>();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding(PalioConfig.getCharset());
        String instanceName = request.getParameter("_Instance");
        Thread.currentThread().setName("evvoTix - " + instanceName + " - html.script - " + request.getRemoteAddr());
        Instance instance = PalioServer.getInstance(instanceName);
        try {
            if (!run.instanceEnabled(instance, request)) {
                run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance") + instanceName);
                return;
            }
            // The whole query, session parameters included, must carry a valid checksum, so every
            // script URL has to be signed.
            Utils.HTTPverifyCheckSum(instance, request.getQueryString());
            String sessionID = request.getParameter("_SessionID");
            if (sessionID != null && instance.getSession(Long.valueOf(sessionID), request.getParameter("_SessionKey")) == null)
                throw new PalioException(403, "No such session");
            // Canonical form lets the containment test below compare real paths.
            File dir = new File(new File(PalioConfig.getBaseDir(), "scripts"), instance.getName()).getCanonicalFile();
            String fileName = request.getParameter("_fileName");
            File file = fileName == null ? dir : new File(dir, fileName).getCanonicalFile();
            // A missing _fileName resolves to the folder itself, which is no file, so it fails
            // here; a name resolving outside the folder (for example through "..") also fails the
            // prefix test and gets 404.
            if (!file.isFile() || !file.getPath().startsWith(dir.getPath() + File.separator)) {
                run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoResource"));
                return;
            }
            long modified = file.lastModified();
            Object[] entry = cache.get(file.getPath());
            // Reloads when the stored time differs from the file's, so an edited file replaces its
            // entry.
            if (entry == null || (Long) entry[0] != modified)
                cache.put(file.getPath(), entry = new Object[] {modified, Files.readAllBytes(file.toPath())});
            // HTTP dates have whole seconds, so both sides are compared in seconds: 5999 ms and
            // 5000 ms both give 5.
            if (request.getDateHeader("If-Modified-Since") / 1000 == modified / 1000) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            byte[] content = (byte[]) entry[1];
            response.setDateHeader("Last-Modified", modified);
            response.setContentType("text/javascript; charset=" + PalioConfig.getCharset());
            response.setContentLength(content.length);
            response.getOutputStream().write(content);
        } catch (NumberFormatException ex) {
            run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoResource"));
        } catch (PalioException ex) {
            run.mainErrorFormat(response, Messages.getLabel("Error.Name"), ex.getMessage(), ex.getCode(), null);
        } finally {
            Thread.currentThread().setName("Empty-html.script");
        }
    }
}
