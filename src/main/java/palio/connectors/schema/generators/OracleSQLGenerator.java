/*
 * Turns the shared DDL into Oracle's dialect, mapping types to NUMBER, VARCHAR2, DATE and RAW and
 * adding tablespace clauses only when a tablespace name was given. Sequences are listed from
 * USER_SEQUENCES.
 */
package palio.connectors.schema.generators;

import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.TableColumnDataType;

/**
 * Oracle DDL. Tables go to the data tablespace and primary keys, unique keys and indexes to the
 * index tablespace, when these are given (null means the user's default).
 */
public class OracleSQLGenerator extends AbstractSQLGenerator {
    private final String dataTablespace;
    private final String indexTablespace;

    public OracleSQLGenerator(String dataTablespace, String indexTablespace) {
        this.dataTablespace = dataTablespace;
        this.indexTablespace = indexTablespace;
    }

    @Override
    protected String type(TableColumnDataType type) {
        switch (type.getKind()) {
        case NUMBER:
            // Reuses the generic text and swaps the prefix, for example n(12) gives "NUMERIC(12)"
            // and then "NUMBER(12)", and a scale of 2 gives "NUMBER(12,2)".
            return "NUMBER" + super.type(type).substring("NUMERIC".length());
        case VARCHAR:
            return "VARCHAR2(" + type.getLength() + ")";
        case DATE:
            return "DATE";
        case RAW:
            return "RAW(" + type.getLength() + ")";
        default:
            return super.type(type);
        }
    }

    @Override
    protected String tableOptions() {
        return dataTablespace == null ? "" : " TABLESPACE " + dataTablespace;
    }

    @Override
    protected String key(ConstraintType type, String constraint, String columns, String reference) {
        String key = super.key(type, constraint, columns, reference);
        // A foreign key constraint builds no index in Oracle, so it never gets the USING INDEX
        // TABLESPACE clause.
        return type == ConstraintType.ForeingKey || indexTablespace == null ? key : key + " USING INDEX TABLESPACE " + indexTablespace;
    }

    @Override
    public String getSequencesQuery() {
        return "select SEQUENCE_NAME from USER_SEQUENCES";
    }

    @Override
    public void alterTableSetNotNull(SQLBatch batch, String table, String column, TableColumnDataType type, Object defaultValue, boolean notNull) {
        // The type is not restated, and the default, if any, is set in the same MODIFY, for
        // example "MODIFY (X DEFAULT 0 NOT NULL)".
        batch.add("ALTER TABLE " + table + " MODIFY (" + column + defaultClause(defaultValue) + (notNull ? " NOT NULL" : " NULL") + ")");
    }

    @Override
    public void createIndex(SQLBatch batch, String index, String table, String column) {
        batch.add("CREATE INDEX " + index + " ON " + table + " (" + column + ")" + (indexTablespace == null ? "" : " TABLESPACE " + indexTablespace));
    }
}
