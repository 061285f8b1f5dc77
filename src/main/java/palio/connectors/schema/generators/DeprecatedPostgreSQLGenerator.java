package palio.connectors.schema.generators;

import palio.Instance;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.TableColumnDataType;

/**
 * PostgreSQL before 8.0, whose ADD COLUMN takes neither a default nor NOT NULL: those are set by
 * separate statements, and existing rows get the default by an update. CREATE SEQUENCE has no
 * START WITH before 7.4; sequences start at 1 anyway.
 */
public class DeprecatedPostgreSQLGenerator extends PostgreSQLGenerator {

    /** The instance is not needed to write the SQL. */
    public DeprecatedPostgreSQLGenerator(Instance instance) {
    }

    @Override
    public void createSequence(SQLBatch batch, String sequence) {
        // No START WITH, which versions before 7.4 do not accept.
        batch.add("CREATE SEQUENCE " + sequence);
    }

    @Override
    public void alterTableAddColumn(SQLBatch batch, String table, String column, TableColumnDataType type, Object defaultValue, boolean notNull) {
        // The column is added bare, nullable and without a default, the only form these versions
        // accept.
        super.alterTableAddColumn(batch, table, column, type, null, false);
        String value = defaultClause(defaultValue);
        if (!value.isEmpty()) {
            batch.add("ALTER TABLE " + table + " ALTER COLUMN " + column + " SET" + value);
            // The clause minus " DEFAULT" is the value: " DEFAULT 0" gives "UPDATE T SET C = 0", "
            // DEFAULT 'Y'" gives "= 'Y'".
            batch.add("UPDATE " + table + " SET " + column + " =" + value.substring(" DEFAULT".length()));
        }
        if (notNull) {
            // NOT NULL comes last, after the update has filled the existing rows; before it, those
            // rows would hold null and the statement would fail.
            alterTableSetNotNull(batch, table, column, type, defaultValue, true);
        }
    }
}
