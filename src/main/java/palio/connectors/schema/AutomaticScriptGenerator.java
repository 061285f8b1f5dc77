package palio.connectors.schema;

import java.util.ArrayList;
import java.util.List;

import palio.connectors.schema.generators.AbstractSQLGenerator;

/**
 * Writes the DDL that brings a database holding the existing schema to the target schema. Only
 * what is missing is added: tables, columns, sequences, and the keys and indexes of the tables and
 * columns that are new or lack them. Nothing is changed or dropped.
 */
public class AutomaticScriptGenerator {

    /**
     * @param existing what the database already holds, or null for an empty database
     * @param configuration the instance's settings (none are read yet)
     */
    public static void generateCreateScript(DatabaseSchema target, AbstractSQLGenerator generator, SQLBatch batch, DatabaseSchema existing,
            ScriptGenerationConfiguration configuration) {
        for (Table table : target.getTables()) {
            // With existing null, every table counts as new.
            Table old = existing == null ? null : existing.getTable(table.getName());
            if (old == null) {
                // Its foreign keys and indexes still come from the last loop, where old(...) is
                // null for this table.
                generator.createTable(batch, table);
                continue;
            }
            // Added only when the table has no key at all. A key with another name or other
            // columns is left as it is.
            if (table.getPrimaryKey() != null && old.getPrimaryKey() == null) {
                List<String> names = new ArrayList<String>();
                for (TableColumn column : table.getPrimaryKeyColumns()) {
                    names.add(column.getName());
                }
                // Columns are joined in key order, e.g. "P_PAGE_ID, P_PRIV_ID".
                generator.alterTableAddKey(batch, table.getName(), ConstraintType.PrimaryKey, table.getPrimaryKey(), String.join(", ", names), null);
            }
            for (TableColumn column : table.getColumns()) {
                TableColumn oldColumn = old.getColumn(column.getName());
                // An existing column is never altered, even when its type, default or nullability
                // differ.
                if (oldColumn == null) {
                    generator.alterTableAddColumn(batch, table.getName(), column.getName(), column.getType(), column.getDefaultValue(),
                            column.isNotNull());
                }
                // Applies both to a column just added and to an old column that lacks the key.
                if (column.getUniqueKey() != null && (oldColumn == null || oldColumn.getUniqueKey() == null)) {
                    generator.alterTableAddUniqueKey(batch, table.getName(), column.getUniqueKey(), column.getName());
                }
            }
        }
        for (String sequence : target.getSequences()) {
            // Both sides hold upper-case names, so letter case never makes a duplicate.
            if (existing == null || !existing.getSequences().contains(sequence)) {
                generator.createSequence(batch, sequence);
            }
        }
        // Foreign keys and indexes come last, when every table they name exists.
        for (Table table : target.getTables()) {
            for (TableColumn column : table.getColumns()) {
                TableColumn old = old(existing, table, column);
                // For a table created above, old is null, so every key and index it declares is
                // added.
                if (column.getForeignKey() != null && (old == null || old.getForeignKey() == null)) {
                    generator.addForeignKey(batch, table, column);
                }
                if (column.getIndexName() != null && (old == null || old.getIndexName() == null)) {
                    generator.createIndex(batch, column.getIndexName(), table.getName(), column.getName());
                }
            }
        }
    }

    /** The column as the existing schema holds it, or null. */
    private static TableColumn old(DatabaseSchema existing, Table table, TableColumn column) {
        Table old = existing == null ? null : existing.getTable(table.getName());
        return old == null ? null : old.getColumn(column.getName());
    }
}
