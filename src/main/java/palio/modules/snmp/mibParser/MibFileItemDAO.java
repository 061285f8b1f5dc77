package palio.modules.snmp.mibParser;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import palio.PalioException;
import palio.connectors.PalioConnectable;

/**
 * Data access for MIB files in SNMP_MIBS, keyed by the pair CONTEXT and FILENAME.
 */
public class MibFileItemDAO {
	private final PalioConnectable connector;
	private Logger moduleLogger;
	
	private static final String insert_item  =
		"INSERT INTO SNMP_MIBS (CONTEXT, FILENAME, FILECONTENT) VALUES (?,?,?)";
	private static final String update_item  =
		"UPDATE SNMP_MIBS SET FILECONTENT=? WHERE CONTEXT=? AND FILENAME=?";
	private static final String select_item_by_context_and_name =
		"SELECT CONTEXT, FILENAME, FILECONTENT FROM SNMP_MIBS WHERE CONTEXT = ? AND FILENAME = ?";
	private static final String select_item_by_context =
		"SELECT CONTEXT, FILENAME, FILECONTENT FROM SNMP_MIBS WHERE CONTEXT = ?";	
	private static final String select_all_items =
		"SELECT CONTEXT, FILENAME, FILECONTENT FROM SNMP_MIBS";
	private static final String select_all_contextes =
		"SELECT DISTINCT CONTEXT FROM SNMP_MIBS";
	private static final String delete_items_by_context_and_name =
		"DELETE FROM SNMP_MIBS WHERE CONTEXT = ? AND FILENAME = ?";
	private static final String delete_items_by_context =
		"DELETE FROM SNMP_MIBS WHERE CONTEXT = ?";
	private static final String delete_all_items =
		"DELETE FROM SNMP_MIBS";

	
	
    public MibFileItemDAO(PalioConnectable connector) {
		this.connector = connector;
	}

    public void setModuleLogger(Logger moduleLogger){
		this.moduleLogger = moduleLogger;
	}
	
	/**
	 * Column order must match the SELECT lists: context, file name, content. A null row gives
	 * null.
	 */
	private MibFileItem rowToMibFileItem(Object[] objectArray) {
		if (objectArray == null)
			return null;
		MibFileItem item = new MibFileItem();
		item.setContext((String)objectArray[0]);
		item.setFileName((String)objectArray[1]);
		item.setFileContent((String)objectArray[2]);
		return item;
	}
	/**
	 * Metoda zapisuje wpis do bazy.
	 * 
	 * @param item Obiekt przechowujacy informacje
	 * 
	 * @return Zwraca false jesli przekazany obiekt jest null, w przeciwnym razie true.
	 * 
	 * @throws PalioException Wyjatek rzucamy jesli wystapil problem 
	 * z wykonaniem zapytan SQL.
	 */
	public boolean saveItem(MibFileItem item) throws PalioException {
		if (item == null)
			return false;
		// find old, and update or insert
		MibFileItem prev = getItem(item.getContext(), item.getFileName());
		if (prev == null) {
			connector.write(insert_item, new Object[] {
				item.getContext(),
				item.getFileName(),
				item.getFileContent()
			});
		} else {
			// Parameter order follows the UPDATE text: content first, then the two key columns.
			connector.write(update_item, new Object[] {
				item.getFileContent(),
				item.getContext(),
				item.getFileName()
			});
		}
		return true;
	}
	/**
	 * Metoda usuwa wszystkie wpisy z bazy.
	 * 
	 * @return Zawsze zwraca true.
	 * 
	 * @throws PalioException Wyjatek rzucamy jesli wystapil problem 
	 * z wykonaniem zapytan SQL.
	 */
	public boolean clearDatabase() throws PalioException {
		connector.write(delete_all_items);
		return true;			
	}
	/**
	 * Metoda usuwa wszystkie wpisy dla danego kontekstu.
	 * 
	 * @return Zawsze zwraca true.
	 * 
	 * @throws PalioException Wyjatek rzucamy jesli wystapil problem 
	 * z wykonaniem zapytan SQL.
	 */
	public boolean clearDatabase(String context) throws PalioException {
		connector.write(delete_items_by_context, new Object[] {
			context
		});
		return true;			
	}
	/**
	 * Metoda usuwajaca wpis.
	 * 
	 * @param  item Obiekt przechowujacy informacje
	 *
	 * @return Zawsze zwraca true.
	 * 
	 * @throws PalioException Wyjatek rzucamy jesli wystapil problem 
	 * z wykonaniem zapytan SQL.
	 */
	public boolean removeItem(MibFileItem item) throws PalioException {
		// Throws NullPointerException if item is null, unlike saveItem.
		connector.write(delete_items_by_context_and_name, new Object[] {
			item.getContext(),
			item.getFileName()
		});
		return true;
	}
	
	/**
	 * Metoda wyszukuje wpis wedlug podanego parametru.
	 * 
	 * @param context Parametr przekazywany do zapytania wyszukujacego MibFileItem.
	 * @param name Parametr przekazywany do zapytania wyszukujacego MibFileItem.
	 * 
	 * @return Zwraca wynik (MibFileItem) lub null, jesli wpisu nie ma.
	 * 
	 * @throws PalioException Wyjatek rzucamy jesli wystapil problem 
	 * z wykonaniem zapytan SQL.
	 */
	public MibFileItem getItem(String context, String name) throws PalioException {
		Object[] objectArray = connector.readLine(select_item_by_context_and_name, new Object[] {
			context,
			name
		});
		return rowToMibFileItem(objectArray);
	}
	/**
	 * Metoda zwraca liste obiektow.
	 * 
	 * @return Zwraca zbior wynikow (MibFileItem).
	 * 
	 * @throws PalioException Wyjatek rzucamy jesli wystapil problem 
	 * z wykonaniem zapytan SQL.
	 */
	public List<MibFileItem> getAllItems() throws PalioException {
		// connector.read gives a raw LinkedList; the unchecked cast assumes its rows are Object[].
		List<Object[]> objectResults = (LinkedList<Object[]>) connector.read(select_all_items);
		List<MibFileItem> items = new LinkedList<MibFileItem>();
		for (Object[] objectArray : objectResults) {
			items.add(rowToMibFileItem(objectArray));
		}
		return items;
	}
	
	public List<MibFileItem> getAllItems(String context) throws PalioException {
		List<Object[]> objectResults = (LinkedList<Object[]>) connector.read(select_item_by_context, new Object[] {
			context
		});
		List<MibFileItem> items = new LinkedList<MibFileItem>();
		for (Object[] objectArray : objectResults) {
			items.add(rowToMibFileItem(objectArray));
		}
		return items;
	}
	
	/**
	 * Each DISTINCT row has one column, the context name.
	 */
	public List<String> getAllContextes() throws PalioException {
		List<Object[]> objectResults = (LinkedList<Object[]>) connector.read(select_all_contextes);
		List<String> contexts = new LinkedList<String>();
		for (Object[] objectArray : objectResults) {
			contexts.add((String)objectArray[0]);
		}
		return contexts;
	}
}
