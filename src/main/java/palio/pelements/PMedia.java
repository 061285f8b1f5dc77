package palio.pelements;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.connectors.SQLConnectable;

/**
 * A stored file (P_MEDIA, or a row of any table read through a connector): its content with the
 * headers it is served with (MIME type, file name, inline or attachment, last update).
 */
public class PMedia implements PElement {
    private static final long serialVersionUID = 1L;

    /**
     * Not serialized: after deserialization it is null until setInstance, and getMimeType needs it
     * whenever the type comes from mimeTypeID.
     */
    private transient Instance instance;
    private final Long ID;
    private final Long treeTypeID;
    private final Long mimeTypeID;
    private final String name;
    private final String fileName;
    private final boolean asAttachment;
    private final Date lastUpdated;
    private final long size;
    private final byte[] content;
    private final String description;
    private final boolean noChecksum;
    /** The MIME type read from a column (any table); null: that of mimeTypeID. */
    private String mimeType;

    /**
     * A media row of the palio tables.
     *
     * @param size the size in bytes (DOC_SIZE); null: the length of the content
     * @param noChecksum whether its URLs are served without a checksum
     */
    public PMedia(Instance instance, Long ID, Long treeTypeID, Long mimeTypeID, String name, String fileName,
            boolean asAttachment, Date lastUpdated, Long size, byte[] content, String description, boolean noChecksum) {
        this.instance = instance;
        this.ID = ID;
        this.treeTypeID = treeTypeID;
        this.mimeTypeID = mimeTypeID;
        this.name = name;
        this.fileName = fileName;
        this.asAttachment = asAttachment;
        this.lastUpdated = lastUpdated;
        // An explicit size wins, even when it differs from the content; without one the content's
        // length is used, and 0 with no content. E.g. a null size and 2048 bytes give 2048.
        this.size = size != null ? size.longValue() : content != null ? content.length : 0;
        this.content = content;
        this.description = description;
        this.noChecksum = noChecksum;
    }

    /**
     * The row of the table whose column colPK equals ID, read through the named connector (null:
     * "palio"). Each column argument is a column or an SQL expression over the table, which may
     * carry an alias ("W_MEDIA M", "M.FILE_NAME"); a null one leaves that value unset (no size: the
     * length of the content). An AS_ATTACHMENT value of Y or true means attachment.
     *
     * @throws PalioException (404) when there is no such row
     */
    public PMedia(Instance instance, String connector, String table, String colPK, String colFileName,
            String colAsAttachment, String colMimeType, String colLastUpdated, String colSize, String colContent, Long ID)
            throws PalioException {
        this(instance, read(instance, connector, table, colPK, ID, colFileName, colAsAttachment, colMimeType, colLastUpdated, colSize, colContent));
    }

    /** The same for a table whose key is a string. */
    public PMedia(Instance instance, String connector, String table, String colPK, String colFileName,
            String colAsAttachment, String colMimeType, String colLastUpdated, String colSize, String colContent, String ID)
            throws PalioException {
        this(instance, read(instance, connector, table, colPK, ID, colFileName, colAsAttachment, colMimeType, colLastUpdated, colSize, colContent));
    }

    /**
     * A thumbnail of the image in that row: scaled to width x height pixels and served as JPEG of
     * the quality (0-100). interpolationType: 1 nearest neighbour, 3 bicubic, otherwise bilinear.
     *
     * @throws PalioException (415) when the content is no image ImageIO reads
     */
    public PMedia(Instance instance, String connector, String table, String colPK, String colFileName,
            String colAsAttachment, String colMimeType, String colLastUpdated, String colSize, String colContent, Long ID,
            Long width, Long height, Long quality, Long interpolationType) throws PalioException {
        // width, height, quality and interpolationType must not be null; they are unboxed before
        // the row is read.
        this(instance, thumbnail(read(instance, connector, table, colPK, ID, colFileName, colAsAttachment, colMimeType, colLastUpdated,
                colSize, colContent), width.intValue(), height.intValue(), quality.intValue(), interpolationType.intValue()));
    }

    /** v: file name, attachment flag, MIME type, last update, size, content, id. */
    private PMedia(Instance instance, Object[] v) {
        // Only a Long key becomes the ID; a string key leaves it null. The flag matches Y or true
        // in any case after trimming (" y " is an attachment, "yes" is not). Any Number is taken
        // as the size, since a driver may return a numeric type other than Long.
        this(instance, v[6] instanceof Long ? (Long) v[6] : null, null, null, null, (String) v[0],
                v[1] != null && v[1].toString().trim().matches("(?i)Y|true"), (Date) v[3],
                v[4] instanceof Number ? ((Number) v[4]).longValue() : null, (byte[]) v[5], null, false);
        // Set after the delegation because that constructor takes no MIME type; a null column
        // leaves getMimeType to mimeTypeID, which is null here, so it returns null.
        mimeType = (String) v[2];
    }

    private static Object[] read(Instance instance, String connector, String table, String colPK, Object ID, String... columns)
            throws PalioException {
        // Only the given columns are selected, in argument order. E.g. FILE_NAME, null, MIME,
        // null, null, DATA gives "select FILE_NAME, MIME, DATA from T where ID = ?".
        StringBuilder sql = new StringBuilder();
        for (String column : columns)
            if (column != null)
                sql.append(sql.length() == 0 ? "select " : ", ").append(column);
        sql.append(" from ").append(table).append(" where ").append(colPK).append(" = ?");
        Object[] row = ((SQLConnectable) instance.getConnector(connector != null ? connector : "palio")).readLine(sql.toString(), new Object[] {ID});
        if (row == null)
            throw new PalioException(404, table + ' ' + Messages.getLabel("Error.NoObject") + ' ' + ID);
        Object[] v = new Object[columns.length + 1];
        // Spreads the row back to argument positions: j walks the selected values, skipped columns
        // stay null, and the key goes last (index 6 for the six columns).
        for (int i = 0, j = 0; i < columns.length; i++)
            if (columns[i] != null)
                v[i] = row[j++];
        v[columns.length] = ID;
        return v;
    }

    private static Object[] thumbnail(Object[] v, int width, int height, int quality, int interpolationType) throws PalioException {
        try {
            // ImageIO.read returns null for bytes no installed reader recognises, so missing and
            // unreadable content both end in 415.
            BufferedImage source = v[5] == null ? null : ImageIO.read(new ByteArrayInputStream((byte[]) v[5]));
            if (source == null)
                throw new PalioException(415, "No image to make a thumbnail of");
            // Exactly width x height, so the aspect ratio is not kept. RGB without alpha because
            // JPEG is written; drawImage paints transparent pixels white.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationType == 1 ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                    : interpolationType == 3 ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, width, height, java.awt.Color.WHITE, null);
            graphics.dispose();
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality 0-100 is clamped and scaled to ImageIO's 0.0-1.0: 85 gives 0.85, 150 gives
            // 1.0.
            param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Try-with-resources closes the stream before the finally disposes the writer.
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(stream);
                writer.write(null, new IIOImage(image, null, null), param);
            } finally {
                writer.dispose();
            }
            // The size is cleared so the constructor takes the thumbnail's length; the file name
            // and attachment flag stay those of the row.
            v[5] = out.toByteArray();
            v[4] = null;
            v[2] = "image/jpeg";
            return v;
        } catch (IOException e) {
            throw new PalioException(500, "Thumbnail", e);
        }
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    @Override
    public Long getID() {
        return ID;
    }

    /** The tree type (P_TREE_TYPE_ID) the media is filed under. */
    public Long getTypeID() {
        return treeTypeID;
    }

    public Long getMimeTypeID() {
        return mimeTypeID;
    }

    /** The Content-Type value of the media's MIME type, or null when it has none. */
    public String getMimeType() throws PalioException {
        return mimeType != null ? mimeType : mimeTypeID == null ? null : instance.getMimeType(mimeTypeID).getValue();
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean asAttachment() {
        return asAttachment;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public long getSize() {
        return size;
    }

    public byte[] getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public boolean getNoChecksum() {
        return noChecksum;
    }
}
