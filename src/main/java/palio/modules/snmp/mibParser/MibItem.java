/*
 * Holds one entry of a MibTree: its kind, its name, its number under its parent and, for leaves,
 * the description, syntax, access and status text. Entries link only upward through parent, so
 * MibTree walks from an item to its topmost ancestor to build a dotted number string.
 */
package palio.modules.snmp.mibParser;

public class MibItem {
	private MibItem parent = null;
	private MibType type;
	private String mibName;
	private String description;
	private String syntax;
	private String access;
	private String status;
	/**
	 * Number of this item under its parent; MibTree.getUid prepends it for each ancestor, and the
	 * topmost item's own uid is never used.
	 */
	private int uid; 
	
	public MibItem(MibType type, String name, String description, String syntax, String access, String status, int uid, MibItem parent) {
		this.setType(type);
		this.setMibName(name);
		this.setDescription(description);
		this.setSyntax(syntax);
		this.setAccess(access);
		this.setStatus(status);
		this.setUid(uid);
		this.setParent(parent);
	}
	public MibItem(MibType type, String name, int uid, MibItem parent) {
		this.setType(type);
		this.setMibName(name);
		this.setUid(uid);
		this.setParent(parent);
	}
	/**
	 * Used for a ROOT placeholder named only as a parent; uid stays 0 and parent null until
	 * MibTree adopts it as a real entry.
	 */
	public MibItem(MibType type, String name) {
		this.setType(type);
		this.setMibName(name);
	}
	
	public void setMibName(String mibName) {
		this.mibName = mibName;
	}
	public String getMibName() {
		return mibName;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public int getUid() {
		return uid;
	}
	public void setParent(MibItem parent) {
		this.parent = parent;
	}
	public MibItem getParent() {
		return parent;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	public void setSyntax(String syntax) {
		this.syntax = syntax;
	}
	public String getSyntax() {
		return syntax;
	}
	public void setAccess(String access) {
		this.access = access;
	}
	public String getAccess() {
		return access;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatus() {
		return status;
	}
	public void setType(MibType type) {
		this.type = type;
	}
	public MibType getType() {
		return type;
	}
}
