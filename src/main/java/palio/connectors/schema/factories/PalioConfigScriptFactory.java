/*
 * Describes the single P_CONFIG table, with a NAME key of up to 100 characters and a nullable
 * VALUE of up to 3500, and gives no hints or content.
 */
package palio.connectors.schema.factories;

import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;

/** P_CONFIG, the NAME/VALUE table that holds the database version; the same at every version. */
public final class PalioConfigScriptFactory extends AutomaticScriptFactory {

    @Override
    protected SchemaUpdateHints createUpdateHints(int fromVersion) {
        return null;
    }

    @Override
    protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
        // utf8DB and toVersion are not read, so any two versions give equal schemas and an update
        // between them adds nothing.
        DatabaseSchema schema = new DatabaseSchema();
        Table table = schema.createTable("P_CONFIG");
        table.addPrimaryColumn("NAME", TableColumnDataType.v(100), "PCon_Nam_PK");
        table.addColumn("VALUE", TableColumnDataType.v(3500), false, null);
        return schema;
    }
}
