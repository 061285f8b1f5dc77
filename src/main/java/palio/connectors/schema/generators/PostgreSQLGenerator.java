package palio.connectors.schema.generators;

import palio.connectors.schema.TableColumnDataType;

/** PostgreSQL 8.0 or later. Text and binary large objects are TEXT and BYTEA. */
public class PostgreSQLGenerator extends AbstractSQLGenerator {

    @Override
    protected String type(TableColumnDataType type) {
        switch (type.getKind()) {
        case CLOB:
            return "TEXT";
        case BLOB:
        case RAW:
            // RAW also becomes BYTEA, and its length is dropped.
            return "BYTEA";
        default:
            return super.type(type);
        }
    }

    @Override
    public String getSequencesQuery() {
        // relkind 'S' marks sequences; the names come from every schema.
        return "select relname from pg_class where relkind = 'S'";
    }
}
