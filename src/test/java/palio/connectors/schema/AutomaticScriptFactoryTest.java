/*
 * Generates the HSQLDB update script once from version 0 and once from 70236 up to TARGET, and
 * checks the statements in each batch. It then checks how the deprecated PostgreSQL generator adds
 * a defaulted not-null column.
 */
package palio.connectors.schema;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import palio.connectors.schema.factories.DesignerScriptFactory;
import palio.connectors.schema.generators.DeprecatedPostgreSQLGenerator;
import palio.connectors.schema.generators.HSQLDBGenerator;

/** Schema updates offline, from 0 and from a mid version (the live update on HSQLDB: palio.PalioServerTest). */
public class AutomaticScriptFactoryTest {
    /**
     * Schema version that both update scripts end at.
     */
    private static final int TARGET = 70400;

    @Test
    public void updatesFromZeroOrFromMidVersion() {
        SQLBatch all = new SQLBatch();
        SQLBatch mid = new SQLBatch();
        new DesignerScriptFactory().generateUpdateScript(new HSQLDBGenerator(), all, false, 0, TARGET, null);
        new DesignerScriptFactory().generateUpdateScript(new HSQLDBGenerator(), mid, false, 70236, TARGET, null);
        // From version 0 the whole schema is created: 8 + 7 + 12 + 3 = 30 statements.
        assertEquals("8 tables, 7 sequences, 12 foreign keys, 3 indexes", 30, all.getSqls().size());
        // Runs of whitespace are collapsed to one space so that multi-line statements compare as
        // one line. From 70236 the script holds nine statements: five DS_HISTORY columns, the
        // DS_REVISIONS table and its sequence, and two foreign keys.
        assertEquals("[ALTER TABLE DS_HISTORY ADD OBJECT_CODE VARCHAR(256), ALTER TABLE DS_HISTORY ADD OBJECT_PARENT_ID NUMERIC(6),"
                + " ALTER TABLE DS_HISTORY ADD OBJECT_PROPERTIES LONGVARCHAR, ALTER TABLE DS_HISTORY ADD OBJECT_CONTENT LONGVARBINARY,"
                + " ALTER TABLE DS_HISTORY ADD REVISION_ID NUMERIC(6), CREATE CACHED TABLE DS_REVISIONS ( ID NUMERIC(6) NOT NULL,"
                + " USER_ID NUMERIC(8) NOT NULL, CREATE_DATE TIMESTAMP NOT NULL, DESCRIPTION VARCHAR(3500) NOT NULL,"
                + " CONSTRAINT DsRev_Id_PK PRIMARY KEY (ID) ), CREATE SEQUENCE DS_REVISIONS_S START WITH 1,"
                + " ALTER TABLE DS_HISTORY ADD CONSTRAINT DsHis_RevId_FK FOREIGN KEY (REVISION_ID) REFERENCES DS_REVISIONS (ID),"
                + " ALTER TABLE DS_REVISIONS ADD CONSTRAINT DsRev_UseId_FK FOREIGN KEY (USER_ID) REFERENCES DS_USERS (ID)]",
                mid.getSqls().toString().replaceAll("\\s+", " "));

        SQLBatch old = new SQLBatch();
        // The column is added nullable, given its default, filled in existing rows, then made NOT
        // NULL; Boolean.FALSE is written as 'N'.
        new DeprecatedPostgreSQLGenerator(null).alterTableAddColumn(old, "T", "F", TableColumnDataType.b(), Boolean.FALSE, true);
        assertEquals("[ALTER TABLE T ADD F CHAR(1), ALTER TABLE T ALTER COLUMN F SET DEFAULT 'N', UPDATE T SET F = 'N',"
                + " ALTER TABLE T ALTER COLUMN F SET NOT NULL]", old.getSqls().toString());
    }
}
