package palio.connectors.schema.generators;

import java.util.ArrayList;
import java.util.List;

import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

/**
 * Writes DDL into an {@link SQLBatch}. The SQL common to most databases is here; each dialect
 * overrides only what it writes differently. Foreign keys are written with ALTER TABLE, after all
 * tables exist, so tables may reference each other in any order.
 */
public abstract class AbstractSQLGenerator {

    /** The dialect's name of a column type. */
    protected String type(TableColumnDataType type) {
        // The length is read for every kind but only used by NUMBER, VARCHAR, RAW, CHAR and
        // BOOLEAN.
        int length = type.getLength();
        switch (type.getKind()) {
        case NUMBER:
            // The scale is written only when positive: length 12 and scale 0 give NUMERIC(12),
            // length 10 and scale 2 give NUMERIC(10,2).
            return "NUMERIC(" + length + (type.getScale() > 0 ? "," + type.getScale() : "") + ")";
        case VARCHAR:
            return "VARCHAR(" + length + ")";
        case DATE:
            return "TIMESTAMP";
        case CLOB:
            return "CLOB";
        case BLOB:
            return "BLOB";
        case RAW:
            return "VARBINARY(" + length + ")";
        // BOOLEAN is a CHAR column, which holds the 'Y' or 'N' that defaultClause writes.
        default: // CHAR and BOOLEAN
            return "CHAR(" + length + ")";
        }
    }

    /** Written after the type of a nullable column. */
    protected String nullable() {
        // Empty, since a column is nullable by default in standard SQL; dialects that need the
        // word override this.
        return "";
    }

    /** " DEFAULT x" for a Boolean ('Y'/'N') or a Number; nothing for null, NO_DEFAULT or others. */
    protected String defaultClause(Object value) {
        if (value instanceof Boolean) {
            // For example true gives " DEFAULT 'Y'".
            return " DEFAULT '" + ((Boolean) value ? 'Y' : 'N') + "'";
        }
        // For example 0 gives " DEFAULT 0"; a String default gives nothing.
        return value instanceof Number ? " DEFAULT " + value : "";
    }

    protected String column(String name, TableColumnDataType type, Object defaultValue, boolean notNull) {
        // The default comes before the nullability, e.g. "VIEW_COUNT NUMERIC(12) DEFAULT 0 NOT
        // NULL".
        return name + " " + type(type) + defaultClause(defaultValue) + (notNull ? " NOT NULL" : nullable());
    }

    /** Starts a CREATE TABLE statement. */
    protected String createTableStart() {
        return "CREATE TABLE ";
    }

    /** Written after CREATE TABLE (...). */
    protected String tableOptions() {
        return "";
    }

    /** A constraint clause; reference is the text after REFERENCES, e.g. "T (ID)". */
    protected String key(ConstraintType type, String constraint, String columns, String reference) {
        switch (type) {
        case PrimaryKey:
            return "CONSTRAINT " + constraint + " PRIMARY KEY (" + columns + ")";
        case Unique:
            return "CONSTRAINT " + constraint + " UNIQUE (" + columns + ")";
        default:
            // Every other type is written as a foreign key, and only this branch uses reference.
            return "CONSTRAINT " + constraint + " FOREIGN KEY (" + columns + ") REFERENCES " + reference;
        }
    }

    /** CREATE TABLE with the columns, the primary key and the unique keys; no foreign keys. */
    public void createTable(SQLBatch batch, Table table) {
        List<String> parts = new ArrayList<String>();
        List<String> keyColumns = new ArrayList<String>();
        for (TableColumn column : table.getColumns()) {
            parts.add(column(column.getName(), column.getType(), column.getDefaultValue(), column.isNotNull()));
        }
        for (TableColumn column : table.getPrimaryKeyColumns()) {
            keyColumns.add(column.getName());
        }
        // A multi key lists all its columns here, e.g. "VERSION, USERNAME"; a table without a
        // primary key name gets no primary key clause.
        if (table.getPrimaryKey() != null) {
            parts.add(key(ConstraintType.PrimaryKey, table.getPrimaryKey(), String.join(", ", keyColumns), null));
        }
        for (TableColumn column : table.getColumns()) {
            if (column.getUniqueKey() != null) {
                parts.add(key(ConstraintType.Unique, column.getUniqueKey(), column.getName(), null));
            }
        }
        // One part per line, e.g. "CREATE TABLE T (\n  ID NUMERIC(12) NOT NULL,\n  CONSTRAINT T_PK
        // PRIMARY KEY (ID)\n)".
        batch.add(createTableStart() + table.getName() + " (\n  " + String.join(",\n  ", parts) + "\n)" + tableOptions());
    }

    /** The foreign key of a column of table, with ON DELETE CASCADE where the column asks for it. */
    public void addForeignKey(SQLBatch batch, Table table, TableColumn column) {
        // Without a referenced column only the table is named, which in SQL refers to its primary
        // key; e.g. "P_BUGS (ID) ON DELETE CASCADE".
        String reference = column.getReferencedTable() + (column.getReferencedColumn() == null ? "" : " (" + column.getReferencedColumn() + ")");
        alterTableAddForeignKey(batch, table.getName(), column.getForeignKey(), column.getName(),
                reference + (column.isDeleteCascade() ? " ON DELETE CASCADE" : ""));
    }

    public void createSequence(SQLBatch batch, String sequence) {
        batch.add("CREATE SEQUENCE " + sequence + " START WITH 1");
    }

    /** A query whose first column lists the existing sequences, or null when there are none. */
    public String getSequencesQuery() {
        // Callers have to handle null, which MSSQL and Sybase return.
        return "select SEQUENCE_NAME from INFORMATION_SCHEMA.SEQUENCES";
    }

    public void alterTableAddColumn(SQLBatch batch, String table, String column, TableColumnDataType type, Object defaultValue, boolean notNull) {
        batch.add("ALTER TABLE " + table + " ADD " + column(column, type, defaultValue, notNull));
    }

    public void alterTableDropColumn(SQLBatch batch, String table, String column) {
        batch.add("ALTER TABLE " + table + " DROP COLUMN " + column);
    }

    /**
     * Makes the column not null (or nullable). Only MSSQL and Sybase restate the type, and only
     * Oracle sets the default in the same statement; the others ignore them.
     */
    public void alterTableSetNotNull(SQLBatch batch, String table, String column, TableColumnDataType type, Object defaultValue, boolean notNull) {
        // The standard form; type and defaultValue are not used here.
        batch.add("ALTER TABLE " + table + " ALTER COLUMN " + column + (notNull ? " SET NOT NULL" : " DROP NOT NULL"));
    }

    public void alterTableAddKey(SQLBatch batch, String table, ConstraintType type, String constraint, String column, String reference) {
        batch.add("ALTER TABLE " + table + " ADD " + key(type, constraint, column, reference));
    }

    public void alterTableAddForeignKey(SQLBatch batch, String table, String constraint, String column, String reference) {
        alterTableAddKey(batch, table, ConstraintType.ForeingKey, constraint, column, reference);
    }

    /** columns: one name or a comma-separated list. */
    public void alterTableAddUniqueKey(SQLBatch batch, String table, String constraint, String columns) {
        // A unique key references nothing, so reference is null.
        alterTableAddKey(batch, table, ConstraintType.Unique, constraint, columns, null);
    }

    public void createIndex(SQLBatch batch, String index, String table, String column) {
        batch.add("CREATE INDEX " + index + " ON " + table + " (" + column + ")");
    }
}
