/*
 * Serves a classpath file from the resources folder beside this class to an HTTP client of an
 * enabled instance, once the request's checksum is verified. It answers 304 when the client's
 * If-Modified-Since equals the server start time, and otherwise streams the bytes with a content
 * type and an inline disposition. A missing resource becomes a not-found page, and instance or
 * checksum errors go through run's error pages.
 */
package html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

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
 * Servlet to show internal resources like images.
 * Supported calling parameters:
 * <ul>
 * <li><code>_Instance</code>: identifying instance</li>
 * <li><code>_fileName</code>: name of resource relative to the <code>resources</code> directory</li>
 * <li><code>_mimeType</code>: optional MIME type of the resource</li>
 * </ul>
 * @see Utils#HTTPverifyCheckSum
 */
public class resource extends HttpServlet {

    protected final void service(final HttpServletRequest req ,final HttpServletResponse res) throws IOException {
        req.setCharacterEncoding(PalioConfig.getCharset());
        String instanceAlias = req.getParameter("_Instance");
        Thread.currentThread().setName("evvoTix - " + instanceAlias + " - html.resource - " + req.getRemoteAddr());
        try {
            Instance palioInstance = PalioServer.getInstance(instanceAlias);
            if (run.instanceEnabled(palioInstance, req)) {
                // The whole query string is verified before anything is read, so the file name and
                // MIME type are only taken from a signed query.
                Utils.HTTPverifyCheckSum(palioInstance, req.getQueryString());
                long dateOfIfModifiedSince = req.getDateHeader("If-Modified-Since");
                // For example, a start time of 1234567890750 ms gives 1234567890000.
                long dateOfLastModifiedTo = PalioServer.StartedDate.getTime() / 1000 * 1000; // HTTP dates have whole seconds
                // Every resource shares the server start time as its date, so after a restart
                // clients get full responses again.
                if (dateOfLastModifiedTo == dateOfIfModifiedSince) {
                    res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                }
                res.setCharacterEncoding(PalioConfig.getCharset());
                res.setDateHeader("Last-Modified", dateOfLastModifiedTo);
                String fileName = req.getParameter("_fileName");
                // The path is resolved relative to this class's package on the classpath.
                URL url = resource.class.getResource("resources/" + fileName);
                URLConnection con = url.openConnection();
                InputStream is = con.getInputStream();
                String mimeType = req.getParameter("_mimeType");
                res.setContentType(mimeType != null ? mimeType : con.getContentType());
                // Only the last path segment is kept, so "img/logo.png" is sent as "logo.png".
                res.setHeader("Content-disposition", "inline; filename=" + fileName.substring(fileName.lastIndexOf('/') + 1));
                OutputStream os = res.getOutputStream();
                byte[] buff = new byte[1024];
                int length;
                try {
                    // The copy runs in 1024-byte chunks; the finally closes the input even when a
                    // write fails.
                    while ((length = is.read(buff)) != -1) {
                        os.write(buff, 0, length);
                    }
                } finally {
                    is.close();
                }
                os.flush();
                os.close();
            } else {
                run.mainErrorFormatNotFound(res, Messages.getLabel("Error.NoInstance") + instanceAlias);
            }
        } catch (NullPointerException ex) {
            run.mainErrorFormatNotFound(res, Messages.getLabel("Error.NoResource"));
        } catch (PalioException ex) {
            run.mainErrorFormat(res, Messages.getLabel("Error.Name"), ex.getMessage(), ex.getCode(), null);
        }
        Thread.currentThread().setName("Empty-html.resource");
    }
}
