package palio.connectors.schema;

/**
 * One column of a {@link Table}: its type, nullability, default, and the foreign key, unique key
 * and index that belong to it.
 */
public class TableColumn {
    private final String name;
    private final TableColumnDataType type;
    /**
     * Package-private so that Table and readSchema can set these directly.
     */
    boolean notNull;
    private final Object defaultValue;
    String foreignKey;
    String referencedTable;
    /**
     * A null value means the referenced table's primary key. DatabaseSchema.updateReferences may
     * fill it in.
     */
    String referencedColumn;
    private boolean deleteCascade;
    String uniqueKey;
    String indexName;

    TableColumn(String name, TableColumnDataType type, boolean notNull, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.notNull = notNull;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns this so that Table can chain it after addColumn. Overwrites any earlier foreign key
     * of the column.
     */
    TableColumn references(String constraint, String table, String column, boolean cascade) {
        foreignKey = constraint;
        referencedTable = table;
        referencedColumn = column;
        deleteCascade = cascade;
        return this;
    }

    /** Gives the column an index of this name. */
    public void setIndexName(String indexName) {
        // A column has at most one index. Setting it again replaces the name.
        this.indexName = indexName;
    }

    public String getName() {
        return name;
    }

    public TableColumnDataType getType() {
        return type;
    }

    public boolean isNotNull() {
        return notNull;
    }

    /** null or AutomaticScriptFactory.NO_DEFAULT for none, else a Boolean or a Number. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /** Name of the foreign key constraint, or null. */
    public String getForeignKey() {
        return foreignKey;
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    /** The referenced column, or null for the referenced table's primary key. */
    public String getReferencedColumn() {
        return referencedColumn;
    }

    public boolean isDeleteCascade() {
        return deleteCascade;
    }

    /** Name of the unique key on this column alone, or null. */
    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getIndexName() {
        return indexName;
    }
}
