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
import palio.modules.Newser;
import palio.pelements.PMedia;

/**
 * Servlet to show media.
 * Supported calling parameters:
 * <ul>
 * <li><code>_Instance</code>: identifying instance</li>
 * <li><code>_Option</code>: "NewserMedia" or "NewserImage" or "Palio" or "Thumbnail" or "Other" or "OtherString"</li>
 * <li><code>_FileName</code>: optional name for file downloaded from client.</li>
 * <li><code>_AsAttachment</code>: optional, true or false</li>
 * <li><code>_ID</code>: ID for media object</li>
 * <li><code>_Connector</code>: alias for connector keeping data about media</li>
 * <li><code>_tableName</code>: table name with media</li>
 * <li><code>_colID</code>: name of the ID column in <code>_tableName</code></li>
 * <li><code>_colFileName</code>: optional name of file name column in <code>_tableName</code></li>
 * <li><code>_colAsAttachment</code>: optional name of column keeping flag if
 * attachment or inline from column in <code>_tableName</code></li>
 * <li><code>_colMimeType</code>: optional name of column keeping MIME type from column in <code>_tableName</code></li>
 * <li><code>_colLastUpdated</code>: optional name of column keeping date of last change from column in <code>_tableName</code></li>
 * <li><code>_colSize</code>: optional name of column keeping size from column in <code>_tableName</code></li>
 * <li><code>_colContent</code>: name of column keeping data from column in <code>_tableName</code></li>
 * </ul>
 * @see PMedia
 * @see Utils#HTTPverifyCheckSum
 */
@SuppressWarnings("serial")
public final class media extends HttpServlet {

    /**
     * Resolves the requested media and enforces its checksum. A missing or unknown option is
     * reported as 404. Lookup failures from a path are also 404.
     */
    private PMedia getMedia(final Instance palioInstance, final HttpServletRequest req) throws PalioException {
        // a simple URL (Media.simpleUrl): /<instance>/<the code, its dots as folders>, signed over that path
        String path = req.getPathInfo();
        // Any path info forces the "Palio" option, so `_Option` is ignored for simple URLs.
        String option = path != null ? "Palio" : req.getParameter("_Option");
        if (option == null) {
            throw new PalioException(HttpServletResponse.SC_NOT_FOUND, Messages.getLabel("Error.NoResource"));
        }
        String ID = req.getParameter("_ID");
        if (path != null) {
            try {
                // Skips the instance segment and turns the remaining folders into a dotted code.
                // For example, "/shop/img/logo" gives "img/logo", which becomes "img.logo".
                ID = palioInstance.getElementByCodeCache().getMedia(path.substring(path.indexOf('/', 1) + 1).replace('/', '.')).toString();
            } catch (PalioException ex) {
                // Keeps the lookup message but reports it as 404 rather than the original code.
                throw new PalioException(HttpServletResponse.SC_NOT_FOUND, ex.getMessage());
            }
        }
        PMedia media = null;
        // The checksum for "Palio" is checked only after loading, because the media itself decides
        // whether one is required.
        if (option.equals("Palio")) {
            media = palioInstance.getMedia(Long.valueOf(ID));
        } else {
            // Table and column names of the query come from the request: verified before any read
            Utils.HTTPverifyCheckSum(palioInstance, req.getQueryString());
            // For the Newser options, a missing connector falls back to the module's default. For
            // the other options it is passed on as null.
            String connector = req.getParameter("_Connector");
            if (option.equals("NewserImage")) {
                // Fixed Newser table layout. "SOURCE" serves as the file name column, and there is
                // no attachment column.
                media = new PMedia(
                        palioInstance,
                        connector != null ? connector
                        : ((Newser) palioInstance.getModule("newser")).getDefaultConnector(),
                        "n_images", "ID", "SOURCE", null, "MIME_TYPE", "LAST_UPDATED", "DOC_SIZE", "CONTENT",
                        Long.valueOf(ID));
            } else if (option.equals("NewserMedia")) {
                media = new PMedia(
                        palioInstance,
                        connector != null ? connector
                        : ((Newser) palioInstance.getModule("newser")).getDefaultConnector(),
                        "n_media", "ID", "SOURCE", null, "MIME_TYPE", "LAST_UPDATED", "DOC_SIZE", "CONTENT",
                        Long.valueOf(ID));
            } else if (option.equals("Thumbnail")) {
                // Same as "Other" plus scaling settings. Width, height, quality and interpolation
                // must all be present and numeric.
                media = new PMedia(
                        palioInstance,
                        connector,//connector
                        req.getParameter("_tableName"),//tableName
                        req.getParameter("_colID"),//colPK
                        req.getParameter("_colFileName"),//colFileName
                        req.getParameter("_colAsAttachment"),//colAsAttachment
                        req.getParameter("_colMimeType"),//colMimeType
                        req.getParameter("_colLastUpdated"),//colLastUpdated
                        req.getParameter("_colSize"), //colSize
                        req.getParameter("_colContent"),//colContent
                        Long.valueOf(ID),//ID
                        Long.valueOf(req.getParameter("_width")),//width
                        Long.valueOf(req.getParameter("_height")),//height
                        Long.valueOf(req.getParameter("_quality")),//quality
                        Long.valueOf(req.getParameter("_interpolationType")));//interpolationType
            } else if (option.equals("Other")) {
                media = new PMedia(
                        palioInstance,
                        connector,//connector
                        req.getParameter("_tableName"),//tableName
                        req.getParameter("_colID"),//colPK
                        req.getParameter("_colFileName"),//colFileName
                        req.getParameter("_colAsAttachment"),//colAsAttachment
                        req.getParameter("_colMimeType"),//colMimeType
                        req.getParameter("_colLastUpdated"),//colLastUpdated
                        req.getParameter("_colSize"), //colSize
                        req.getParameter("_colContent"),//colContent
                        Long.valueOf(ID));//ID
            } else if (option.equals("OtherString")) {
                // The ID is passed as a string, for tables whose key is not numeric.
                media = new PMedia(
                        palioInstance,
                        connector,//connector
                        req.getParameter("_tableName"),//tableName
                        req.getParameter("_colID"),//colPK
                        req.getParameter("_colFileName"),//colFileName
                        req.getParameter("_colAsAttachment"),//colAsAttachment
                        req.getParameter("_colMimeType"),//colMimeType
                        req.getParameter("_colLastUpdated"),//colLastUpdated
                        req.getParameter("_colSize"), //colSize
                        req.getParameter("_colContent"),//colContent
                        ID);//ID
            }
        }
        // Reached when the option matches none of the known values.
        if (media == null) {
            throw new PalioException(HttpServletResponse.SC_NOT_FOUND, Messages.getLabel("Error.NoResource"));
        }
        if (option.equals("Palio") && !media.getNoChecksum()) {
            // For a simple URL, the signed text is the path, "&", then the query string. For
            // example, "/shop/img/logo" with "a=1" gives "/shop/img/logo&a=1".
            Utils.HTTPverifyCheckSum(palioInstance, path != null ? path + "&" + req.getQueryString() : req.getQueryString());
        }
        return media;
    }

    @Override
    protected final void service(final HttpServletRequest request ,final HttpServletResponse response)
            throws IOException {
        request.setCharacterEncoding(PalioConfig.getCharset());
        String fileName = request.getParameter("_FileName");
        String asAttachment = request.getParameter("_AsAttachment");
        // The first path segment names the instance: "/shop/img/logo" gives "shop". Without path
        // info, `_Instance` is used.
        String instanceAlias = request.getPathInfo() != null ? request.getPathInfo().substring(1).split("/")[0] : request.getParameter("_Instance");
        // The thread name carries instance and client address for diagnostics while the request
        // runs.
        Thread.currentThread().setName("evvoTix - " + instanceAlias + " - html.media - " + request.getRemoteAddr());
        try {
            Instance palioInstance = PalioServer.getInstance(instanceAlias);
            if (run.instanceEnabled(palioInstance, request)) {
                PMedia media = getMedia(palioInstance, request);
                // Without the header this is -1, which never equals a real time.
                long dateOfIfModifiedSince = request.getDateHeader("If-Modified-Since");
                // Media without a last-updated date gets the current time, so it is always sent in
                // full.
                long dateOfLastModifiedTo = System.currentTimeMillis();
                if (media.getLastUpdated() != null)
                    dateOfLastModifiedTo = media.getLastUpdated().getTime();
                // Only an exact match answers 304.
                if (dateOfLastModifiedTo == dateOfIfModifiedSince) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                }
                response.setCharacterEncoding(PalioConfig.getCharset());
                response.setDateHeader("Last-Modified", dateOfLastModifiedTo);
                if (fileName == null) {
                    fileName = media.getFileName();
                }
                // A request value overrides the media's own flag. Anything other than "true",
                // ignoring case, means inline.
                boolean attachment = (asAttachment == null ? media.asAttachment() : Boolean.parseBoolean(asAttachment));
                String asAtt = (attachment ? "attachment" : "inline");
                if (fileName != null) {
                    response.setHeader("Content-disposition", asAtt + "; filename=" + fileName);
                } else {
                    response.setHeader("Content-disposition", asAtt);
                }

                if (media.getMimeType() != null) {
                    response.setContentType(media.getMimeType());
                }
                // A size of zero or less leaves Content-Length unset.
                if (media.getSize() > 0) {
                    response.setContentLength((int) media.getSize());
                }

                ServletOutputStream os = response.getOutputStream();
                // write errors are ignored
                try {
                    // A failed write, such as a client that went away, is dropped, and the stream
                    // is still closed below.
                    os.write(media.getContent());
                    os.flush();
                } catch (IOException isoe) {
                }
                os.close();
            } else {
                run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance") + instanceAlias);
            }
        } catch (PalioException ex) {
            // The exception's own code becomes the status of the error page.
            run.mainErrorFormat(response, Messages.getLabel("Error.Name"), ex.getMessage(), ex.getCode(), null);
        }
        Thread.currentThread().setName("Empty-html.media");
    }
}
