package palio.connectors.schema;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of SQL statements, built by the schema generators and run one by one. */
public class SQLBatch {
    private final List<String> sqls = new ArrayList<String>();

    public void add(String sql) {
        sqls.add(sql);
    }

    public void clear() {
        sqls.clear();
    }

    public boolean isEmpty() {
        return sqls.isEmpty();
    }

    public List<String> getSqls() {
        // The list itself, so changes to it change the batch.
        return sqls;
    }

    /** The statements, each ended with ";" on its own line, as they are logged. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (String sql : sqls) {
            // E.g. two statements A and B give "A;\nB;\n". An empty batch gives "".
            text.append(sql).append(";\n");
        }
        return text.toString();
    }
}
