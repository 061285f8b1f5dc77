/*
 * Records per-field changes of database rows into a history table and can also apply the change to
 * the source row. The main recordChange, the one that takes a connector name, inserts one history
 * row with token -2. It then reselects every history row for the same resource, field, row id and
 * new value, plus the extra id when one is given, and rewrites their tokens: a lone match keeps
 * -2, otherwise the lowest id gets -1, the highest gets 2 and the rest get 0. The other overloads
 * only fill in the default table, the current user's id from the "user" module, or an old value
 * read from the source row. The modify*H methods record history before updating, because the old
 * value is read from the row itself.
 */
package palio.modules;

import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;

public class History extends Module {
	
	static {
        // Runs once when the class is initialized and registers it with ModuleManager under the
        // name "history".
        ModuleManager.registerModule("history", History.class, 2);
	}
	
	public History(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

    /**
     * Table used by every overload that takes no table name. The main recordChange derives the
     * sequence name from it, giving "p_history_s". It is a per-instance protected field, so a
     * subclass can replace it.
     */
    protected String defaultHistoryTableName = "p_history";

    private static final String VERSION = "1.2.2";
    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Older recording path. It converts both values with toString and skips the write when
     * isDifferent finds them equal. It inserts using the "<table>_S" sequence and the database
     * sysdate, and lower-cases the names in SQL. Tokens are then set as in recordChange, with
     * three differences: first and last come from creation_timestamp order rather than an id
     * comparison, extra id is not part of the match, and nothing is returned.
     */
    @Deprecated
	public void recordChanged(String historyTableName, String resourceName, String fieldName, Long rowID,Object oldVal,Object newVal,Long userID,Long extraID) throws PalioException {
		String oldValue = (oldVal == null? null : oldVal.toString()), newValue = (newVal == null ? null : newVal.toString());
		//first we check if the two are different
		if (!isDifferent(oldValue,newValue)) return;
		
		//temp variable to hold each query
		StringBuffer query;
		// Always the instance's default data connector; this path has no connector choice.
		SQLConnectable conn = instance.getDataConnector();
		//now we insert the data in the tablename
		query = new StringBuffer("insert into ").append(historyTableName);
		query.append(" (ID, CREATION_TIMESTAMP, CREATION_USER_ID, RESOURCE_NAME, FIELD_NAME, ROW_ID, OLD_VALUE, NEW_VALUE, TOKEN, EXTRA_ID) ");
		query.append("values(").append(historyTableName).append("_S.nextval, sysdate, ?, lower(?), lower(?), ?, ?, ?, -2, ?)");
		
		conn.write(query.toString(), new Object[] {userID, resourceName, fieldName, rowID, oldValue, newValue, extraID});
		
		//now we select the same
		query = new StringBuffer("select ID from ").append(historyTableName);
		query.append(" where  lower(RESOURCE_NAME) = lower(?) "); //1
		query.append(" and lower(FIELD_NAME) = lower(?) ");//2
		query.append(" and ROW_ID = ? ");//3
		query.append(" and NEW_VALUE = ? ");//4
		query.append(" order by CREATION_TIMESTAMP ");
		
		// Rows come back ordered by timestamp. The loop therefore keeps the first element as
		// firstId and overwrites lastId on every row, leaving the final one.
		LinkedList rows = conn.read(query.toString(), new Object[] {resourceName, fieldName, rowID, newValue});
		//our first and last ROW
		Number firstId = null, lastId = null;
		
		for (Object obj : rows) {
			Object[] row = (Object[]) obj;
			if (firstId == null) {
				firstId = (Number) row[0];
			}
			lastId = (Number) row[0];
		}
		
		// No matching row means there are no tokens to set.
		if (firstId == null) {
			//NOTHING TO DO
			return;
		}
		
		query = new StringBuffer("update ").append(historyTableName).append(" set TOKEN = ? where ID = ?");
		// A single match keeps the -2 written at insert. With two or more matches, the earliest
		// becomes -1, the latest becomes 2 and every one in between becomes 0.
		if (firstId.equals(lastId)) {
			//token is -2
			conn.write(query.toString(), new Object[] {-2L, firstId});
		} else {
			//mark the tokens
			//the first one
			conn.write(query.toString(), new Object[] {-1L, firstId});
			//then the last one
			conn.write(query.toString(), new Object[] {2L, lastId});
			//and every thing else in between
			query = new StringBuffer("update ").append(historyTableName).append(" set TOKEN = 0 ");
			query.append(" where  lower(RESOURCE_NAME) = lower(?) "); //1
			query.append(" and lower(FIELD_NAME) = lower(?) ");//2
			query.append(" and ROW_ID = ? ");//3
			query.append(" and NEW_VALUE = ? ");
			// The two id exclusions stop the -1 and 2 just written from being overwritten with 0.
			// The parameter array below lists firstId, then lastId, in the same order as these
			// placeholders.
			query.append(" and ID <> ? ");
			query.append(" and ID <> ? ");
			//and now we update
			conn.write(query.toString(), new Object[] {resourceName, fieldName, rowID, newValue, firstId, lastId});
		}
	}
    /**
     * Null-aware equality: true when both are null, false when only oldValue is null, otherwise
     * oldValue.equals(newValue). It takes two arguments, so it overloads Object.equals rather than
     * overriding it.
     */
    @Deprecated
	public boolean equals(Object oldValue, Object newValue) {
		if (oldValue == null && newValue == null) return true;
		if (oldValue != null) {
			return oldValue.equals(newValue);
		}
		return false;
	}
	
	/**
	 * Null-aware inequality used by both recording paths. For example, (null, null) gives false,
	 * (null, "a") and ("a", null) give true, and ("a", "a") gives false.
	 */
	protected boolean isDifferent(String value1, String value2) {
		if ( (value1 == null && value2 != null) || (value1 != null && value2 == null)) {
			return true;
		}
		// After the first check, both values are either null or non-null, so a null value1 here
		// means both are null.
		if (value1 == null) {
			return false;
		}
		return !value1.equals(value2);
	}

    /**
     * Returns the new history id. It returns null when a required argument is missing, or when the
     * value is unchanged and saveAlways is empty. connectorName selects a named SQL connector;
     * null means the default data connector.
     */
    public Long recordChange(String connectorName, String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId, String saveAlways) throws PalioException {
        Long historyRowId = null;
        // A null rowId, or a null or empty table, resource or field name, returns null before any
        // database access. oldValue, newValue and userId may be null.
        if ((historyTableName == null) || (resourceName == null) || (fieldName == null) || (rowId == null)
                || ("".equals(historyTableName)) || ("".equals(resourceName)) || ("".equals(fieldName))) {
            return historyRowId;
        }
        // Any non-empty saveAlways, whatever its content, forces a row even when old and new are
        // equal. Null is treated as empty.
        if (saveAlways == null) saveAlways = "";
		// The difference check runs before empty strings are turned into null. An old "" and a new
		// null therefore count as a change and are then stored as two nulls.
		if((isDifferent(oldValue,newValue))||(!"".equals(saveAlways))) {
            // Insert the data in the history table
            if ("".equals(oldValue)) {
                oldValue = null;
            }
            if ("".equals(newValue)) {
                newValue = null;
            }
            SQLConnectable connector = null;
            if (connectorName==null) {
                connector = instance.getDataConnector();
            } else {
                // The cast throws ClassCastException if the named connector is not an
                // SQLConnectable.
                connector = (SQLConnectable)instance.getConnector(connectorName);
            }
            // The id comes from the sequence named table plus "_s", e.g. "p_history_s". It is
            // fetched before the insert so it can be bound as a parameter and returned.
            historyRowId = connector.getSequence(historyTableName+"_s");
            StringBuilder insertQuery = new StringBuilder("insert into ");
            insertQuery.append(historyTableName);
            insertQuery.append(" (id, creation_timestamp, creation_user_id, resource_name, field_name, row_id, old_value, new_value, token");
            // The extra_id column and its placeholder are added only for a non-null extraId. This
            // keeps the column list, the placeholders and the parameter array (9 or 8 values)
            // aligned.
            insertQuery.append(extraId!=null?", extra_id) ":") ");
            insertQuery.append(" values(?,?,?,?,?,?,?,?,-2");
            insertQuery.append(extraId!=null?",?)":")");
            Object[] params = null;
            // The timestamp is the application's current time, not the database's. Names are
            // stored lower-cased so the token lookups below can match them with plain equality.
            if (extraId!=null) params = new Object[]{historyRowId, new java.util.Date(), userId, resourceName.toLowerCase(), fieldName.toLowerCase(), rowId, oldValue, newValue, extraId};
            else params = new Object[]{historyRowId, new java.util.Date(), userId, resourceName.toLowerCase(), fieldName.toLowerCase(), rowId, oldValue, newValue};
            connector.write(insertQuery.toString(), params);
            // Check if the same token exists in the history table and update where necessary
            StringBuffer tokenQueryWhere = new StringBuffer(" where resource_name=? and field_name=? and row_id=? ");
            LinkedList<Object> whereParams = new LinkedList<Object>();
            whereParams.add(resourceName.toLowerCase());
            whereParams.add(fieldName.toLowerCase());
            whereParams.add(rowId);
            // new_value = ? cannot match a null in SQL, so a null new value uses "is null" and
            // adds no parameter. whereParams grows only together with its placeholders.
            if (newValue!=null) {
                tokenQueryWhere.append(" and new_value=? ");
                whereParams.add(newValue);
            }
            else tokenQueryWhere.append(" and new_value is null ");
            if (extraId!=null) {
                tokenQueryWhere.append(" and extra_id=? ");
                whereParams.add(extraId);
            }
            StringBuffer tokenQuery = new StringBuffer("select id from ").append(historyTableName).append(tokenQueryWhere);
            LinkedList tokenRows = connector.read(tokenQuery.toString(), whereParams.toArray());
            Number firstId = null, lastId = null;
            Object[] row = null;
            // The select has no order by, so the loop tracks the numeric minimum and maximum id
            // rather than the first and last row. For example, ids 7, 3, 9 give firstId 3 and
            // lastId 9.
            for (Object obj : tokenRows) {
                row = (Object[])obj;
                if(firstId==null) firstId = (Number)row[0];
                if(lastId==null) lastId = (Number)row[0];
                if(((Number)row[0]).longValue()<firstId.longValue()) firstId = (Number)row[0];
                if(((Number)row[0]).longValue()>lastId.longValue()) lastId = (Number)row[0];
            }
            if (firstId!=null) {
                tokenQuery = new StringBuffer("update ").append(historyTableName).append(" set token=? where id=?");
                // With one match the row keeps -2. With ids 3, 7, 9, id 3 gets -1, id 9 gets 2 and
                // id 7 gets 0.
                if (firstId.equals(lastId)) {
                    connector.write(tokenQuery.toString(), new Object[]{-2L, firstId});
                } else {
                    connector.write(tokenQuery.toString(), new Object[]{-1L, firstId});
                    connector.write(tokenQuery.toString(), new Object[]{2L, lastId});
                    tokenQuery = new StringBuffer("update ").append(historyTableName).append(" set token=0 ");
                    tokenQuery.append(tokenQueryWhere);
                    tokenQuery.append(" and id<>? ");
                    tokenQuery.append(" and id<>? ");
                    // Copies the where parameters, then appends firstId and lastId. This matches
                    // the placeholder order: the where clause first, then the two id<>?
                    // conditions.
                    LinkedList<Object> updateParams = new LinkedList<Object>(whereParams);
                    updateParams.add(firstId);
                    updateParams.add(lastId);
                    connector.write(tokenQuery.toString(), updateParams.toArray());
                }
            }
        }
        return historyRowId;
    }

    /**
     * Same as the main form, on the default data connector.
     */
    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId, String saveAlways) throws PalioException {
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, extraId, saveAlways);
    }

     /**
      * saveAlways is null here, so unchanged values are skipped.
      */
     public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId) throws PalioException {
         return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, extraId, null);
     }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId) throws PalioException {
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, null, null);
    }
	
    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String oldValue, String newValue) throws PalioException {
        // The user id comes from the module registered under "user".
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, ((User) instance.getModule("user")).userID(), null, null);
    }

    /**
     * Reads the current value of fieldName in resourceName for row rowId and records it as the old
     * value. Both names are concatenated into the SQL text and only rowId is bound, so they must
     * be literal table and column names. This always uses the default data connector.
     */
    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        StringBuffer query = null;
		Object[] row = null;
        // Get the old value of the field on table resourceName for row with ID=rowId
        String oldValue = null;
        query = new StringBuffer("select ").append(fieldName).append(" from ").append(resourceName).append(" where id=?");
        row = instance.getDataConnector().readLine(query.toString(), new Object[]{rowId});
        // A missing row or a null column gives a null old value. Other values become text through
        // toString.
        if ((row!=null) && (row[0] != null)) oldValue = row[0].toString();
        // Calling the record changed function
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, null, null);
    }

    public Long recordChange(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        return recordChange(historyTableName, resourceName, fieldName, rowId, newValue, ((User)instance.getModule("user")).userID());
    }

    /**
     * Overloads without a table name start with resourceName and use defaultHistoryTableName. They
     * differ from the table-first forms only in where the Long argument sits: (String, String,
     * Long, String, String) here versus (String, String, String, Long, String). Callers must keep
     * the argument order exact.
     */
    public Long recordChange(String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId, String saveAlways) throws PalioException {
        return recordChange(null, defaultHistoryTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, extraId, saveAlways);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId, Long extraId) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, extraId);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String oldValue, String newValue, Long userId) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, oldValue, newValue, userId);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String oldValue, String newValue) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, oldValue, newValue);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, userId);
    }

    public Long recordChange(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        return recordChange(defaultHistoryTableName, resourceName, fieldName, rowId, newValue);
    }

    /**
     * Reads the old date through to_char with the same dateFormat. The old value is then text in
     * the same format as newValue, so the difference check compares formatted dates.
     */
    public Long recordDateChange(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, String dateFormat, Long userId) throws PalioException {
        StringBuffer query = null;
		Object[] row = null;
        // Get the old value of the field on table resourceName for row with ID=rowId
        String oldValue = null;
        query = new StringBuffer("select to_char(").append(fieldName).append(",?) from ").append(resourceName).append(" where id=?");
        row = instance.getDataConnector().readLine(query.toString(), new Object[]{dateFormat, rowId});
        if ((row!=null) && (row[0] != null)) oldValue = row[0].toString();
        // Calling the record changed function
        return recordChange(null, historyTableName, resourceName, fieldName, rowId, oldValue, newValue, userId, null, null);
    }

    public Long recordDateChange(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        return recordDateChange(historyTableName, resourceName, fieldName, rowId, newValue, dateFormat, ((User)instance.getModule("user")).userID());
    }

    public Long recordDateChange(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat, Long userId) throws PalioException {
        return recordDateChange(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, dateFormat, userId);
    }

    public Long recordDateChange(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        return recordDateChange(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, dateFormat, ((User)instance.getModule("user")).userID());
    }

    /**
     * Writes newValue into fieldName of the row whose id is rowId, on the default data connector,
     * without recording history.
     */
    public void modify(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        // Update
        StringBuffer query = new StringBuffer("update ").append(resourceName).append(" set ").append(fieldName).append("=? where id=?");
        instance.getDataConnector().write(query.toString(), new Object[]{newValue, rowId});
    }

    public void modifyAndTrim(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        // Collapses whitespace runs to single spaces, then trims. For example, "  a \t  b "
        // becomes "a b". A null newValue throws NullPointerException.
        modify(resourceName, fieldName, rowId, newValue.replaceAll("\\s+", " ").trim());
    }

    public void modifyDate(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        // Update
        StringBuffer query = new StringBuffer("update ").append(resourceName).append(" set ").append(fieldName).append("=to_date(?,?) where id=?");
        instance.getDataConnector().write(query.toString(), new Object[]{newValue, dateFormat, rowId});
    }

    /**
     * History comes first because recordChange reads the current column value as the old value.
     * Updating first would make old and new equal, so nothing would be recorded.
     */
    public void modifyH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        // Insert the change to history
        recordChange(historyTableName, resourceName, fieldName, rowId, newValue, userId);
        // Update
        modify(resourceName, fieldName, rowId, newValue);
    }

    public void modifyH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        modifyH(historyTableName, resourceName, fieldName, rowId, newValue, ((User)instance.getModule("user")).userID());
    }

    public void modifyH(String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        modifyH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, userId);
    }

    public void modifyH(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        modifyH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, ((User)instance.getModule("user")).userID());
    }

    public void modifyAndTrimH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        // Trimming happens before modifyH, so history compares and stores the same trimmed value
        // that is written to the row.
        modifyH(historyTableName, resourceName, fieldName, rowId, newValue.replaceAll("\\s+", " ").trim(), userId);
    }

    public void modifyAndTrimH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        modifyAndTrimH(historyTableName, resourceName, fieldName, rowId, newValue, ((User)instance.getModule("user")).userID());
    }

    public void modifyAndTrimH(String resourceName, String fieldName, Long rowId, String newValue, Long userId) throws PalioException {
        modifyAndTrimH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, userId);
    }

    public void modifyAndTrimH(String resourceName, String fieldName, Long rowId, String newValue) throws PalioException {
        modifyAndTrimH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, ((User)instance.getModule("user")).userID());
    }

    /**
     * The same order as modifyH: the old date is read and recorded before modifyDate overwrites
     * it.
     */
    public void modifyDateH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, String dateFormat, Long userId) throws PalioException {
        // Insert the change to history
        recordDateChange(historyTableName, resourceName, fieldName, rowId, newValue, dateFormat, userId);
        // Update
        modifyDate(resourceName, fieldName, rowId, newValue, dateFormat);
    }

    public void modifyDateH(String historyTableName, String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        modifyDateH(historyTableName, resourceName, fieldName, rowId, newValue, dateFormat, ((User)instance.getModule("user")).userID());
    }

    public void modifyDateH(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat, Long userId) throws PalioException {
        modifyDateH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, dateFormat, userId);
    }

    public void modifyDateH(String resourceName, String fieldName, Long rowId, String newValue, String dateFormat) throws PalioException {
        modifyDateH(defaultHistoryTableName, resourceName, fieldName, rowId, newValue, dateFormat, ((User)instance.getModule("user")).userID());
    }
}
