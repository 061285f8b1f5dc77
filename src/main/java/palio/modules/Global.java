/*
 * Registers as module "global" and reads and writes named settings in the p_global_params table,
 * each row holding name, value, default_value and description, through the instance's Palio
 * connector. Only values are cached, in paramsCache keyed by name: getParamValue fills it lazily
 * from the table, setParamValue and setParamName write the table and then update it, and
 * removeParam writes and then evicts. Default values and descriptions are always read straight
 * from the table. A listener registered with the designer server evicts cache entries when a
 * committed transaction changes or deletes an object in the "globals" pool, so edits made there
 * are seen on the next read. Every cache access synchronizes on the map itself.
 */
package palio.modules;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import evvotix.modules.PalioParam;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.services.designer.DesignerServices;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.transaction.TransactionNotice;

public final class Global extends Module {
    private static final String VERSION = "1.1.1";
    /**
     * Register as module "global"
     */
    static {
        ModuleManager.registerModule("global", Global.class, 2);
    }

    /**
     * HashMap is not thread-safe, so every read and write below locks on this map. A null stored
     * as a value counts as a miss in getParamValue, which then goes back to the table.
     */
    private final HashMap<String, String> paramsCache = new HashMap<String, String>();

    /**
     * Creates new instance of Global module
     *
     * @param instance the instance
     * @param parameters the parameters
     */
    public Global(Instance instance, Properties parameters) {
        super(instance, parameters);
        clearCache();
        // The listener is the only way changes committed elsewhere reach this cache; without it a
        // cached value would stay until clearCache or loadParams.
        DesignerServices.getPalioDesignerServer(instance).addContextListener(new GlobalContextListener());
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    public void clearCache() {
        synchronized (paramsCache) {
            paramsCache.clear();
        }
    }

    public void loadParams() throws PalioException {
        clearCache();
        // Each row is an Object[] with name at index 0 and value at index 1. The cache is cleared
        // first, so a reader between the clear and the fill falls through to the table.
        LinkedList params = instance.getPalioConnector().read("select name,value from p_global_params");
        synchronized (paramsCache) {
            for (Object param : params) {
                Object[] row = (Object[]) param;
                paramsCache.put((String) row[0], (String) row[1]);
            }
        }
    }

    public void addParam(String paramName, String value, String defaultValue, String description) throws PalioException {
        if (paramName == null || "".equals(paramName)) {
            return;
        }
        // An existing name is updated through the three setters, which also puts the new value
        // into the cache. A new name is only inserted, leaving the cache alone, so the first read
        // loads it from the table.
        Object[] row = instance.getPalioConnector().readLine("select name from p_global_params where name=?", new Object[]{paramName}, new Object[]{"String"});
        //jest juz taki
        if (row != null) {
            setParamValue(paramName, value);
            setParamDefaultValue(paramName, defaultValue);
            setParamDescription(paramName, description);
        }else{
            instance.getPalioConnector().write("insert into p_global_params (name,value,default_value,description) values (?,?,?,?)",
                new Object[]{paramName, value, defaultValue, description});
        }
    }

    public void addParam(String name, String value, String defaultValue) throws PalioException {
        // Description defaults to the empty string.
        addParam(name, value, defaultValue, "");
    }

    public void addParam(String name, String value) throws PalioException {
        // The default value is set to the same string as the value.
        addParam(name, value, value, "");
    }

    public void addParam(String name) throws PalioException {
        // Creates the row with empty value, default value and description, or blanks them if it
        // exists.
        addParam(name, "", "", "");
    }

    public void removeParam(String paramName) throws PalioException {
        if (paramName == null || "".equals(paramName)) {
            return;
        }
        // The table is written first; if the write throws, the cache keeps its entry.
        instance.getPalioConnector().write("delete from p_global_params where name=?", new Object[]{paramName});
        synchronized (paramsCache) {
            paramsCache.remove(paramName);
        }
    }

    /**
     * Returns null for a blank old or new name, false when the write throws, and true otherwise,
     * even when no row had the old name.
     */
    public Boolean setParamName(String paramName, String newParamName) {
        if (paramName == null || "".equals(paramName) || newParamName == null || "".equals(newParamName)) {
            return null;
        }
        try {
            instance.getPalioConnector().write("update p_global_params set name=? where name=?", new Object[]{newParamName, paramName});
            synchronized (paramsCache) {
                // If the old name was not cached, remove returns null and null is stored under the
                // new name, which getParamValue treats as a miss.
                String value = paramsCache.remove(paramName);
                paramsCache.put(newParamName, value);
            }
        } catch (PalioException e) {
            return false;
        }
        return true;
    }

    public String getParamValue(String paramName) throws PalioException {
        String result = null;
        if (paramName == null || "".equals(paramName)) {
            return null;
        }
        //zobacz czy jest w cache
        synchronized (paramsCache) {
            result = paramsCache.get(paramName);
        }
        //zapisz cache
        if (result == null) {
            Object[] row = instance.getPalioConnector().readLine("select value from p_global_params where name=? ", new Object[]{paramName}, new Object[]{"String"});
            if (row != null) {
                synchronized (paramsCache) {
                    paramsCache.put(paramName, (String) row[0]);
                }
                result = (String) row[0];
            }
        }
        return result;
    }

    public String get(String paramName) throws PalioException {
        return getParamValue(paramName);
    }

    public Long getLong(String paramName) throws PalioException {
    	String value=getParamValue(paramName);
    	if(value==null){
    		return null;
    	}
        // A value that is not a decimal long, such as "5.0", throws NumberFormatException.
        return Long.valueOf(value);
    }
    
    public Boolean getBoolean(String paramName) throws PalioException {
    	String value=getParamValue(paramName);
        // Never returns null: a missing name and any text other than exactly "true", including
        // "TRUE", give false.
        return value!=null && "true".equals(value);
    }
    
    public String get(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connectorName, String paramName) throws PalioException {
        // Reads through another named SQL connector and never uses or fills the cache, so each
        // call queries that connector.
        SQLConnectable conn = (SQLConnectable)instance.getConnector(connectorName);
        Object[] row = conn.readLine("select VALUE from P_GLOBAL_PARAMS where NAME=?", new Object[]{paramName});
        return (String) (row != null ? row[0] : null);
    }

    public void setParamValue(String paramName, String value) throws PalioException {
        if (paramName == null || "".equals(paramName)) {
            return;
        }
        // The cache is updated however many rows the update touched, so a name with no row still
        // reads back this value until its entry is evicted.
        instance.getPalioConnector().write("update p_global_params set value=? where name=?", new Object[]{value, paramName});
        synchronized (paramsCache) {
            paramsCache.put(paramName, value);
        }
        return;
    }

    public void set(String paramName, String value) throws PalioException {
        setParamValue(paramName, value);
    }

    public String getParamDefaultValue(String paramName) throws PalioException {
        String result = null;
        if (paramName == null || "".equals(paramName)) {
            return null;
        }
        // Not cached: every call queries the table.
        Object[] row = instance.getPalioConnector().readLine("select default_value from p_global_params where name=? ", new Object[]{paramName}, new Object[]{"String"});
        if (row != null) {
            result = (String) row[0];
        }
        return result;
    }

    public void setParamDefaultValue(String paramName, String defaultValue) throws PalioException {
        if (paramName == null || "".equals(paramName)) {
            return;
        }
        // Default values are never cached, so there is no cache entry to update.
        instance.getPalioConnector().write("update p_global_params set default_value=? where name=?", new Object[]{defaultValue, paramName});
        return;
    }

    public String getParamDescription(String paramName) throws PalioException {
        String result = null;
        if (paramName == null || "".equals(paramName)) {
            return null;
        }
        Object[] row = instance.getPalioConnector().readLine("select description from p_global_params where name=? ", new Object[]{paramName}, new Object[]{"String"});
        if (row != null) {
            result = (String) row[0];
        }
        return result;
    }

    public void setParamDescription(String paramName, String description) throws PalioException {
        if (paramName == null || "".equals(paramName)) {
            return;
        }
        instance.getPalioConnector().write("update p_global_params set description=? where name=?", new Object[]{description, paramName});
        return;

    }

    /**
     * Keeps paramsCache in step with commits reported by the designer server; only the commit
     * callback does any work.
     */
    private class GlobalContextListener implements ContextListener {

        @Override
        public void contextOpened() {
        }

        @Override
        public void contextClosed() {
        }

        public void transactionCommited(TransactionNotice t) {
            // For an object in the "globals" pool, the key of its SimplePool.Id is taken as the
            // parameter name and that entry is evicted, so the next getParamValue rereads the
            // table.
            for (Object o : t.getChangedObjects()) {
                OmeaObjectId id = (OmeaObjectId) o;
                String poolId = id.getPool().getId();
                if ("globals".equals(poolId)) {
                    synchronized (this) {
                        //odbierz klucz parametru globalnego
                        SimplePool.Id gid = (SimplePool.Id) id;
                        Object param = gid.getKey();
                        synchronized (paramsCache) {
                            paramsCache.remove(param);
                        }
                    }
                }
            }
            // Deleted objects in the "globals" pool are evicted the same way as changed ones.
            for (Object o : t.getDeletedObjects()) {
                OmeaObjectId id = (OmeaObjectId) o;
                String poolId = id.getPool().getId();
                if ("globals".equals(poolId)) {
                    synchronized (this) {
                        //odbierz klucz parametru globalnego
                        SimplePool.Id gid = (SimplePool.Id) id;
                        Object param = gid.getKey();
                        synchronized (paramsCache) {
                            paramsCache.remove(param);
                        }
                    }
                }
            }
        }
    }
}
