/*
 * Builds a database schema from XML text whose root element holds "table" and "sequence" elements.
 * For each non-virtual table it creates the table and adds its columns in a fixed order: a
 * single-field primary key first, then foreign-key columns, then the remaining plain fields, and
 * last a composite primary key built from columns already added. A per-table map from field name
 * to column keeps a field from being added twice and lets the composite key find its columns.
 * Sequences follow all tables, and updateReferences runs once after parsing succeeds.
 */
package palio.connectors.schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import palio.PalioException;
import palio.config.ConfigurationUtils;

public class XMLDatabaseSchema extends DatabaseSchema
{
    public XMLDatabaseSchema(String schemaXML) throws PalioException
    {
        try
        {
            Element database;

            database = ConfigurationUtils.loadDocumentFromText(schemaXML).getDocumentElement();

            for (Element table : ConfigurationUtils.getElements(database, "table"))
            {
                Element primaryKey;
                String primaryKeyConstraint;
                List<String> primaryKeyFields;
                Table schemaTable;
                Map<String, TableColumn> definedColumns;

                // only tables explicitly marked as non-virtual are created
                if (!"N".equals(table.getAttribute("virtual")))
                {
                    // A table whose virtual attribute is absent or has any value other than "N" is
                    // skipped as well.
                    continue;
                }

                schemaTable = createTable(table.getAttribute("name"));
                primaryKey = ConfigurationUtils.getElement(table, "primaryKey");
                primaryKeyConstraint = primaryKey.getAttribute("constraint");
                primaryKeyFields = new ArrayList<String>(3);

                for (Element fieldName : ConfigurationUtils.getElements(primaryKey, "fieldName"))
                {
                    primaryKeyFields.add(fieldName.getTextContent());
                }

                // A TreeMap from field name to column, filled by each loop below, so that later
                // loops skip fields already added and the composite key can find its columns by
                // name.
                definedColumns = new TreeMap<String, TableColumn>();

                // A one-field key becomes a primary column right away, while a multi-field key
                // waits until after the plain fields so every named column exists.
                if (primaryKeyFields.size() == 1)
                {
                    Element primaryKeyField;
                    String name;
                    TableColumnDataType columnDataType;

                    // The key's fieldName text is matched against the name attribute of the
                    // table's field elements, so that the column type can be read from that field.
                    primaryKeyField = getField(table, primaryKeyFields.get(0));
                    columnDataType = spiralTypeToColumnType(primaryKeyField);
                    name = primaryKeyField.getAttribute("name");

                    definedColumns.put(name, schemaTable.addPrimaryColumn(name, columnDataType, primaryKeyConstraint));
                }

                for (Element foreignKey : ConfigurationUtils.getElements(table, "foreignKey"))
                {
                    TableColumn definedColumn;
                    Element foreignKeyField;
                    TableColumnDataType columnDataType;

                    foreignKeyField = getField(table, ConfigurationUtils.getElement(foreignKey, "fieldName").getTextContent());
                    columnDataType = spiralTypeToColumnType(foreignKeyField);

                    // A foreign key that points back to its own table becomes a parent column, so
                    // no target table or notNull and cascade flags are passed.
                    if (table.getAttribute("name").equals(foreignKey.getAttribute("tableName")))
                    {
                        definedColumn = schemaTable.addParentColumn(foreignKeyField.getAttribute("name"), columnDataType, foreignKey.getAttribute("constraint"));
                    }
                    else
                    {
                        // The target column is passed as null. notNull comes from the field
                        // element and deleteCascade from the foreignKey element, and each is true
                        // only for the exact value "Y".
                        definedColumn = schemaTable.addForeignColumn(foreignKeyField.getAttribute("name"), columnDataType, foreignKey.getAttribute("constraint"),
                                foreignKey.getAttribute("tableName"), null, "Y".equals(foreignKeyField.getAttribute("notNull")),
                                "Y".equals(foreignKey.getAttribute("deleteCascade")));
                    }

                    definedColumns.put(foreignKeyField.getAttribute("name"), definedColumn);
                }

                for (Element field : ConfigurationUtils.getElements(table, "field"))
                {
                    // Fields already added as a primary or foreign column are skipped here.
                    if (definedColumns.containsKey(field.getAttribute("name")))
                    {
                        continue;
                    }

                    definedColumns.put(field.getAttribute("name"), schemaTable.addColumn(field.getAttribute("name"), spiralTypeToColumnType(field),
                            "Y".equals(field.getAttribute("notNull")), null));
                }

                // The columns follow the order of the fieldName elements, so keys A then B yield a
                // constraint over the column for A followed by the column for B.
                if (primaryKeyFields.size() > 1)
                {
                    ArrayList<TableColumn> primaryKeyColumns;

                    primaryKeyColumns = new ArrayList<TableColumn>(primaryKeyFields.size());

                    for (String primaryKeyField : primaryKeyFields)
                    {
                        primaryKeyColumns.add(definedColumns.get(primaryKeyField));
                    }

                    schemaTable.setPrimaryMultiKey(primaryKeyConstraint, primaryKeyColumns.toArray(new TableColumn[primaryKeyFields.size()]));
                }
            }

            for (Element sequence : ConfigurationUtils.getElements(database, "sequence"))
            {
                createSequence(sequence.getAttribute("name"));
            }
        }
        catch (SAXException e)
        {
            throw new PalioException(e);
        }
        catch (IOException e)
        {
            throw new PalioException(e);
        }
        catch (ParserConfigurationException e)
        {
            throw new PalioException(e);
        }

        // Runs outside the try block, only after every table and sequence has been declared.
        updateReferences();
    }

    /**
     * Maps the field's type and option attributes to a column data type, with the option parsed as
     * integer sizes. For "number", option "8" gives n(8) and "10, 2" gives n(10, 2). Unknown types
     * throw IllegalArgumentException, and a non-numeric option makes parseInt throw
     * NumberFormatException.
     */
    private static TableColumnDataType spiralTypeToColumnType(Element field)
    {
        String type;
        String option;

        type = field.getAttribute("type");
        option = field.getAttribute("option");

        if (type.equals("variable-length text"))
        {
            return TableColumnDataType.v(Integer.parseInt(option.trim()));
        }
        else if (type.equals("fixed-length text"))
        {
            return TableColumnDataType.c(Integer.parseInt(option.trim()));
        }
        else if (type.equals("number"))
        {
            // The part before the comma is the first size and the part after it is the second, and
            // each part is trimmed before it is parsed.
            int comma = option.indexOf(',');

            if (comma == -1)
            {
                return TableColumnDataType.n(Integer.parseInt(option.trim()));
            }
            else
            {
                return TableColumnDataType.n(Integer.parseInt(option.substring(0, comma).trim()),
                        Integer.parseInt(option.substring(comma + 1).trim()));
            }
        }
        else if (type.equals("date"))
        {
            return TableColumnDataType.d();
        }
        else if (type.equals("boolean"))
        {
            return TableColumnDataType.b();
        }
        else if (type.equals("large text"))
        {
            return TableColumnDataType.clob();
        }
        else if (type.equals("large binary"))
        {
            return TableColumnDataType.blob();
        }
        else if (type.equals("variable-length binary"))
        {
            return TableColumnDataType.r(Integer.parseInt(option.trim()));
        }
        else
        {
            throw new IllegalArgumentException("Illegal combination of type: " + type + " and option: " + option);
        }
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children. The result is the
     * first "field" element whose name attribute equals fieldName, or null if there is none.
     */
    private static Element getField(Element table, String fieldName)
    {
        Node node;
        NodeList fieldNodes;
        int len;

        fieldNodes = table.getElementsByTagName("field");
        len = fieldNodes.getLength();

        for (int i = 0; i < len; i++)
        {

            if ((node = fieldNodes.item(i)) instanceof Element)
            {
                if (node.getNodeName().equals("field") && ((Element) node).getAttribute("name").equals(fieldName))
                {
                    return (Element) node;
                }
            }
        }

        return null;
    }
}
