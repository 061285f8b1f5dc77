package palio.connectors.schema.generators;

import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

/**
 * Sybase ASE. Types and the absence of sequences are as on MSSQL, from which ASE descends. ASE has
 * no ON DELETE CASCADE, so a foreign key that would cascade is left out and the delete stays
 * possible.
 */
public class SybaseSQLGenerator extends MSSQL2kGenerator {

    @Override
    public void addForeignKey(SQLBatch batch, Table table, TableColumn column) {
        // A key that would cascade is not written at all, so deleting the referenced row is not
        // blocked by it.
        if (!column.isDeleteCascade()) {
            super.addForeignKey(batch, table, column);
        }
    }

    @Override
    public void alterTableDropColumn(SQLBatch batch, String table, String column) {
        // ASE writes DROP without the word COLUMN.
        batch.add("ALTER TABLE " + table + " DROP " + column);
    }

    @Override
    public void alterTableSetNotNull(SQLBatch batch, String table, String column, TableColumnDataType type, Object defaultValue, boolean notNull) {
        // MODIFY restates the whole column with its type; the default is not written.
        batch.add("ALTER TABLE " + table + " MODIFY " + column(column, type, null, notNull));
    }
}
