/*
 * Supplies the designer's DS_* table schema and one data migration to the automatic script
 * machinery. createSchema builds an inner schema whose constructor declares each table for the
 * target version, so the version sets the OBJECT_ID width and decides whether DS_REVISIONS and the
 * extra history columns appear. When utf8DB is true, several text columns are widened.
 * insertContent rewrites DS_HISTORY rows only when upgrading from a version below 70330.
 * createUpdateHints returns null.
 */
package palio.connectors.schema.factories;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

public final class DesignerScriptFactory extends AutomaticScriptFactory
{
    public DesignerScriptFactory()
    {
    }

    @Override
    protected SchemaUpdateHints createUpdateHints(int fromVersion)
    {
        return null;
    }

    @Override
    public void insertContent(SQLConnector connector, int fromVersion) throws PalioException
    {
        // For example, fromVersion 70329 runs both migrations, while 70330 or higher runs neither.
        if (fromVersion < 70330)
        {
            migrateFromContent(connector, "objects", "object tags");
            migrateFromContent(connector, "media", "media contents");
        }
    }

    /**
     * Deletes each content-pool history row that has a main-pool row with the same operation date
     * and object id, then moves the remaining content-pool rows into the main pool. Deleting first
     * keeps matched pairs from becoming two main-pool rows. The same params array fits both
     * statements: main then content for the delete, and new pool then old pool for the update.
     */
    private void migrateFromContent(SQLConnector connector, String mainPool, String contentPool) throws PalioException
    {
        Object[] params = { mainPool, contentPool };

        connector.write("delete from DS_HISTORY where ID in (select CONTENT.ID from DS_HISTORY CONTENT join DS_HISTORY MAIN on "
                + "MAIN.OPERATION_DATE = CONTENT.OPERATION_DATE and MAIN.OBJECT_ID = CONTENT.OBJECT_ID "
                + "where MAIN.OBJECT_POOL = ? and CONTENT.OBJECT_POOL = ?)", params);
        connector.write("update DS_HISTORY set OBJECT_POOL = ? where OBJECT_POOL = ?", params);
    }

    @Override
    protected DatabaseSchema createSchema(boolean utf8DB, int toVersion)
    {
        return new DesignerSchema(utf8DB, toVersion);
    }

    /**
     * A non-static inner class, so it can be built only through a factory instance.
     */
    private class DesignerSchema extends DatabaseSchema
    {
        private final int version;

        private DesignerSchema(boolean utf8DB, int version)
        {
            this.version = version;

            // Foreign keys name their target tables by string, and updateReferences is called only
            // after all seven tables have been declared.
            dsPatches(utf8DB);
            dsUsers(utf8DB);
            dsRoles();
            dsUsersTypes();
            dsHistory(utf8DB);
            dsVersions(utf8DB);
            dsVersionFiles();

            updateReferences();
        }

        private void dsVersionFiles()
        {
            Table table = createTableAndSequence("DS_VERSION_FILES");
            
            table.addPrimaryColumn("ID", TableColumnDataType.n(6), "DsVerFil_Id_PK");
            // The last two arguments are notNull and deleteCascade, so VERSION_ID is required and
            // DIFF_VERSION_ID is optional, and neither cascades.
            table.addForeignColumn("VERSION_ID", TableColumnDataType.n(6), "DsVerFil_Ver_FK", "DS_VERSIONS", "ID", true, false);
            table.addForeignColumn("DIFF_VERSION_ID", TableColumnDataType.n(6), "DsVerFil_DifVer_FK", "DS_VERSIONS", "ID", false, false);
            table.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
            table.addColumn("CONTENT", TableColumnDataType.blob(), false, null);
        }
        
        private void dsVersions(boolean utf8DB)
        {
            Table table = createTableAndSequence("DS_VERSIONS");
            
            table.addPrimaryColumn("ID", TableColumnDataType.n(6), "DsVer_Id_PK");
            // PARENT_ID is a self-reference to DS_VERSIONS.ID through a parent column.
            table.addParentColumn("PARENT_ID", TableColumnDataType.n(6), "DsVer_ParId_FK");
            table.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
            table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 50 : 30), true, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(utf8DB ? 250 : 200), false, null);
        }
        
        private void dsHistory(boolean utf8DB)
        {
        	Table history = createTableAndSequence("DS_HISTORY");

            history.addPrimaryColumn("ID", TableColumnDataType.n(12), "DsHis_Id_PK");
            history.addForeignColumn("PATCH_ID", TableColumnDataType.n(8), "DsHis_PatId_FK", "DS_PATCHES", "ID", false, false);
            history.addForeignColumn("USER_ID", TableColumnDataType.n(8), "DsHis_UseId_FK", "DS_USERS", "ID", false, false);
            history.addColumn("OPERATION_TYPE", TableColumnDataType.c(1), true, null);
            history.addColumn("OPERATION_DATE", TableColumnDataType.d(), true, null).setIndexName("DsHis_OpeDat_IND");
            history.addColumn("OBJECT_POOL", TableColumnDataType.v(20), true, null).setIndexName("DsHis_OpePoo_IND");
            // With version 70236 or higher the width is 256. Otherwise it is 75 when utf8DB is
            // true and 50 when it is false.
            history.addColumn("OBJECT_ID", version >= 70236 ? TableColumnDataType.v(256) : TableColumnDataType.v(utf8DB ? 75 : 50), true, null).setIndexName("DsHis_OpeId_IND");
            
            // From version 70320, DS_REVISIONS is declared here, so REVISION_ID below can take the
            // revisions Table object directly instead of a table name.
            if (version >= 70320)
            {
            	 Table revisions = createTableAndSequence("DS_REVISIONS");
                 
                 revisions.addPrimaryColumn("ID", TableColumnDataType.n(6), "DsRev_Id_PK");
                 revisions.addForeignColumn("USER_ID", TableColumnDataType.n(8), "DsRev_UseId_FK", "DS_USERS", "ID", true, false);
                 revisions.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
                 revisions.addColumn("DESCRIPTION", TableColumnDataType.v(3500), true, null);
            	
                 history.addColumn("OBJECT_CODE", TableColumnDataType.v(256), false, null);
                 history.addColumn("OBJECT_PARENT_ID", TableColumnDataType.n(6), false, null);
                 history.addColumn("OBJECT_PROPERTIES", TableColumnDataType.clob(), false, AutomaticScriptFactory.NO_DEFAULT);
                 history.addColumn("OBJECT_CONTENT", TableColumnDataType.blob(), false, AutomaticScriptFactory.NO_DEFAULT);
                 history.addForeignColumn("REVISION_ID", TableColumnDataType.n(6), "DsHis_RevId_FK", revisions, false, false);
            }
        }

        private void dsUsersTypes()
        {
            // Uses createTable instead of createTableAndSequence, since its key is the composite
            // of its two foreign columns.
            Table table = createTable("DS_USERS_TYPES");

            // Both columns are required and cascade on delete, so removing a user or a tree type
            // also removes the matching rows here.
            TableColumn dsUserId = table.addForeignColumn("DS_USER_ID", TableColumnDataType.n(8), "DsUseTyp_DsUse_FK", "DS_USERS", "ID", true, true);
            TableColumn pTreeTypeId = table.addForeignColumn("P_TREE_TYPE_ID", TableColumnDataType.n(6), "DsUseTyp_TreTyp_FK", "P_TREE_TYPES", "ID", true, true);

            table.setPrimaryMultiKey("DsUseTyp_DU_PTT_PK", dsUserId, pTreeTypeId);
        }

        private void dsRoles()
        {
            Table table = createTableAndSequence("DS_ROLES");

            table.addPrimaryColumn("ID", TableColumnDataType.n(8), "DsRol_Id_PK");
            table.addForeignColumn("DS_USER_ID", TableColumnDataType.n(8), "DsRol_DsUseId_FK", "DS_USERS", "ID", true, false);
            table.addColumn("SYSTEM_ID", TableColumnDataType.v(20), true, null);
        }

        private void dsUsers(boolean utf8DB)
        {
            Table table = createTableAndSequence("DS_USERS");

            table.addPrimaryColumn("ID", TableColumnDataType.n(8), "DsUse_Id_PK");
            table.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
            table.addColumn("DELETE_DATE", TableColumnDataType.d(), false, null);
            table.addColumn("LOCKED", TableColumnDataType.b(), false, null);
            table.addForeignColumn("CURRENT_PATCH_ID", TableColumnDataType.n(8), "DsUse_PatId_FK", "DS_PATCHES", "ID", false, false);
            table.addColumn("LAST_NAME", TableColumnDataType.v(utf8DB ? 90 : 60), false, null);
            table.addColumn("FIRST_NAME", TableColumnDataType.v(utf8DB ? 60 : 30), false, null);
            // LOGIN gets a unique constraint and keeps width 30 whether or not utf8DB is true.
            table.addUniqueColumn("LOGIN", TableColumnDataType.v(30), "DsUse_Log_U");
            // r is the variable-length binary type, with size 25.
            table.addColumn("PASSWORD", TableColumnDataType.r(25), false, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);
        }

        private void dsPatches(boolean utf8DB)
        {
            Table table = createTableAndSequence("DS_PATCHES");
            
            table.addPrimaryColumn("ID", TableColumnDataType.n(8), "DsPat_Id_PK");
            table.addParentColumn("PARENT_ID", TableColumnDataType.n(8), "DsPat_ParId_FK");
            table.addColumn("START_DATE", TableColumnDataType.d(), true, null);
            table.addColumn("END_DATE", TableColumnDataType.d(), false, null);
            table.addColumn("NAME", TableColumnDataType.v(utf8DB ? 125 : 100), false, null);
            table.addColumn("DESCRIPTION", TableColumnDataType.v(3500), false, null);
            table.addColumn("CONTENT", TableColumnDataType.blob(), false, null);
        }
    }
}
