package palio.connectors.schema.generators;

import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.TableColumnDataType;

/**
 * Microsoft SQL Server 2000 and later. There are no sequences: the MSSQL connector numbers rows
 * itself from max(ID), so no sequence is created.
 */
public class MSSQL2kGenerator extends AbstractSQLGenerator {

    @Override
    protected String type(TableColumnDataType type) {
        switch (type.getKind()) {
        case DATE:
            return "DATETIME";
        case CLOB:
            return "TEXT";
        case BLOB:
            return "IMAGE";
        default:
            return super.type(type);
        }
    }

    @Override
    protected String nullable() {
        // Written out, because whether a column without it allows null depends on SQL Server's
        // session settings.
        return " NULL";
    }

    /**
     * Writes nothing: rows are numbered from max(ID).
     */
    @Override
    public void createSequence(SQLBatch batch, String sequence) {
    }

    @Override
    public String getSequencesQuery() {
        // Null tells callers there are no sequences to list.
        return null;
    }

    @Override
    public void alterTableSetNotNull(SQLBatch batch, String table, String column, TableColumnDataType type, Object defaultValue, boolean notNull) {
        // SQL Server's ALTER COLUMN needs the full type, so it is restated; the default is
        // ignored.
        batch.add("ALTER TABLE " + table + " ALTER COLUMN " + column + " " + type(type) + (notNull ? " NOT NULL" : " NULL"));
    }
}
