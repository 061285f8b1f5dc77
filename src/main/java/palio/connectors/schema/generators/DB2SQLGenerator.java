package palio.connectors.schema.generators;

import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.TableColumnDataType;

/**
 * DB2 DDL. DB2 counts VARCHAR lengths in bytes, so on a UTF-8 database they are tripled. Without
 * tabLenExt a VARCHAR is at most 4000 bytes, so that rows fit 4 KB pages; with it, up to DB2's
 * limit of 32672. Dropping a column or setting NOT NULL leaves the table waiting for a REORG, which
 * is run at once.
 */
public class DB2SQLGenerator extends AbstractSQLGenerator {
    private final boolean tabLenExt;
    private final boolean utf8DB;

    public DB2SQLGenerator(boolean tabLenExt, boolean utf8DB) {
        this.tabLenExt = tabLenExt;
        this.utf8DB = utf8DB;
    }

    @Override
    protected String type(TableColumnDataType type) {
        switch (type.getKind()) {
        case VARCHAR:
            // Lengths in bytes: v(256) on a UTF-8 database gives 768; v(3500) gives 10500, cut to
            // 4000 without tabLenExt.
            return "VARCHAR(" + Math.min(type.getLength() * (utf8DB ? 3 : 1), tabLenExt ? 32672 : 4000) + ")";
        case CLOB:
            // Large objects are limited to 100 MB.
            return "CLOB(100M)";
        case BLOB:
            return "BLOB(100M)";
        case RAW:
            // FOR BIT DATA keeps the bytes as binary, without code page conversion.
            return "VARCHAR(" + type.getLength() + ") FOR BIT DATA";
        default:
            return super.type(type);
        }
    }

    @Override
    public String getSequencesQuery() {
        return "select SEQNAME from SYSCAT.SEQUENCES";
    }

    @Override
    public void alterTableDropColumn(SQLBatch batch, String table, String column) {
        super.alterTableDropColumn(batch, table, column);
        // The REORG follows in the same batch; without it the table stays waiting for a REORG.
        reorg(batch, table);
    }

    @Override
    public void alterTableSetNotNull(SQLBatch batch, String table, String column, TableColumnDataType type, Object defaultValue, boolean notNull) {
        super.alterTableSetNotNull(batch, table, column, type, defaultValue, notNull);
        reorg(batch, table);
    }

    private void reorg(SQLBatch batch, String table) {
        batch.add("CALL SYSPROC.ADMIN_CMD('REORG TABLE " + table + "')");
    }
}
