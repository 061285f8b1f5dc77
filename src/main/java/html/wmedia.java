/*
 * Streams one stored media record, or its thumbnail, as an HTTP response for a named Palio
 * instance. The request charset is set first, then the instance and record ID are resolved. When
 * run.instanceEnabled accepts the instance, the query checksum is verified and a PMedia is built
 * over the chosen table. Its timestamp then decides between a 304 reply and sending headers plus
 * content. Palio errors are rendered through run.mainErrorFormat, and the output stream is closed
 * on every path.
 */
package html;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.PalioConfig;
import palio.pelements.PMedia;

/**
 * Servlet for obtaining medias. This servlet may be used to 
 * obtain media content from database table "W_MEDIA"
 * or thumbnail from "W_MEDIA_THUMBNAILS".
 * 
 * Parameters:
 * <ul>
 * <li><code>_Instance</code></li>
 * <li><code>_Connector</code></li>
 * <li><code>_ID</code> - record ID in database
 * <li><code>_Thumb</code> - true for thumbnail
 * <li><code>_AsAttachment</code> - overrides the media's attachment setting
 * </ul>
 * <br>
 * <code><img src="wmedia.html?_Instance=DEMO&_ID=6050&_Thumb=true"></code>
 */
public final class wmedia extends HttpServlet {
protected final void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    req.setCharacterEncoding(PalioConfig.getCharset());
    String asAttachmentParam = req.getParameter("_AsAttachment");
    resp.setCharacterEncoding(PalioConfig.getCharset());
    ServletOutputStream out = resp.getOutputStream();

    try {
        String instanceName = req.getParameter("_Instance");
        // The thread is renamed with the instance and client address while the request runs, and
        // reset to a fixed name at the end.
        Thread.currentThread().setName("evvoTix - "+instanceName+" - html.wmmedia - "+req.getRemoteAddr());

        String connectorName = req.getParameter("_Connector");
        Instance instance = PalioServer.getInstance(instanceName);
        Long ID = Long.valueOf(req.getParameter("_ID"));

        if (run.instanceEnabled(instance, req)) {
            Utils.HTTPverifyCheckSum(instance, req.getQueryString());
            PMedia media;
            // Boolean.valueOf gives false for a missing _Thumb; the connector defaults to "data"
            // in both branches.
            if (Boolean.valueOf(req.getParameter("_Thumb")).booleanValue()) {
                media = new PMedia(instance, connectorName!=null ? connectorName : "data", "W_MEDIA_THUMBNAILS", "ID", "'thumb.img'", null, "MIME_TYPE", "LAST_UPDATED", "DOC_SIZE", "CONTENT", ID);
            } else {
                // The MIME type comes from a subquery on P_MIME_TYPES using the record's type ID.
                media = new PMedia(instance, connectorName!=null ? connectorName : "data", "W_MEDIA M", "M.ID", "M.FILE_NAME", null, "(select VALUE from P_MIME_TYPES where ID=M.P_MIME_TYPE_ID)", "LAST_UPDATED", "DOC_SIZE", "CONTENT", ID);
            }

            // getDateHeader returns -1 when the header is absent, so such a request gets the full
            // content unless the media timestamp is also -1.
            long lastModifiedSince = req.getDateHeader("If-Modified-Since");
            long lastModified = media.getLastUpdated().getTime();

            if (lastModified == lastModifiedSince) {
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            } else {
                resp.setCharacterEncoding(PalioConfig.getCharset());
                resp.setDateHeader("Last-Modified", lastModified);
                
                // An absent _AsAttachment keeps the media's own setting; any value other than a
                // case-insensitive "true" means inline.
                boolean asAttachment = asAttachmentParam==null ? media.asAttachment() : Boolean.parseBoolean(asAttachmentParam);
                String attachment = asAttachment ? "attachment" : "inline";
                        
                if (media.getFileName()!=null) {
                    resp.setHeader("Content-disposition", attachment+"; filename="+media.getFileName());
                } else {
                    resp.setHeader("Content-disposition", attachment);
                }
                if (media.getMimeType()!=null) {
                    resp.setContentType(media.getMimeType());
                }
                // A size of zero or less leaves Content-Length unset.
                if (media.getSize()>0) {
                    resp.setContentLength((int)media.getSize());
                }
                out.write(media.getContent());
                out.flush();
            }
        } else { 
            // When run.instanceEnabled rejects the instance, the not-found error text ends with
            // the requested instance name.
            run.mainErrorFormatNotFound(resp, Messages.getLabel("Error.NoInstance")+instanceName);
        }
    } catch (PalioException ex) {
        run.mainErrorFormat(resp, Messages.getLabel("Error.Name"), ex.getMessage(), ex.getCode(), null);
    } finally {
        out.close();
    }
    Thread.currentThread().setName("Empty-html.wmedia");
}
}
