package palio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import palio.connectors.PalioConnectable;

/**
 * Finds the ids of pages, objects, media and tree types by their codes, read through the palio
 * connector and kept per element type. The code of a page or object is its CODE; of a tree type,
 * the CODEs of its folders from the root down joined with '.'; of a media, its folder's code, '.'
 * and its NAME ("a.b.logo.png": NAME logo.png in folder b under a). A code not found reloads that
 * type once; a refresh or element change of the instance drops everything.
 */
public class ElementByCodeCache implements InstanceListener {

    private final Instance instance;

    /** element type -> code -> id; a type not loaded yet has no entry. */
    private final Map<Integer, Map<String, Long>> codes = new ConcurrentHashMap<Integer, Map<String, Long>>();

    public ElementByCodeCache(Instance instance) {
        this.instance = instance;
        instance.addInstanceListener(this);
    }

    public void handleInstanceEvent(InstanceEvent event) {
        // STATE_CHANGED and INSTANCE_STARTED keep the cached codes.
        if (event.getEventType() == InstanceEvent.Type.REFRESH || event.getEventType() == InstanceEvent.Type.ELEMENT_CHANGED)
            codes.clear();
    }

    /** Loads every code of the type (Instance.PAGE, OBJECT, MEDIA or TREE_TYPE). */
    public void preload(int type) throws PalioException {
        // The whole type is replaced at once, so readers see either the old map or the new one.
        codes.put(type, load(type));
    }

    public Long getPage(String code) throws PalioException {
        return getElementByCode(Instance.PAGE, code);
    }

    public Long getMedia(String code) throws PalioException {
        return getElementByCode(Instance.MEDIA, code);
    }

    /** The id of the element of the type with the code; throws when there is none. */
    public Long getElementByCode(int type, String code) throws PalioException {
        Map<String, Long> map = codes.get(type);
        Long id = map == null ? null : map.get(code);
        // Every miss reloads the whole type, so a code that stays unknown is read again on each
        // call.
        if (id == null) {
            preload(type);
            id = codes.get(type).get(code);
            if (id == null)
                throw new PalioException("No element of type " + type + " with the code", code);
        }
        return id;
    }

    private Map<String, Long> load(int type) throws PalioException {
        PalioConnectable palio = instance.getPalioConnector();
        Map<String, Long> map = new HashMap<String, Long>();
        switch (type) {
        case Instance.PAGE:
            put(map, palio.read("select CODE, ID from P_PAGES"));
            break;
        case Instance.OBJECT:
            put(map, palio.read("select CODE, ID from P_OBJECTS"));
            break;
        case Instance.TREE_TYPE:
            // Two folders with the same code path keep the one read last; the same holds for
            // duplicate CODEs in put.
            for (Map.Entry<Long, String> folder : folders(palio).entrySet())
                map.put(folder.getValue(), folder.getKey());
            break;
        case Instance.MEDIA:
            Map<Long, String> folders = folders(palio);
            for (Object[] row : (List<Object[]>) palio.read("select NAME, P_TREE_TYPE_ID, ID from P_MEDIA")) {
                // A media item with no folder, or an unknown folder, is keyed by its NAME alone.
                // Rows with a null NAME are left out.
                String folder = row[1] == null ? null : folders.get(((Number) row[1]).longValue());
                if (row[0] != null)
                    map.put(folder == null ? (String) row[0] : folder + "." + row[0], ((Number) row[2]).longValue());
            }
            break;
        default:
            throw new PalioException("No codes for element type " + type);
        }
        return map;
    }

    private static void put(Map<String, Long> map, List<Object[]> rows) {
        for (Object[] row : rows)
            if (row[0] != null)
                map.put((String) row[0], ((Number) row[1]).longValue());
    }

    /** Tree type id -> its path of codes. */
    private static Map<Long, String> folders(PalioConnectable palio) throws PalioException {
        Map<Long, Object[]> rows = new HashMap<Long, Object[]>();
        for (Object[] row : (List<Object[]>) palio.read("select ID, PARENT_ID, CODE from P_TREE_TYPES"))
            rows.put(((Number) row[0]).longValue(), row);
        Map<Long, String> paths = new HashMap<Long, String>();
        for (Long id : rows.keySet()) {
            StringBuilder path = new StringBuilder();
            Object[] row = rows.get(id);
            // The depth cap stops a PARENT_ID cycle from looping forever. A parent missing from
            // the rows ends the path there.
            for (int depth = 0; row != null && depth <= rows.size(); depth++) {
                // Example: for b under a, the first pass gives "b" and the second inserts "a." to
                // give "a.b". A null CODE prints as "null".
                path.insert(0, path.length() == 0 ? String.valueOf(row[2]) : row[2] + ".");
                row = row[1] == null ? null : rows.get(((Number) row[1]).longValue());
            }
            paths.put(id, path.toString());
        }
        return paths;
    }
}
