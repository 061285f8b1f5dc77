package palio.connectors.schema;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A set of tables and sequences, in the order they were created. Names are matched in any letter
 * case, as unquoted SQL names are.
 */
public class DatabaseSchema {
    /**
     * Keyed by the upper-case name. The Table keeps the name as it was given.
     */
    private final Map<String, Table> tables = new LinkedHashMap<String, Table>();
    private final Set<String> sequences = new LinkedHashSet<String>();

    public Table createTable(String name) {
        Table table = new Table(name);
        // A table whose name differs only in case replaces the earlier one but keeps its place in
        // the order.
        tables.put(name.toUpperCase(Locale.ROOT), table);
        return table;
    }

    /** A table and its sequence, named after it with "_S". */
    public Table createTableAndSequence(String name) {
        // E.g. "P_ROLES" gives the sequence "P_ROLES_S".
        createSequence(name + "_S");
        return createTable(name);
    }

    public void createSequence(String name) {
        // "p_roles_s" and "P_ROLES_S" are one sequence. A repeated name is kept once.
        sequences.add(name.toUpperCase(Locale.ROOT));
    }

    public Collection<Table> getTables() {
        return tables.values();
    }

    /** The table of this name, or null. */
    public Table getTable(String name) {
        return tables.get(name.toUpperCase(Locale.ROOT));
    }

    /** Sequence names, upper case. */
    public Set<String> getSequences() {
        // The set itself, not a copy, so changes to it change this schema.
        return sequences;
    }

    /**
     * Fills foreign keys that name no column with the single-column primary key of the referenced
     * table. Keys to tables outside this schema, or to composite keys, keep no column and so
     * reference the table's primary key.
     */
    protected void updateReferences() {
        for (Table table : tables.values()) {
            for (TableColumn column : table.getColumns()) {
                Table referenced = column.referencedTable == null ? null : getTable(column.referencedTable);
                // A column named explicitly is kept. A table with no key or a composite key gives
                // no column.
                if (column.referencedColumn == null && referenced != null && referenced.getPrimaryKeyColumns().size() == 1) {
                    column.referencedColumn = referenced.getPrimaryKeyColumns().get(0).getName();
                }
            }
        }
    }
}
