/*
 * Builds the fixed set of tables as one DatabaseSchema by declaring each table and its columns in
 * turn inside createSchema. The shared helper mediaTable lays out the tables that hold a binary
 * file and its metadata, and the constant ZERO supplies the start value of the counter columns.
 * Tables that need a numbering sequence are declared with createTableAndSequence, the rest with
 * createTable. Key, foreign-key and default settings are only recorded here; a dialect's generator
 * later turns the schema into SQL.
 */
package palio.connectors.schema.factories;

import static palio.connectors.schema.TableColumnDataType.*;

import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;

/**
 * The tables that the modules and servlets use under fixed names: global parameters, change
 * history, the bug base, ads, web and newser media, and SNMP users, responses and MIB files. Their
 * layout is the same at every version.
 */
public final class StandardTableFactory extends AutomaticScriptFactory {
    /**
     * A Number, so AbstractSQLGenerator.defaultClause writes it as " DEFAULT 0" for the counter
     * columns below.
     */
    private static final Long ZERO = Long.valueOf(0);

    /**
     * Returns null whatever fromVersion is passed.
     */
    @Override
    protected SchemaUpdateHints createUpdateHints(int fromVersion) {
        return null;
    }

    /**
     * Returns a new schema on every call; within each table the columns are added in the order
     * they are listed.
     */
    @Override
    protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
        DatabaseSchema schema = new DatabaseSchema();
        // module global; ID is not written by it
        Table table = schema.createTable("P_GLOBAL_PARAMS");
        // Keyed by NAME rather than a numeric ID, so this table gets no sequence.
        table.addPrimaryColumn("NAME", v(256), "PGloPar_Nam_PK");
        table.addColumn("ID", n(12), false, null);
        table.addColumn("VALUE", v(3500), false, null);
        table.addColumn("DEFAULT_VALUE", v(3500), false, null);
        table.addColumn("DESCRIPTION", v(3500), false, null);

        // module history: the default history table
        table = schema.createTableAndSequence("P_HISTORY");
        table.addPrimaryColumn("ID", n(12), "PHis_Id_PK");
        table.addColumn("CREATION_TIMESTAMP", d(), false, null);
        table.addColumn("CREATION_USER_ID", n(12), false, null);
        table.addColumn("RESOURCE_NAME", v(100), false, null);
        table.addColumn("FIELD_NAME", v(100), false, null);
        table.addColumn("ROW_ID", n(12), false, null);
        table.addColumn("OLD_VALUE", v(3500), false, null);
        table.addColumn("NEW_VALUE", v(3500), false, null);
        table.addColumn("TOKEN", n(2), false, null);
        table.addColumn("EXTRA_ID", n(12), false, null);

        // module bugbase; P_BUG_RESOURCES.TYPE is PRIORITY, CATEGORY, MODULE, STATE or INFOTYPE
        table = schema.createTableAndSequence("P_BUG_RESOURCES");
        table.addPrimaryColumn("ID", n(12), "PBugRes_Id_PK");
        table.addColumn("TYPE", v(20), false, null);
        table.addColumn("NAME", v(256), false, null);
        table.addColumn("CODE", v(100), false, null);
        table.addColumn("DESCRIPTION", v(3500), false, null);

        table = schema.createTableAndSequence("P_BUGS");
        table.addPrimaryColumn("ID", n(12), "PBug_Id_PK");
        table.addColumn("BUG_CATEGORY_ID", n(12), false, null);
        table.addColumn("BUG_MODULE_ID", n(12), false, null);
        table.addColumn("BUG_PRIORITY_ID", n(12), false, null);
        table.addColumn("P_USER_ID", n(12), false, null);
        table.addColumn("CREATION_DATE", d(), false, null);
        table.addColumn("TITLE", v(256), false, null);
        table.addColumn("ERR_PAGE_ID", n(12), false, null);
        table.addColumn("ERR_OBJECT_ID", n(12), false, null);

        table = schema.createTableAndSequence("P_BUG_INFO");
        table.addPrimaryColumn("ID", n(12), "PBugInf_Id_PK");
        // P_BUGS is declared above, though foreign keys are written after all tables exist, so the
        // order is not required.
        table.addForeignColumn("BUGS_ID", n(12), "PBugInf_BugId_FK", "P_BUGS", "ID", true, true);
        table.addColumn("P_USER_ID", n(12), false, null);
        table.addColumn("INFO_TYPE_ID", n(12), false, null);
        table.addColumn("SUBMISSION_DATE", d(), false, null);
        table.addColumn("STATE_ID", n(12), false, null);
        table.addColumn("CONTENT", clob(), false, null);
        table.addColumn("STACK_TRACE", clob(), false, null);
        table.addColumn("ACTIVE", b(), false, null);

        table = schema.createTableAndSequence("P_BUG_KEYWORDS");
        table.addPrimaryColumn("ID", n(12), "PBugKey_Id_PK");
        table.addColumn("CONTENT", v(256), false, null);

        table = schema.createTable("P_BUGS_KEYWORDS");
        // addForeignColumn returns the column it adds, so both columns can be passed straight to
        // the two-column key BUGS_ID plus KEYWORD_ID, which allows each keyword only once per bug.
        table.setPrimaryMultiKey("PBugsKey_PK", table.addForeignColumn("BUGS_ID", n(12), "PBugsKey_BugId_FK", "P_BUGS", "ID", true, true),
                table.addForeignColumn("KEYWORD_ID", n(12), "PBugsKey_KeyId_FK", "P_BUG_KEYWORDS", "ID", true, true));

        table = schema.createTableAndSequence("P_BUG_PARAMS");
        table.addPrimaryColumn("ID", n(12), "PBugPar_Id_PK");
        table.addForeignColumn("BUG_ID", n(12), "PBugPar_BugId_FK", "P_BUGS", "ID", true, true);
        table.addColumn("NAME", v(256), false, null);
        table.addColumn("VALUE", clob(), false, null);

        // A table with the ID key column as its only column, declared in a single chained call.
        schema.createTable("P_BUG_CATEGORIES").addPrimaryColumn("ID", n(12), "PBugCat_Id_PK");

        // servlet html.ads; TYPE S serves the least recently viewed ad, D a random one by WEIGHT
        table = schema.createTable("AD_ROTATORS");
        table.addPrimaryColumn("ID", n(12), "AdRot_Id_PK");
        table.addColumn("TYPE", c(1), false, null);

        // With no file name column it has ID, MIME_TYPE, LAST_UPDATED, DOC_SIZE and CONTENT only.
        mediaTable(schema, "AD_MEDIA", "AdMed_Id_PK", null);

        // STATUS: A active, B blocked after MAX_VIEW_COUNT views
        table = schema.createTable("AD_ADS");
        table.addPrimaryColumn("ID", n(12), "AdAds_Id_PK");
        table.addForeignColumn("ROTATOR_ID", n(12), "AdAds_RotId_FK", "AD_ROTATORS", "ID", true, false);
        table.addColumn("STATUS", c(1), false, null);
        table.addColumn("WEIGHT", n(6), false, null);
        // VIEW_COUNT, ALL_VIEW_COUNT and OPEN_COUNT default to ZERO, so a new ad starts its counts
        // at 0 without the insert giving them.
        table.addColumn("VIEW_COUNT", n(12), true, ZERO);
        table.addColumn("MAX_VIEW_COUNT", n(12), false, null);
        table.addColumn("ALL_VIEW_COUNT", n(12), true, ZERO);
        table.addForeignColumn("MEDIA_ID", n(12), "AdAds_MedId_FK", "AD_MEDIA", "ID", false, false);
        table.addColumn("LAST_VIEWED", d(), false, null);
        table.addColumn("BLOCKED", d(), false, null);
        // On DB2 without tabLenExt and on a UTF-8 database, v(1000) becomes min(1000 * 3, 4000) =
        // VARCHAR(3000), while v(3500) elsewhere in this schema is capped at VARCHAR(4000).
        table.addColumn("TARGET_LINK", v(1000), false, null);
        table.addColumn("OPEN_COUNT", n(12), true, ZERO);
        table.addColumn("LAST_OPENED", d(), false, null);

        table = schema.createTable("AD_LOG");
        table.addPrimaryColumn("ID", n(12), "AdLog_Id_PK");
        table.addForeignColumn("AD_ID", n(12), "AdLog_AdId_FK", "AD_ADS", "ID", false, true);
        table.addColumn("VIEWED", d(), false, null);
        table.addColumn("IP_NUMBER", v(50), false, null);
        table.addColumn("OPENED", d(), false, null);

        // servlets html.wmedia and html.media (newser)
        table = schema.createTable("W_MEDIA");
        table.addPrimaryColumn("ID", n(12), "WMed_Id_PK");
        table.addColumn("FILE_NAME", v(256), false, null);
        table.addForeignColumn("P_MIME_TYPE_ID", n(12), "WMed_PMimTypId_FK", "P_MIME_TYPES", "ID", false, false);
        table.addColumn("LAST_UPDATED", d(), false, null);
        table.addColumn("DOC_SIZE", n(12), false, null);
        table.addColumn("CONTENT", blob(), false, null);
        mediaTable(schema, "W_MEDIA_THUMBNAILS", "WMedThu_Id_PK", null);
        // The newser tables carry their file name in a SOURCE column of v(256).
        mediaTable(schema, "N_IMAGES", "NIma_Id_PK", "SOURCE");
        mediaTable(schema, "N_MEDIA", "NMed_Id_PK", "SOURCE");

        // module snmp
        table = schema.createTable("SNMP_USERS");
        // The two columns passed to setPrimaryMultiKey form the key, so one user name can exist
        // once per VERSION value.
        table.setPrimaryMultiKey("SnmpUse_PK", table.addColumn("VERSION", v(4), true, null), table.addColumn("USERNAME", v(64), true, null));
        table.addColumn("AUTH_ALGORITHM", v(16), false, null);
        table.addColumn("AUTH_PASSWORD", v(128), false, null);
        table.addColumn("PRIV_ALGORITHM", v(16), false, null);
        table.addColumn("PRIV_PASSWORD", v(128), false, null);

        table = schema.createTableAndSequence("SNMP_RECEIVED");
        table.addPrimaryColumn("ID", n(12), "SnmpRec_Id_PK");
        table.addColumn("CREATION_DATE", d(), false, null);
        table.addColumn("REQUEST_ID", n(12), false, null);
        table.addColumn("SENDER_ADDRESS", v(64), false, null);
        table.addColumn("STATUS", n(12), false, null);
        table.addColumn("STATUS_TEXT", v(255), false, null);
        table.addColumn("TYPE", v(32), false, null);
        table.addColumn("ERROR_INDEX", n(12), false, null);

        table = schema.createTable("SNMP_RECEIVED_VALUES");
        // Keyed by response plus POSITION, so the values of one SNMP_RECEIVED row are numbered by
        // position and a position cannot repeat within a response.
        table.setPrimaryMultiKey("SnmpRecVal_PK", table.addForeignColumn("RESPONSE_ID", n(12), "SnmpRecVal_ResId_FK", "SNMP_RECEIVED", "ID", true, true),
                table.addColumn("POSITION", n(6), true, null));
        table.addColumn("VALUE_OID", v(255), false, null);
        table.addColumn("VALUE", v(4000), false, null);
        table.addColumn("TYPE", v(64), false, null);
        table.addColumn("TYPE_ID", n(6), false, null);

        table = schema.createTable("SNMP_MIBS");
        // A MIB file is identified by CONTEXT and FILENAME together, so the same file name may be
        // stored under different contexts.
        table.setPrimaryMultiKey("SnmpMib_PK", table.addColumn("CONTEXT", v(128), true, null), table.addColumn("FILENAME", v(255), true, null));
        table.addColumn("FILECONTENT", clob(), false, null);
        return schema;
    }

    /** ID, the file name column if one is given, MIME_TYPE, LAST_UPDATED, DOC_SIZE and CONTENT. */
    private static void mediaTable(DatabaseSchema schema, String name, String primaryKey, String fileNameColumn) {
        Table table = schema.createTable(name);
        table.addPrimaryColumn("ID", n(12), primaryKey);
        if (fileNameColumn != null) {
            table.addColumn(fileNameColumn, v(256), false, null);
        }
        table.addColumn("MIME_TYPE", v(100), false, null);
        table.addColumn("LAST_UPDATED", d(), false, null);
        table.addColumn("DOC_SIZE", n(12), false, null);
        table.addColumn("CONTENT", blob(), false, null);
    }
}
