package palio.connectors.schema.generators;

import palio.connectors.schema.TableColumnDataType;

/**
 * HSQLDB 2 DDL. Large objects are LONGVARCHAR and LONGVARBINARY, which the HSQLDB connector reads
 * back as String and byte[]; tables are CACHED so a file database keeps large rows on disk.
 */
public class HSQLDBGenerator extends AbstractSQLGenerator {

    @Override
    protected String type(TableColumnDataType type) {
        switch (type.getKind()) {
        case CLOB:
            return "LONGVARCHAR";
        case BLOB:
            return "LONGVARBINARY";
        default:
            return super.type(type);
        }
    }

    @Override
    protected String createTableStart() {
        // Every table is CACHED, small ones too; a plain CREATE TABLE in HSQLDB makes a MEMORY
        // table.
        return "CREATE CACHED TABLE ";
    }
}
