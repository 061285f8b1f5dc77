package palio.connectors.schema;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.generators.AbstractSQLGenerator;

/**
 * Describes a group of tables at every version (createSchema) and writes the DDL that creates or
 * updates them. Versions are the ints of VersionUtils; 0 means nothing exists yet.
 */
public abstract class AutomaticScriptFactory {
    /** Default value of a column that must have none; written like null. */
    public static final Object NO_DEFAULT = new Object();

    /** Hints for an update from fromVersion; not read by the generation yet. */
    protected abstract SchemaUpdateHints createUpdateHints(int fromVersion);

    /** The tables and sequences as they stand at toVersion. */
    protected abstract DatabaseSchema createSchema(boolean utf8DB, int toVersion);

    /** Fills the tables after they were created or updated from fromVersion (-1: a new database). */
    public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
    }

    /** Adds to batch the DDL that brings the schema of fromVersion to toVersion, without a database. */
    public void generateUpdateScript(AbstractSQLGenerator generator, SQLBatch batch, boolean utf8DB, int fromVersion, int toVersion,
            ScriptGenerationConfiguration configuration) {
        // A fromVersion of 0 passes no old schema, so every table and sequence of toVersion is
        // written. Otherwise only what toVersion adds to fromVersion's layout is written.
        AutomaticScriptGenerator.generateCreateScript(createSchema(utf8DB, toVersion), generator, batch,
                fromVersion == 0 ? null : createSchema(utf8DB, fromVersion), configuration);
    }

    /**
     * Adds to batch the DDL for what the database of connector lacks of the schema at toVersion,
     * so that a database already at toVersion gets nothing. fromVersion is not needed for that.
     */
    public void generateLiveUpdateScript(SQLPalioConnector connector, SQLBatch batch, boolean utf8DB, int fromVersion, int toVersion,
            ScriptGenerationConfiguration configuration) throws PalioException {
        // Checked here so that a connector without a generator fails with its name, before any
        // metadata is read.
        AbstractSQLGenerator generator = connector.getGenerator();
        if (generator == null) {
            throw new PalioException("No schema generator for the database of connector " + connector.getName());
        }
        // The target is built first so that readSchema looks up only the target's tables.
        DatabaseSchema target = createSchema(utf8DB, toVersion);
        // The schema read from the database takes the place of fromVersion's layout, so whatever
        // is already there is skipped.
        AutomaticScriptGenerator.generateCreateScript(target, generator, batch, readSchema(connector, target), configuration);
    }

    /** What the database holds of the target's tables: their columns and keys, and all sequences. */
    private static DatabaseSchema readSchema(SQLPalioConnector connector, DatabaseSchema target) throws PalioException {
        DatabaseSchema existing = new DatabaseSchema();
        try {
            DatabaseMetaData metaData = connector.getMetaData();
            // A null schema pattern makes the metadata calls list tables of every schema.
            String schema = currentSchema(metaData);
            try (ResultSet tables = metaData.getTables(null, schema, "%", new String[] { "TABLE" })) {
                while (tables.next()) {
                    // Tables outside the target are ignored. The match ignores letter case through
                    // DatabaseSchema.
                    if (target.getTable(tables.getString("TABLE_NAME")) != null) {
                        // The name is kept as the driver spells it, because the metadata calls
                        // below pass it back unchanged.
                        existing.createTable(tables.getString("TABLE_NAME"));
                    }
                }
            }
            for (Table table : existing.getTables()) {
                String name = table.getName();
                // "_" is a wildcard in the pattern of getColumns
                try (ResultSet columns = metaData.getColumns(null, schema, name.replace("_", metaData.getSearchStringEscape() + "_"), "%")) {
                    while (columns.next()) {
                        // Only the column name is compared later, so type, nullability and default
                        // stay empty.
                        table.addColumn(columns.getString("COLUMN_NAME"), null, false, null);
                    }
                }
                // only whether a key exists counts, so a key the driver gives no name is "null"
                try (ResultSet keys = metaData.getPrimaryKeys(null, schema, name)) {
                    if (keys.next()) {
                        table.setPrimaryMultiKey(String.valueOf(keys.getString("PK_NAME")));
                    }
                }
                try (ResultSet keys = metaData.getImportedKeys(null, schema, name)) {
                    while (keys.next()) {
                        // A composite foreign key gives one row per column, so each of its columns
                        // gets the key's name.
                        table.getColumn(keys.getString("FKCOLUMN_NAME")).foreignKey = String.valueOf(keys.getString("FK_NAME"));
                    }
                }
                // unique=false asks for every index, not only the unique ones. approximate=true
                // lets the driver answer from cached statistics.
                try (ResultSet indexes = metaData.getIndexInfo(null, schema, name, false, true)) {
                    while (indexes.next()) {
                        // Only the leading column of each index is matched, so a composite index
                        // counts as one on its first column. Statistic rows have position 0 and
                        // are skipped.
                        TableColumn column = indexes.getShort("ORDINAL_POSITION") == 1 ? table.getColumn(indexes.getString("COLUMN_NAME")) : null;
                        if (column != null && indexes.getBoolean("NON_UNIQUE")) {
                            column.indexName = indexes.getString("INDEX_NAME");
                        } else if (column != null) {
                            // A unique index also marks its column as having a unique key, so none
                            // is added to it.
                            column.uniqueKey = indexes.getString("INDEX_NAME");
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new PalioException(e);
        }
        // A null query leaves the set empty, so the generator creates every sequence of the
        // target.
        String query = connector.getGenerator().getSequencesQuery();
        if (query != null) {
            for (Object row : connector.read(query)) {
                // The first value of each row is the sequence name. createSequence upper-cases it.
                existing.createSequence((String) ((Object[]) row)[0]);
            }
        }
        return existing;
    }

    /** The connection's current schema, or null (all schemas) when the driver cannot tell. */
    private static String currentSchema(DatabaseMetaData metaData) {
        try {
            // Drivers written before getSchema existed lack the method and throw
            // AbstractMethodError rather than SQLException.
            return metaData.getConnection().getSchema();
        } catch (SQLException | AbstractMethodError e) {
            return null;
        }
    }
}
