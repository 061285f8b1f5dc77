package palio.pelements;

/** A MIME type (P_MIME_TYPES): a name and the Content-Type value sent for media of this type. */
public class PMimeType implements PElement {
    private static final long serialVersionUID = 1L;

    private final Long ID;
    private final String name;
    private final String value;

    /**
     * value is the Content-Type served for media whose mimeTypeID is this ID (PMedia.getMimeType).
     */
    public PMimeType(Long ID, String name, String value) {
        this.ID = ID;
        this.name = name;
        this.value = value;
    }

    @Override
    public Long getID() {
        return ID;
    }

    /** The Content-Type value, e.g. "image/png". */
    public String getValue() {
        return value;
    }
}
