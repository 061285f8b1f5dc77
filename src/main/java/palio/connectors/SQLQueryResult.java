package palio.connectors;

import java.util.List;

/**
 * One page of a query read for the designer: the rows, the column names and Java class names,
 * and the number of rows of the whole result.
 */
public class SQLQueryResult {
    public List<Object[]> data;
    public String[] columnNames;
    public String[] columnTypes;
    /**
     * Rows of the whole result, which can exceed data.size().
     */
    public int allCount;
}
