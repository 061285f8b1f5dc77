/*
 * Lists the repository's tables in a fixed order and hands them to the base class, which writes
 * the DDL for whatever a database lacks; on a new database insertContent then adds one row.
 * createSchema reads neither utf8DB nor toVersion, so the schemas of any two versions are equal
 * and generateUpdateScript between them adds nothing. The table order is the order of the CREATE
 * TABLE statements, while foreign keys and indexes are written after all tables and sequences, so
 * a table may reference one listed later.
 */
package palio.connectors.schema.factories;

import static palio.connectors.schema.TableColumnDataType.*;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;

/**
 * The palio repository, the P_* tables: tree types, pages, objects, media, users, roles,
 * privileges, regions, sessions and languages. The layout is that of version 7.0 on; older
 * databases are brought to it by the fixed steps of SQLPalioConnector.updateDatabase. Numbers are
 * NUMERIC so that every connector reads them back as Long.
 */
public final class PalioScriptFactory extends AutomaticScriptFactory {

    @Override
    protected SchemaUpdateHints createUpdateHints(int fromVersion) {
        return null;
    }

    /** A new database gets the object type row that the 6.13 step adds to an old one. */
    @Override
    public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
        // Only a negative fromVersion, a new database, gets the row; any update, including one
        // from 0, inserts nothing.
        if (fromVersion < 0) {
            // The ID is a Long so that it is bound as a number to the NUMERIC ID column;
            // P_OBJECT_TYPES has no sequence, so the ID is given here.
            connector.write("insert into P_OBJECT_TYPES (ID, NAME) values (?, ?)", new Object[] { Long.valueOf(102), "Java" });
        }
    }

    @Override
    protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
        // Only missing parts are ever added, so changing a type, length or nullability below
        // alters no existing database; it reaches only tables and columns created afterwards.
        DatabaseSchema schema = new DatabaseSchema();
        Table table = schema.createTable("P_TREE_TYPES");
        // The primary column must come before addParentColumn, which takes the referenced column
        // from the single key column; called first, it would leave that column null, which means
        // the table's primary key.
        table.addPrimaryColumn("ID", n(6), "PTreTyp_Id_PK");
        // Nullable, so a root tree type has no parent; n(6) matches ID.
        table.addParentColumn("PARENT_ID", n(6), "PTreTyp_ParId_FK");
        table.addColumn("NAME", v(256), false, null);
        table.addColumn("CODE", v(256), false, null);

        // createTableAndSequence also adds the sequence P_MIME_TYPES_S; a live update creates it
        // only when the database's sequences query does not list that name.
        table = schema.createTableAndSequence("P_MIME_TYPES");
        table.addPrimaryColumn("ID", n(12), "PMimTyp_Id_PK");
        table.addColumn("NAME", v(100), false, null);
        table.addColumn("VALUE", v(256), false, null);

        // No sequence is made for this table, so its IDs are set by the inserting code, as
        // insertContent does with 102.
        table = schema.createTable("P_OBJECT_TYPES");
        table.addPrimaryColumn("ID", n(6), "PObjTyp_Id_PK");
        table.addColumn("NAME", v(100), false, null);

        // TYPE_ID has no foreign key: object types are numbered by the code, not by rows.
        table = schema.createTable("P_OBJECTS");
        table.addPrimaryColumn("ID", n(12), "PObj_Id_PK");
        // The referenced column is named, so it does not depend on the key of P_TREE_TYPES; n(6)
        // matches that ID.
        table.addForeignColumn("P_TREE_TYPE_ID", n(6), "PObj_PTreTypId_FK", "P_TREE_TYPES", "ID", false, false);
        table.addColumn("NAME", v(256), false, null);
        table.addColumn("TAG", clob(), false, null);
        table.addColumn("DESCRIPTION", v(3500), false, null);
        table.addColumn("COMPRESSION", b(), false, null);
        table.addColumn("CODE", v(256), false, null);
        table.addColumn("TYPE_ID", n(6), false, null);
        table.addColumn("COMPATIBLE", n(8), false, null);
        table.addColumn("CREATED", d(), false, null);
        table.addColumn("LAST_UPDATED", d(), false, null);

        // All four foreign columns are nullable and have no delete cascade.
        table = schema.createTable("P_PAGES");
        table.addPrimaryColumn("ID", n(12), "PPag_Id_PK");
        table.addForeignColumn("P_TREE_TYPE_ID", n(6), "PPag_PTreTypId_FK", "P_TREE_TYPES", "ID", false, false);
        table.addForeignColumn("P_MIME_TYPE_ID", n(12), "PPag_PMimTypId_FK", "P_MIME_TYPES", "ID", false, false);
        table.addForeignColumn("P_OBJECT_ID_HEADER", n(12), "PPag_PObjIdHea_FK", "P_OBJECTS", "ID", false, false);
        table.addForeignColumn("P_OBJECT_ID_BODY", n(12), "PPag_PObjIdBod_FK", "P_OBJECTS", "ID", false, false);
        table.addColumn("NAME", v(256), false, null);
        table.addColumn("CODE", v(256), false, null);
        table.addColumn("IS_PROTECTED", b(), false, null);
        // With LANG_CATEGORY_CODE, the only not null columns here with a default; FALSE is passed
        // along with the column when it is added to an existing table.
        table.addColumn("REQ_UNIQUE_ID", b(), true, Boolean.FALSE);
        table.addColumn("IS_BINARY", b(), false, null);
        table.addColumn("NO_CHECKSUM", b(), false, null);
        table.addColumn("LANG_CATEGORY_CODE", b(), true, Boolean.FALSE);
        table.addColumn("VISITED_COUNT", n(12), false, null);
        table.addColumn("LAST_VISITED", d(), false, null);
        table.addColumn("CREATED", d(), false, null);
        table.addColumn("LAST_UPDATED", d(), false, null);

        table = schema.createTable("P_MEDIA");
        table.addPrimaryColumn("ID", n(12), "PMed_Id_PK");
        table.addForeignColumn("P_TREE_TYPE_ID", n(6), "PMed_PTreTypId_FK", "P_TREE_TYPES", "ID", false, false);
        table.addForeignColumn("P_MIME_TYPE_ID", n(12), "PMed_PMimTypId_FK", "P_MIME_TYPES", "ID", false, false);
        table.addColumn("NAME", v(256), false, null);
        table.addColumn("FILE_NAME", v(256), false, null);
        table.addColumn("AS_ATTACHMENT", b(), false, null);
        table.addColumn("LAST_UPDATED", d(), false, null);
        table.addColumn("DOC_SIZE", n(12), false, null);
        table.addColumn("CONTENT", blob(), false, null);
        table.addColumn("DESCRIPTION", v(3500), false, null);
        table.addColumn("NO_CHECKSUM", b(), false, null);
        table.addColumn("CODE", v(256), false, null);

        table = schema.createTableAndSequence("P_PRIVS");
        table.addPrimaryColumn("ID", n(12), "PPri_Id_PK");
        // Not null, with an index of the same name as its foreign key; both are added after all
        // tables, and only when the existing column lacks them.
        table.addForeignColumn("P_TREE_TYPE_ID", n(6), "PPri_PTreTypId_FK", "P_TREE_TYPES", "ID", true, false).setIndexName("PPri_PTreTypId_FK");
        table.addColumn("NAME", v(256), false, null);
        // addUniqueColumn makes CODE not null; a live update adds the unique key even to an
        // existing CODE column that is found without one.
        table.addUniqueColumn("CODE", v(256), "PPriv_Cod_UK");
        table.addColumn("DESCRIPTION", v(3500), false, null);

        // The rows that link pages, privileges, roles, regions and users go with either end.
        table = schema.createTable("P_PAGES_PRIVS");
        // Java evaluates the arguments left to right, so P_PAGE_ID is added and keyed before
        // P_PRIV_ID; an existing table gets the key only when the database reports none.
        table.setPrimaryMultiKey("PPagPri_PK", table.addForeignColumn("P_PAGE_ID", n(12), "PPagPri_PPagId_FK", "P_PAGES", "ID", true, true),
                table.addForeignColumn("P_PRIV_ID", n(12), "PPagPri_PPriId_FK", "P_PRIVS", "ID", true, true));

        table = schema.createTableAndSequence("P_ROLES");
        table.addPrimaryColumn("ID", n(12), "PRol_Id_PK");
        table.addParentColumn("PARENT_ID", n(12), "PRol_ParId_FK");
        table.addColumn("NAME", v(256), false, null);
        table.addColumn("DISPLAY_NAME", v(256), false, null);
        table.addColumn("DESCRIPTION", v(3500), false, null);

        table = schema.createTable("P_PRIVS_ROLES");
        // Here P_ROLE_ID comes first, the reverse of P_PAGES_PRIVS, and the key's column order
        // follows.
        table.setPrimaryMultiKey("PPriRol_PK", table.addForeignColumn("P_ROLE_ID", n(12), "PPriRol_PRolId_FK", "P_ROLES", "ID", true, true),
                table.addForeignColumn("P_PRIV_ID", n(12), "PPriRol_PPriId_FK", "P_PRIVS", "ID", true, true));

        table = schema.createTableAndSequence("P_REGIONS");
        table.addPrimaryColumn("ID", n(12), "PReg_Id_PK");
        table.addParentColumn("PARENT_ID", n(12), "PReg_ParId_FK");
        table.addColumn("NAME", v(256), false, null);
        table.addColumn("DISPLAY_NAME", v(256), false, null);

        // STATUS: N normal, L locked, D deleted; PASSWORD is a digest
        table = schema.createTableAndSequence("P_USERS");
        table.addPrimaryColumn("ID", n(12), "PUse_Id_PK");
        table.addColumn("LOGIN", v(256), false, null);
        table.addColumn("PASSWORD", r(64), false, null);
        table.addColumn("EXPIRE_DATE", d(), false, null);
        table.addColumn("EXPIRE_SESSIONS", n(12), false, null);
        table.addColumn("MAX_SESSIONS", n(12), false, null);
        table.addColumn("SESSION_TIMEOUT", n(12), false, null);
        table.addColumn("MAX_SESSION_DURAT", n(8), false, null);
        table.addColumn("LAST_LOGIN", d(), false, null);
        table.addColumn("LAST_WRONG_LOGIN", d(), false, null);
        table.addColumn("STATUS", c(1), false, null);
        table.addColumn("LANGUAGE", c(2), false, null);

        table = schema.createTable("P_USERS_ROLES_REGIONS");
        // No primary key, so nothing keeps a user, role and region triple unique; P_REGION_ID
        // alone may be null, and all three keys cascade on delete.
        table.addForeignColumn("P_USER_ID", n(12), "PUsRoRe_PUseId_FK", "P_USERS", "ID", true, true);
        table.addForeignColumn("P_ROLE_ID", n(12), "PUsRoRe_PRolId_FK", "P_ROLES", "ID", true, true);
        table.addForeignColumn("P_REGION_ID", n(12), "PUsRoRe_PRegId_FK", "P_REGIONS", "ID", false, true);
        table.addColumn("EXPIRE_DATE", d(), false, null);

        // LOGOUT_DATE is null while the session is open
        table = schema.createTableAndSequence("P_SESSIONS");
        table.addPrimaryColumn("ID", n(12), "PSes_Id_PK");
        // P_USER_ID and P_REGION_ID are plain columns without foreign keys, so deleting a user or
        // region leaves its session rows in place.
        table.addColumn("P_USER_ID", n(12), false, null);
        table.addColumn("LOGIN_DATE", d(), false, null);
        table.addColumn("LAST_ACTIVATED", d(), false, null);
        table.addColumn("LOGOUT_DATE", d(), false, null);
        table.addColumn("SESSION_KEY", v(100), false, null);
        table.addColumn("CLIENT_IP", v(50), false, null);
        table.addColumn("P_REGION_ID", n(12), false, null);

        // VALUE is a serialized Java object
        table = schema.createTable("P_SESSION_PARAMS");
        // Parameters and activity both cascade on P_SESSION_ID, and neither table has a primary
        // key.
        table.addForeignColumn("P_SESSION_ID", n(12), "PSesPar_PSesId_FK", "P_SESSIONS", "ID", true, true);
        table.addColumn("NAME", v(256), true, null);
        table.addColumn("VALUE", blob(), false, null);

        table = schema.createTable("P_SESSION_ACTIVITY");
        table.addForeignColumn("P_SESSION_ID", n(12), "PSesAct_PSesId_FK", "P_SESSIONS", "ID", true, true);
        table.addForeignColumn("P_PAGE_ID", n(12), "PSesAct_PPagId_FK", "P_PAGES", "ID", true, true);
        table.addColumn("CREATE_DATE", d(), true, null);
        table.addColumn("PARAMS", v(3500), false, null);

        table = schema.createTableAndSequence("P_LANG_CATEGORIES");
        table.addPrimaryColumn("ID", n(6), "PLanCat_Id_PK");
        table.addParentColumn("PARENT_ID", n(6), "PLanCat_ParId_FK");
        table.addUniqueColumn("CODE", v(200), "PLanCat_Cod_UK");
        table.addColumn("NAME", v(200), false, null);
        table.addColumn("GROUP_NAME", v(200), false, null);

        table = schema.createTable("P_LANGS");
        table.addPrimaryColumn("ID", n(6), "PLan_Id_PK");
        table.addColumn("NAME", v(200), false, null);
        table.addUniqueColumn("CODE", c(2), "PLan_Cod_UK");

        table = schema.createTable("P_LANG_STRINGS");
        table.addForeignColumn("LANG_ID", n(6), "PLanStr_LanId_FK", "P_LANGS", "ID", true, true);
        // Nullable and without cascade, unlike LANG_ID; its index carries the foreign key's name.
        table.addForeignColumn("CATEGORY_ID", n(6), "PLanStr_CatId_FK", "P_LANG_CATEGORIES", "ID", false, false).setIndexName("PLanStr_CatId_FK");
        table.addColumn("NAME", v(200), true, null);

        table = schema.createTable("P_TASKS");
        // Nullable, and a task is deleted with its object; P_TASKS has no primary key or sequence.
        table.addForeignColumn("OBJECT_ID", n(12), "PTas_ObjId_FK", "P_OBJECTS", "ID", false, true);
        table.addColumn("PRIORITY", n(1), false, null);

        return schema;
    }
}
