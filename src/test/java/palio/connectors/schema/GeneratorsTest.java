/*
 * Builds one table holding each column kind, a primary, unique and foreign key, an index and a
 * sequence. It runs the create script and three column alterations through each dialect generator
 * and compares the batch text with an expectation for that dialect. check does the building and
 * comparing. The expected strings are filled from shared templates, so only the dialect parts
 * differ between them.
 */
package palio.connectors.schema;

import static org.junit.Assert.assertEquals;
import static palio.connectors.schema.TableColumnDataType.*;

import org.junit.Test;

import palio.connectors.schema.generators.*;

/** The DDL of each dialect for one table with every column type, each key, an index and a sequence. */
public class GeneratorsTest {
    /**
     * Placeholders: 1 numeric type, 2 suffix on nullable columns (" NULL" where the dialect states
     * it), 3 text type, 4 timestamp type, 5 long text, 6 binary, 7 short binary, 8 index
     * tablespace clause after each key.
     */
    private static final String COLUMNS = "CREATE TABLE T ( ID %1$s(12) NOT NULL, PARENT_ID %1$s(12)%2$s, AMOUNT %1$s(10,2)%2$s, CODE %3$s NOT NULL,"
            + " LANG CHAR(2)%2$s, CREATED %4$s NOT NULL, ACTIVE CHAR(1) DEFAULT 'N' NOT NULL, BODY %5$s%2$s, CONTENT %6$s%2$s, HASH %7$s%2$s,"
            + " CONSTRAINT T_PK PRIMARY KEY (ID)%8$s, CONSTRAINT T_COD_UK UNIQUE (CODE)%8$s )";
    /**
     * The foreign key and index statements are the same in every dialect; Oracle appends a
     * tablespace after the index.
     */
    private static final String KEYS = " ALTER TABLE T ADD CONSTRAINT T_PAR_FK FOREIGN KEY (PARENT_ID) REFERENCES T (ID); CREATE INDEX T_LAN_IND ON T (LANG)";

    @Test
    public void writesEachDialect() {
        // HSQLDB writes CACHED tables, so the template's CREATE TABLE is rewritten.
        check(new HSQLDBGenerator(), String.format(COLUMNS, "NUMERIC", "", "VARCHAR(2000)", "TIMESTAMP", "LONGVARCHAR", "LONGVARBINARY",
                "VARBINARY(16)", "").replace("CREATE TABLE", "CREATE CACHED TABLE") + "; CREATE SEQUENCE T_S START WITH 1;" + KEYS
                + "; ALTER TABLE T ALTER COLUMN LANG SET NOT NULL; ALTER TABLE T DROP COLUMN HASH; ALTER TABLE T ADD X CHAR(1) DEFAULT 'Y' NOT NULL;");
        check(new PostgreSQLGenerator(), String.format(COLUMNS, "NUMERIC", "", "VARCHAR(2000)", "TIMESTAMP", "TEXT", "BYTEA", "BYTEA", "")
                + "; CREATE SEQUENCE T_S START WITH 1;" + KEYS
                + "; ALTER TABLE T ALTER COLUMN LANG SET NOT NULL; ALTER TABLE T DROP COLUMN HASH; ALTER TABLE T ADD X CHAR(1) DEFAULT 'Y' NOT NULL;");
        // Oracle puts the table in DATA and the key indexes and the plain index in IDX, and sets
        // NOT NULL with MODIFY.
        check(new OracleSQLGenerator("DATA", "IDX"), String.format(COLUMNS, "NUMBER", "", "VARCHAR2(2000)", "DATE", "CLOB", "BLOB", "RAW(16)",
                " USING INDEX TABLESPACE IDX") + " TABLESPACE DATA; CREATE SEQUENCE T_S START WITH 1;" + KEYS + " TABLESPACE IDX;"
                + " ALTER TABLE T MODIFY (LANG NOT NULL); ALTER TABLE T DROP COLUMN HASH; ALTER TABLE T ADD X CHAR(1) DEFAULT 'Y' NOT NULL;");
        // No sequence statement appears here, and the NOT NULL change restates the column type
        // CHAR(2).
        check(new MSSQL2kGenerator(), String.format(COLUMNS, "NUMERIC", " NULL", "VARCHAR(2000)", "DATETIME", "TEXT", "IMAGE", "VARBINARY(16)", "")
                + ";" + KEYS + "; ALTER TABLE T ALTER COLUMN LANG CHAR(2) NOT NULL; ALTER TABLE T DROP COLUMN HASH;"
                + " ALTER TABLE T ADD X CHAR(1) DEFAULT 'Y' NOT NULL;");
        // DB2 follows both the NOT NULL change and the dropped column with a REORG of the table.
        check(new DB2SQLGenerator(false, true), String.format(COLUMNS, "NUMERIC", "", "VARCHAR(4000)", "TIMESTAMP", "CLOB(100M)", "BLOB(100M)",
                "VARCHAR(16) FOR BIT DATA", "") + "; CREATE SEQUENCE T_S START WITH 1;" + KEYS + "; ALTER TABLE T ALTER COLUMN LANG SET NOT NULL;"
                + " CALL SYSPROC.ADMIN_CMD('REORG TABLE T'); ALTER TABLE T DROP COLUMN HASH; CALL SYSPROC.ADMIN_CMD('REORG TABLE T');"
                + " ALTER TABLE T ADD X CHAR(1) DEFAULT 'Y' NOT NULL;");
        // Sybase, like the SQL Server generator, creates no sequence; it uses MODIFY and drops a
        // column without the COLUMN keyword.
        check(new SybaseSQLGenerator(), String.format(COLUMNS, "NUMERIC", " NULL", "VARCHAR(2000)", "DATETIME", "TEXT", "IMAGE", "VARBINARY(16)", "")
                + ";" + KEYS + "; ALTER TABLE T MODIFY LANG CHAR(2) NOT NULL; ALTER TABLE T DROP HASH; ALTER TABLE T ADD X CHAR(1) DEFAULT 'Y' NOT NULL;");
    }

    private static void check(AbstractSQLGenerator generator, String expected) {
        DatabaseSchema schema = new DatabaseSchema();
        Table table = schema.createTableAndSequence("T");
        table.addPrimaryColumn("ID", n(12), "T_PK");
        table.addParentColumn("PARENT_ID", n(12), "T_PAR_FK");
        table.addColumn("AMOUNT", n(10, 2), false, null);
        table.addUniqueColumn("CODE", v(2000), "T_COD_UK");
        // LANG gets the index T_LAN_IND, while the T_PK, T_PAR_FK and T_COD_UK names come in
        // through the key column calls.
        table.addColumn("LANG", c(2), false, null).setIndexName("T_LAN_IND");
        table.addColumn("CREATED", d(), true, null);
        table.addColumn("ACTIVE", b(), true, Boolean.FALSE);
        table.addColumn("BODY", clob(), false, null);
        table.addColumn("CONTENT", blob(), false, null);
        table.addColumn("HASH", r(16), false, null);
        SQLBatch batch = new SQLBatch();
        AutomaticScriptGenerator.generateCreateScript(schema, generator, batch, null, new ScriptGenerationConfiguration());
        generator.alterTableSetNotNull(batch, "T", "LANG", c(2), null, true);
        generator.alterTableDropColumn(batch, "T", "HASH");
        generator.alterTableAddColumn(batch, "T", "X", b(), Boolean.TRUE, true);
        // Collapsing whitespace and trimming makes the comparison ignore how each generator breaks
        // its lines.
        assertEquals(expected, batch.toString().replaceAll("\\s+", " ").trim());
    }
}
