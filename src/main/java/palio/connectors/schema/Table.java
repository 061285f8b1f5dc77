package palio.connectors.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A table of a {@link DatabaseSchema}: its columns in order and its primary key. */
public class Table {
    private final String name;
    private final List<TableColumn> columns = new ArrayList<TableColumn>();
    private String primaryKey;
    /**
     * Replaced, not appended to, by setPrimaryMultiKey. The list from Arrays.asList has a fixed
     * size, so adding to it throws.
     */
    private List<TableColumn> primaryKeyColumns = new ArrayList<TableColumn>();

    Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<TableColumn> getColumns() {
        return columns;
    }

    /** The column of this name in any letter case, or null. */
    public TableColumn getColumn(String columnName) {
        for (TableColumn column : columns) {
            // If two names differ only in case, the first one added wins.
            if (column.getName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    /** Name of the primary key constraint, or null when the table has none. */
    public String getPrimaryKey() {
        return primaryKey;
    }

    public List<TableColumn> getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    public TableColumn addColumn(String columnName, TableColumnDataType type, boolean notNull, Object defaultValue) {
        TableColumn column = new TableColumn(columnName, type, notNull, defaultValue);
        columns.add(column);
        return column;
    }

    /** A not null column that alone is the primary key. */
    public TableColumn addPrimaryColumn(String columnName, TableColumnDataType type, String constraint) {
        TableColumn column = addColumn(columnName, type, true, null);
        // Replaces any earlier primary key of this table.
        setPrimaryMultiKey(constraint, column);
        return column;
    }

    /** A nullable column referencing this table's own primary key. */
    public TableColumn addParentColumn(String columnName, TableColumnDataType type, String constraint) {
        // Resolves only if the primary column was added first, e.g. P_ROLES ID before PARENT_ID
        // gives "ID". Otherwise null, meaning the table's primary key.
        String key = primaryKeyColumns.size() == 1 ? primaryKeyColumns.get(0).getName() : null;
        return addColumn(columnName, type, false, null).references(constraint, name, key, false);
    }

    /** A column referencing refColumn of refTable; a null refColumn means refTable's primary key. */
    public TableColumn addForeignColumn(String columnName, TableColumnDataType type, String constraint, String refTable, String refColumn,
            boolean notNull, boolean deleteCascade) {
        return addColumn(columnName, type, notNull, null).references(constraint, refTable, refColumn, deleteCascade);
    }

    /** A column referencing the primary key of refTable. */
    public TableColumn addForeignColumn(String columnName, TableColumnDataType type, String constraint, Table refTable, boolean notNull,
            boolean deleteCascade) {
        // A composite key or no key gives null, which means refTable's primary key.
        String key = refTable.primaryKeyColumns.size() == 1 ? refTable.primaryKeyColumns.get(0).getName() : null;
        return addForeignColumn(columnName, type, constraint, refTable.getName(), key, notNull, deleteCascade);
    }

    /** A not null column with a unique key of its own. */
    public TableColumn addUniqueColumn(String columnName, TableColumnDataType type, String constraint) {
        TableColumn column = addColumn(columnName, type, true, null);
        // The constraint name goes in directly. The column gets no index name.
        column.uniqueKey = constraint;
        return column;
    }

    /** Makes the given columns, in this order, the primary key; they become not null. */
    public void setPrimaryMultiKey(String constraint, TableColumn... keyColumns) {
        // Replaces any earlier key. Columns of that key stay not null. readSchema passes no
        // columns, only to record that a key exists.
        primaryKey = constraint;
        primaryKeyColumns = Arrays.asList(keyColumns);
        for (TableColumn column : keyColumns) {
            // A column added as nullable also becomes not null once it is in the key.
            column.notNull = true;
        }
    }
}
