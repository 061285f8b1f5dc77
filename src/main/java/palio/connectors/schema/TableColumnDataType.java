package palio.connectors.schema;

/**
 * A column type independent of the database; each generator turns it into its dialect's type.
 * Booleans are CHAR(1) holding 'Y' or 'N'.
 */
public final class TableColumnDataType {
    public enum Kind { NUMBER, VARCHAR, CHAR, DATE, BOOLEAN, CLOB, BLOB, RAW }

    private final Kind kind;
    private final int length;
    private final int scale;

    /**
     * Every type is built by the factories below. length and scale are kept as given.
     */
    private TableColumnDataType(Kind kind, int length, int scale) {
        this.kind = kind;
        this.length = length;
        this.scale = scale;
    }

    /**
     * E.g. n(12) is a whole number of up to 12 digits, with scale 0.
     */
    public static TableColumnDataType n(int precision) {
        return new TableColumnDataType(Kind.NUMBER, precision, 0);
    }

    /**
     * E.g. n(10, 2) holds up to 10 digits, 2 of them after the point.
     */
    public static TableColumnDataType n(int precision, int scale) {
        return new TableColumnDataType(Kind.NUMBER, precision, scale);
    }

    public static TableColumnDataType v(int length) {
        return new TableColumnDataType(Kind.VARCHAR, length, 0);
    }

    public static TableColumnDataType c(int length) {
        return new TableColumnDataType(Kind.CHAR, length, 0);
    }

    /** A date with time of day. */
    public static TableColumnDataType d() {
        return new TableColumnDataType(Kind.DATE, 0, 0);
    }

    public static TableColumnDataType b() {
        // Length 1 matches the CHAR(1) 'Y'/'N' form.
        return new TableColumnDataType(Kind.BOOLEAN, 1, 0);
    }

    public static TableColumnDataType clob() {
        return new TableColumnDataType(Kind.CLOB, 0, 0);
    }

    public static TableColumnDataType blob() {
        return new TableColumnDataType(Kind.BLOB, 0, 0);
    }

    /** Variable-length binary of at most length bytes. */
    public static TableColumnDataType r(int length) {
        // E.g. r(64) holds up to 64 bytes.
        return new TableColumnDataType(Kind.RAW, length, 0);
    }

    public Kind getKind() {
        return kind;
    }

    /** Precision of a number, length of a text or binary, 0 for the others. */
    public int getLength() {
        return length;
    }

    public int getScale() {
        return scale;
    }
}
