/*
 * Wraps the JNDI LDAP provider as a pooled connector. The constructor builds one shared
 * environment from the URL and the optional principal and credentials. newConnection opens a
 * Context and DirContext pair from a copy of that environment, and refreshConnection probes both
 * contexts. Each public directory operation delegates to a private twin that takes a connection
 * from getConnection, runs one Context or DirContext call, turns the results into LinkedLists of
 * plain values, and passes the connection to putConnection in finally. On CommunicationException
 * the twin calls reconnect once and repeats itself with tryReconnect false; any other
 * NamingException becomes a PalioException.
 */
package palio.connectors;

import java.util.LinkedList;
import java.util.Properties;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import palio.PalioException;

public class LDAPConnector extends PooledConnector {
	
	/**
	 * setupEnv puts this provider class in the environment as INITIAL_CONTEXT_FACTORY, so every
	 * context this connector opens is an LDAP context.
	 */
	public static final String CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	
	/**
	 * Read from the connector properties once in the constructor and fixed for the connector's
	 * life; setupEnv copies both into env.
	 */
	private final String principal;
	private final String credentials;
	
	/**
	 * Built once by setupEnv and never given to a context directly; newConnection copies it for
	 * every connection it opens.
	 */
	Properties env;

	protected static boolean acceptsURL(String URL) {
		return URL.startsWith("ldap://");
	}

	public LDAPConnector(String url, Properties properties) {
		super (url, properties);
		principal = properties.getProperty("principal");
		credentials = properties.getProperty("credentials");
		// setupEnv must run after principal and credentials are assigned, because it reads both.
		setupEnv();

		// Any one of the three inherited trace flags turns on write tracing. For example,
		// traceRead true with the other two false leaves traceWrite true.
		traceWrite = traceRead || traceWrite || traceExecute;
	}
	
	@Override
	protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
		Context ctx = null;
		DirContext dirCtx = null;
		try {
			// Each connection gets its own copy of env, so the contexts never hold the shared
			// field itself.
			Properties e = new Properties();
			e.putAll(env);
			ctx = new InitialContext(e);
			dirCtx = new InitialDirContext(e);
			// A non-null conn is kept and re-initialised with the fresh contexts rather than
			// replaced. Otherwise a new LDAPConnection tied to this connector is created.
			if (conn != null) {
				((LDAPConnection)conn).init(ctx, dirCtx);
				return conn;
			} else {
				return new LDAPConnection(this).init(ctx, dirCtx);
			}
		} catch (javax.naming.NamingException e) {
			// Whichever contexts were already opened are closed before the error is wrapped, for
			// example when InitialContext succeeds but InitialDirContext fails. Close failures are
			// swallowed so that the original NamingException is the one reported.
			try {
				if (ctx != null)
					ctx.close();
				if (dirCtx != null)
					dirCtx.close();
			} catch (javax.naming.NamingException e1){}
			throw new PalioException(nameForLog, e, fileErrorLog);
		}
	}
	
	@Override
	protected void refreshConnection(PooledConnection connection) throws PalioException {
		// getNameInNamespace serves as a light probe on both contexts. A failure on either one is
		// reported as a PalioException, and any recovery is left to the caller.
		try {
			((LDAPConnection)connection).getContext().getNameInNamespace();
			((LDAPConnection)connection).getDirContext().getNameInNamespace();
		} catch (javax.naming.NamingException ex) {
			throw new PalioException(nameForLog, ex, fileErrorLog);
		}
	}
	
	private void setupEnv() {
		env = new Properties();
		// Configure the directory context for LDAP.
		env.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY);
		// Specify location of Directory whose objects will be accessed.
		env.put(Context.PROVIDER_URL, url);
		// A null principal selects anonymous binding. A non-null principal uses simple
		// authentication with whatever the credentials property held, which may itself be null.
		if (principal != null) { // use authenticated login
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, principal);
			env.put(Context.SECURITY_CREDENTIALS, credentials);
		} else { // use anonymous login
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}
	}
	
	public String getURL() {
		return url;
	}

	/**
	 * The caller owns the returned context from here on, because this method never hands the
	 * connection back.
	 */
	public Context getInitialContext() throws PalioException {
		LDAPConnection c = (LDAPConnection) getConnection();
		Context ctx = c.getContext();
		// do not put to pool
		return ctx;
	}

	public DirContext getInitialDirContext() throws PalioException {
		LDAPConnection c = (LDAPConnection) getConnection();
		DirContext dctx = c.getDirContext();
		// do not put to pool
		return dctx;
	}
	public LinkedList list(String name) throws PalioException {
		return list(name, true, null);
	}
	/**
	 * Every private overload below follows this pattern. c is null on the first call, so a
	 * connection is fetched. After reconnect, the method is re-entered with the reconnected c and
	 * tryReconnect false, so a second CommunicationException is thrown rather than retried.
	 */
	private LinkedList list(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			// Each child entry becomes Object[]{name, className}. An empty context yields an empty
			// list, not null.
			NamingEnumeration<NameClassPair> elements = c.getContext().list(name);
			LinkedList list = new LinkedList();
			while (elements.hasMore()) {
				NameClassPair nc = elements.next();
				list.add(new Object[] {nc.getName(), nc.getClassName()});
			}
			return list;
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				return list(name, false, c);
			} catch (PalioException e) {
				// If reconnecting or the retry ends in a PalioException caused by a
				// CommunicationException, c is closed before rethrowing. Other causes leave it
				// open.
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex)	{
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}

	public Object lookup(String name) throws PalioException {
		return lookup(name, true, null);
	}
	/**
	 * Unlike the other retry overloads this one is public, so a caller can pass its own connection
	 * and retry flag. The finally still passes that connection to putConnection.
	 */
	public Object lookup(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			// Returns whatever object the provider builds for the entry; nothing here converts it.
			return c.getContext().lookup(name);
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				return lookup(name, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex)	{
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}
	
	/**
	 * A name that is already bound makes the Context call fail, which surfaces as a
	 * PalioException; rebind replaces the binding instead.
	 */
	public void bind(String name, Object obj) throws PalioException {
		bind(name, obj, true, null);
	}
	private void bind(String name, Object obj, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			c.getContext().bind(name, obj);
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				bind(name, obj, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex)	{
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}

	public void rebind(String name, Object obj) throws PalioException {
		rebind(name, obj, true, null);
	}
	private void rebind(String name, Object obj, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			c.getContext().rebind(name, obj);
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				rebind(name, obj, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex)	{
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}

	/**
	 * Under JNDI rules unbind succeeds even when the final name is not bound, so a missing entry
	 * raises no error.
	 */
	public void unbind(String name) throws PalioException {
			unbind(name, true, null);
	}
	private void unbind(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			c.getContext().unbind(name);
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				unbind(name, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex)	{
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}

	public void rename(String oldName, String newName) throws PalioException {
		rename(oldName, newName, true, null);
	}
	private void rename(String oldName, String newName, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			c.getContext().rename(oldName, newName);
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				rename(oldName, newName, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex)	{
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}

	public void createSubcontext(String name) throws PalioException {
		createSubcontext(name, true, null);
	}
	/**
	 * The context returned by createSubcontext is discarded; only whether creation succeeds
	 * matters to the caller.
	 */
	private void createSubcontext(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			c.getContext().createSubcontext(name);
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				createSubcontext(name, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex)	{
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}

	public void destroySubcontext(String name) throws PalioException {
		destroySubcontext(name, true, null);
	}
	private void destroySubcontext(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			c.getContext().destroySubcontext(name);
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				destroySubcontext(name, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex)	{
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}

	public LinkedList getAttributes(String name) throws PalioException {
		return getAttributes(name, true, null);
	}
	
    /**
     * Returns one Object[]{id, values} per attribute, where values is a LinkedList of strings. For
     * example, an entry with cn "Ann" and two mail values gives [{"cn", ["Ann"]}, {"mail", [v1,
     * v2]}].
     */
    private LinkedList getAttributes(String name, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			// Attribute reads, modifications and searches go through the DirContext half of the
			// connection, while naming operations use the Context half.
			Attributes answer = c.getDirContext().getAttributes(name);
			NamingEnumeration elements = answer.getAll();
			LinkedList resutlList = new LinkedList();
			while (elements.hasMore())
			{
				Attribute attrItem = (Attribute) elements.next();
				LinkedList tmpList = new LinkedList();
				NamingEnumeration elementsVal = attrItem.getAll();
				while (elementsVal.hasMore())
				{
					// Values are flattened with toString, so a byte array value comes out as its
					// array identity string, not its content.
					tmpList.add(elementsVal.next().toString());
				}
				resutlList.add(new Object[] { attrItem.getID(), tmpList });
			}
			return resutlList;
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				return getAttributes(name, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex) {
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}

	public LinkedList getAttributes(String name, Object[] _attrIds) throws PalioException {
		return getAttributes(name, _attrIds, true, null);
	}
    /**
     * Only the requested IDs are fetched. Requested IDs that the entry lacks are simply missing
     * from the result.
     */
    private LinkedList getAttributes(String name, Object[] _attrIds, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			// A null _attrIds throws NullPointerException here. Any element that is not a String
			// raises ClassCastException, and neither exception is wrapped into a PalioException.
			String[] attrIds = new String[_attrIds.length];
			for (int i=0; i<attrIds.length; i++)
				attrIds[i] = (String) _attrIds[i];
			Attributes answer = c.getDirContext().getAttributes(name, attrIds);
			NamingEnumeration elements = answer.getAll();
			LinkedList resutlList = new LinkedList();
			while (elements.hasMore())
			{
				Attribute attrItem = (Attribute) elements.next();
				LinkedList tmpList = new LinkedList();
				NamingEnumeration _elementsVal = attrItem.getAll();
				while (_elementsVal.hasMore())
				{
					tmpList.add(_elementsVal.next().toString());
				}
				resutlList.add(new Object[] { attrItem.getID(), tmpList });
			}
			return resutlList;
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				return getAttributes(name, _attrIds, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex) {
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}

	/**
	 * mode is passed on as a DirContext modification code (ADD_ATTRIBUTE 1, REPLACE_ATTRIBUTE 2,
	 * REMOVE_ATTRIBUTE 3). For example, mode 2 with attrName "mail" replaces all mail values with
	 * attrValue. A null mode throws NullPointerException at intValue.
	 */
	public void modifyAttribute(String name, Long mode, String attrName, String attrValue)
		throws PalioException {
		modifyAttribute(name, mode, attrName, attrValue, true, null);
	}
    private void modifyAttribute(String name, Long mode, String attrName, String attrValue, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			Attributes attrs = new BasicAttributes(true); // Ignore case
			attrs.put(attrName, attrValue);
			c.getDirContext().modifyAttributes(name, mode.intValue(), attrs);
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				modifyAttribute(name, mode, attrName, attrValue, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex) {
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}
	
	public void modifyAttributes(String name, Long mode, Object[] attrs) throws PalioException {
		modifyAttributes(name, mode, attrs, true, null);
	}
    private void modifyAttributes(String name, Long mode, Object[] attrs, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			// Unlike modifyAttribute, these attribute IDs are case-sensitive, so names that differ
			// only in case become separate attributes. A repeated identical name keeps only the
			// last value, because put replaces the earlier entry.
			Attributes _attrs = new BasicAttributes();
			for (int i=0; i<attrs.length; i++ )
			{
				// Each element must be an Object[] with at least two entries, {attribute name,
				// value}, applied with the single shared mode.
				Object[] item = (Object[]) attrs[i];
				_attrs.put((String) item[0], item[1]);
			}

			c.getDirContext().modifyAttributes(name, mode.intValue(), _attrs);
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				modifyAttributes(name, mode, attrs, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex) {
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}

	/**
     * Przeszukiwanie kontekstu (m. in. informacji o użytkowniku)
     * @param contextName nazwa kontekstu gdzie przeszukiwać
     * @param attrsNames nazwy (Object[]) atrybutów według których przeszukiwać
     * @param attrsValues wartości (Object[]) atrybutów według których przeszukiwać
     * @return lista z otrzymanymi rekordami
     * @throws PalioException
     */
	@Deprecated
    public LinkedList search(String contextName, Object[] attrsNames, Object[] attrsValues)
        throws PalioException {
		// The connection is taken before the try, so a getConnection failure skips putConnection.
		// This variant also has no reconnect retry, so a CommunicationException fails at once.
		LDAPConnection c = (LDAPConnection) getConnection();
		try {
			// Names and values pair up by index. Unequal lengths, such as 2 names with 1 value,
			// are rejected before any directory call.
			if (attrsNames.length != attrsValues.length)
				throw new PalioException(nameForLog, new Exception("Liczba atrybut\u00f3w r\u00f3\u017cna od liczby warto\u015bci"), fileErrorLog);

			Attributes matchAttrs = new BasicAttributes(true); // Ignore case
			for (int i=0; i<attrsNames.length; i++)
				matchAttrs.put(attrsNames[i].toString(), attrsValues[i]);
			LinkedList resutlList = new LinkedList();
			NamingEnumeration _elements = c.getDirContext().search(contextName, matchAttrs);
			while (_elements.hasMore())
			{
				SearchResult _item = (SearchResult) _elements.next();
				// Each SearchResult name is relative to contextName, not a full distinguished
				// name.
				resutlList.add(_item.getName());
			}

			return resutlList;
		} catch (javax.naming.NamingException ex) {
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}

	/**
     * Przeszukiwanie kontekstu (m. in. informacji o użytkowniku)
     * @param contextName nazwa kontekstu gdzie przeszukiwać
     * @param attributes pary (Object[]) nazwa i wartość atrybutów według których przeszukiwać
     * @return lista z otrzymanymi rekordami
     * @throws PalioException
     */
    public LinkedList search(String contextName, Object[] attributes)
        throws PalioException {
		return search(contextName, attributes, true, null);
	}
	
    private LinkedList search(String contextName, Object[] attributes, boolean tryReconnect, LDAPConnection c) throws PalioException {
		try {
			if (c == null)
				c = (LDAPConnection) getConnection();
			Attributes matchAttrs = new BasicAttributes(true); // Ignore case
			for (int i=0; i<attributes.length; i++) {
				Object[] attr = (Object[]) attributes[i];
				// A null value builds an attribute with no values, which under JNDI attribute
				// matching only requires the entry to have that attribute. For example, {"mail",
				// null} finds every entry that carries any mail value.
				matchAttrs.put(attr[1] == null ?
						new BasicAttribute(attr[0].toString()) :
							new BasicAttribute(attr[0].toString(),attr[1]));
			}
			LinkedList resutlList = new LinkedList();
			NamingEnumeration _elements = c.getDirContext().search(contextName, matchAttrs);
			while (_elements.hasMore())
			{
				SearchResult _item = (SearchResult) _elements.next();
				resutlList.add(_item.getName());
			}
	
			return resutlList;
		} catch (CommunicationException ex) {
			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				return search(contextName, attributes, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
		} catch (javax.naming.NamingException ex) {
			throw new PalioException(nameForLog, ex, fileErrorLog);
		} finally {
			putConnection(c);
		}
	}

	/**
     * Przeszukiwanie kontekstu (m. in. informacji o użytkowniku)
     * @param contextName nazwa kontekstu gdzie przeszukiwać
     * @param filter filtr według którego przeszukiwać
     * @param scope ZakresPrzeszukiwania
     * @param countLimit LimitIlości
     * @param timeLimit LimitCzasu
     * @return lista z otrzymanymi rekordami
     * @throws PalioException
     */
    public LinkedList search(String contextName, String filter, Long scope, Long countLimit, Long timeLimit)
        throws PalioException {
    		return search(contextName, filter, scope, countLimit, timeLimit, true, null);
    }

	  /**
     * Przeszukiwanie kontekstu (m. in. informacji o użytkowniku)
     * @param contextName nazwa kontekstu gdzie przeszukiwać
     * @param filter filtr według którego przeszukiwać
     * @param scope ZakresPrzeszukiwania
     * @param countLimit LimitIlości
     * @param timeLimit LimitCzasu
     * @return lista z otrzymanymi rekordami
     * @throws PalioException
     */
    public LinkedList search(String contextName, String filter, Long scope, Long countLimit, Long timeLimit, boolean tryReconnect, LDAPConnection c)
        throws PalioException {
    		try {
    			if (c == null)
    				c = (LDAPConnection) getConnection();
				SearchControls ctls = new SearchControls();
				// A null argument keeps the SearchControls default: one-level scope, no count
				// limit or no time limit. scope uses the SearchControls codes (0 object, 1 one
				// level, 2 subtree), and timeLimit is in milliseconds.
				if (scope != null)
					ctls.setSearchScope(scope.intValue());
				if (countLimit != null)
					ctls.setCountLimit(countLimit);
				if (timeLimit != null)
					ctls.setTimeLimit(timeLimit.intValue());
	
				LinkedList resutlList = new LinkedList();
				// Example: scope 2 with countLimit 10 over a subtree holding 15 matches. Once the
				// limit is passed, hasMore throws SizeLimitExceededException, which is a
				// NamingException, so the whole call fails with a PalioException and the names
				// gathered so far are discarded.
				NamingEnumeration _elements = c.getDirContext().search(contextName, filter, ctls);
	            while (_elements.hasMore())
	            {
					SearchResult _item = (SearchResult) _elements.next();
					resutlList.add(_item.getName());
	            }
	
	            return resutlList;
    		} catch (CommunicationException ex) {
    			if (!tryReconnect) throw new PalioException(nameForLog, ex, fileErrorLog);
			try {
				c = (LDAPConnection) reconnect(c, ex);
				return search(contextName, filter, scope, countLimit, timeLimit, false, c);
			} catch (PalioException e) {
				if (e.getCause() instanceof CommunicationException && c != null)
					c.close();	
				throw e;
			}
    		} catch (javax.naming.NamingException ex) {
    			throw new PalioException(nameForLog, ex, fileErrorLog);
    		} finally {
    			putConnection(c);
    		}
    }
}
