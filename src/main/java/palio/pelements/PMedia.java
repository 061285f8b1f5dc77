package palio.pelements;

import java.util.Date;

import palio.Instance;
import palio.PalioException;

/**
 * A stored file (P_MEDIA): its content with the headers it is served with (MIME type, file name,
 * inline or attachment, last update).
 */
public class PMedia implements PElement {
    private static final long serialVersionUID = 1L;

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
        this.size = size != null ? size.longValue() : content != null ? content.length : 0;
        this.content = content;
        this.description = description;
        this.noChecksum = noChecksum;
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
        return mimeTypeID == null ? null : instance.getMimeType(mimeTypeID).getValue();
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
