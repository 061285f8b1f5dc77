package palio.listeners;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.compiler.MethodCaller;
import palio.modules.Palio;

import torn.dynamic.Dynamic;
import torn.dynamic.DynamicInvocationException;
import torn.netobjects.Connection;
import torn.netobjects.ConnectionEvent;
import torn.netobjects.ConnectionListener;
import torn.netobjects.Logger;
import torn.netobjects.ReceiveHandler;
import torn.netobjects.Request;
import torn.netobjects.Response;
import torn.netobjects.ServerManager;

/**
 *
 *  Class is used to set up connection and control remote network clients. 
 *  Java client can connect over session and use Palio services within its 
 *  authority.<p>
 *  
 *  One of few mechanisms which let third-pary applications communicates with Palio. 
 *  Implemented using socket-connection.<p>
 *
 *	<table border><tr bgcolor=silver><th>Parameter<th>Description
 *	<tr><td valign=top>port<td valign=top>Port number on which Palio
 *		listnes for incoming notifications.
 *	<tr><td valign=top>user<td valign=top>Login name for connecting client
 *	<tr><td valign=top>password<td valign=top>Password for connecting client
 *	<tr><td valign=top>modules<td valign=top>List of modules which may be
 *		invoked by <code>invoke()</code> method
 *	<tr><td valign=top>objects<td valign=top>List of objects which may be
 *		invoked by <code>invokeObject()</code> method
 *	<tr><td valign=top>resetCounter<td valign=top>Defines how many times 
 *		client may refresh connection
 *	</table><p>
 *
 */
public final class RemoteListener extends PalioListener
{
	/**
	 * Source tag written into every Response this listener sends, successful or not.
	 */
	public static final String RESPONSE_SOURCE_NAME = "RemoteListener";

	//Mechanism which indicates that additional object is received on the server socket.
	protected final ReceiveHandler handler = new ReceiveHandler() {
		// Every received object is cast to Request, so anything else raises ClassCastException
		// before dispatching.
		public void objectReceived(Connection conn, Object object){
			dispatchRequest(conn,(Request)object);
		}
	};
	
	private final ServerManager manager = new ServerManager(new Logger() {
		//Logs any exceptions during communication process.
		public void log(Throwable e){
			palio.Logger.error(instance,"GenericPalioListener: " + 
				e.getClass().getName() + ": " + e.getMessage(),e);
		}
		//Logs any massages during communication process.
		public void log(String msg){
			palio.Logger.info(instance,"RemoteListener: " + msg);
		}
	});
	//Set of all currently authorized connections.
	private final Set<Connection> authConnections = Collections.synchronizedSet(new HashSet<Connection>());

	/**
	 * Both stay null when the property is missing; then only ds_users can authorize a login.
	 */
	private final String login, password;
	/**
	 * Null when the property is missing, which makes every invoke or invokeObject request be
	 * refused.
	 */
	private final TreeSet<String> modules, objects;

	/**
	 * Defaut constructor, that assigns name and properties to the object.
	 */
	public RemoteListener(String listener, Instance instance, Properties properties) {
		super(listener,instance,properties);
		login = properties.getProperty("user");
		password = properties.getProperty("password");

		String tmp;

		// The list is split on whitespace, and the TreeSet drops duplicate names.
		if((tmp = properties.getProperty("modules")) != null){
			modules = new TreeSet<String>();
			for(StringTokenizer st = new StringTokenizer(properties.getProperty("modules")); st.hasMoreTokens(); )
				modules.add(st.nextToken());
		}
		else modules = null;

		if((tmp = properties.getProperty("objects")) != null){
			objects = new TreeSet<String>();
			for(StringTokenizer st = new StringTokenizer(properties.getProperty("objects")); st.hasMoreTokens(); )
				objects.add(st.nextToken());
		}
		else objects = null;

		manager.setConnectionType(1);
		// Only opened connections get the request handler; closing removes the connection from the
		// authorized set so the set does not keep closed connections.
		manager.addConnectionListener(new ConnectionListener(){
			public void connectionEvent(ConnectionEvent e){
				int event = e.getEvent();
				//1 - connection opened, 2 - connection closed
				if(event == ConnectionEvent.OPENED)
					e.getSource().setReceiveHandler(handler);
				else if(event == ConnectionEvent.CLOSED)
					authConnections.remove(e.getSource());
			}
		});
		// Port and resetCounter are optional; a non-numeric value throws here and, like any
		// startup failure, ends the JVM with status 1.
		try {
			tmp = properties.getProperty("port");
			if(tmp != null)
				manager.setServicePort(Integer.parseInt(tmp));

			tmp = properties.getProperty("resetCounter");
			if(tmp != null)
				manager.setResetCounter(Integer.parseInt(tmp));

			manager.initialize();
			palio.Logger.info("RemoteListener: listening for connections to " +
				instance.getName() + " instance, port " + manager.getServicePort());
		}
		catch(Throwable e){
			palio.Logger.error("RemoteListener: can't listening in " +
				instance.getName() + " instance, port " + manager.getServicePort(),e);
			palio.Logger.info("System exiting.");
			System.exit(1);
		}
	}

	/**
	 * A connection already authorized passes any query; otherwise only a "login" query can
	 * authorize it. When the login equals the configured user, ds_users is never consulted, even
	 * if the password differs. Two null passwords count as a match.
	 */
	private boolean checkAuthorization(Connection c, Request r){
		if(authConnections.contains(c)) return true;
		else if(!r.getQuery().equals("login")) return false;

		// A login request must carry at least two String parameters, login then password.
		Object[] args = r.getParameters();
		String login = (String)args[0], password = (String)args[1];

		if(this.login != null && this.login.equals(login)){
			if(password == null && this.password == null || this.password != null && this.password.equals(password)){
				authConnections.add(c);
				return true;
			}
			return false;
		}

		try {
			// Single quotes in the login are doubled so the value stays inside the SQL string
			// literal.
			Object[] line = instance.getPalioConnector().
				readLine("select password from ds_users " +
					"where login='" + (login != null ? login.replace("'","''") : null) + "'");

			// No matching row means refusal; the stored password is read as bytes and turned into
			// a String with the platform default charset before comparing.
			if(line == null || line.length == 0) return false;
			else if(password == null && line[0] == null){
				authConnections.add(c);
				return true;
			}
			else if(password == null || line[0] == null || !password.equals(new String((byte[])line[0]))) return false;

			authConnections.add(c);
			return true;
		}
		catch(PalioException e){
			palio.Logger.error(instance,"RemoteListener: " + e.getClass().getName()
				+ ": " + e.getMessage(),e);
			return false;
		}
	}

	/**
	 * A login is answered "Ok" only after checkAuthorization accepted it. If a reply cannot be
	 * sent, the connection is closed.
	 */
	protected void dispatchRequest(Connection connection, Request r){
		try {
			if(checkAuthorization(connection,r)){
				if("login".equals(r.getQuery()))
					connection.sendObject(new Response(r.getId(),
						true,"Ok",RESPONSE_SOURCE_NAME,r.getSource()));
				else connection.sendObject(buildResponse(r));
			}
			else connection.sendObject(new Response(r.getId(),false,
				new PalioException("Connection not authorized."),
					RESPONSE_SOURCE_NAME,r.getSource()));
		}
		catch(IOException e){
			palio.Logger.info(instance,
				"RemoteListener: Couldn't send response: "
					+ e.getClass().getName() + ": " + e.getMessage());
			connection.close();
		}
	}

	/**
	 * Unrecognised queries still get a successful Response with a null result. Any Exception from
	 * an invocation is returned to the client as a failed Response instead of being thrown.
	 */
	private Response buildResponse(Request r){
		Object result = null;
		try {
			if("invoke".equals(r.getQuery()))
				result = invokeModuleMethod(r);
			else if("invokeObject".equals(r.getQuery()))
				result = invokeObject(r);
			else if("refresh".equals(r.getQuery()))
				result = "OK";
		}
		catch(Exception e){
			return new Response(r.getId(),false,e,
				RESPONSE_SOURCE_NAME,r.getSource());				
		}

		return new Response(r.getId(),true,result,
			RESPONSE_SOURCE_NAME,r.getSource());
	}

	/**
	 * Parameters are module name, method name and an argument array; a null array selects the
	 * Dynamic.invoke overload without arguments.
	 */
	private Object invokeModuleMethod(Request r) throws PalioException {
		Object[] args = r.getParameters();
		String moduleName = (String)args[0];
		String methodName = (String)args[1];
		Object[] params = (Object[])args[2];

		// The module whitelist is checked before the module is looked up.
		if(modules == null || !modules.contains(moduleName))
			throw new PalioException("No priv to access module " + moduleName);

		try {
			//Sets up current instance.
			Instance.setCurrent(new Current(instance));
			//Method is dinamically lookup and invoked.
			return params != null ? 
				Dynamic.invoke(instance.getModule(moduleName),methodName,params):
				Dynamic.invoke(instance.getModule(moduleName),methodName);
		}
		catch(DynamicInvocationException e){
			throw new PalioException("Cannot invoke method "
				+ moduleName + '.' + methodName,e);
		}
	}

	private Object invokeObject(Request r) throws PalioException {
		Object[] args = r.getParameters();
		// Parameters are the object code and its argument array.
		String objectCode = (String)args[0];
		Object[] params = (Object[])args[1];

		if(objects == null || !objects.contains(objectCode))
			throw new PalioException("No priv to access object " + objectCode);

		try {
			// Try handling stays on only for this call; the finally block turns it off even when
			// the object throws.
			MethodCaller.enableTryHandling();
			//Sets up current instance.
			Current current = new Current(instance);
			Instance.setCurrent(current);
			return ((Palio)instance.getModule("palio")).object(objectCode,params);
		}
		finally {
			MethodCaller.disableTryHandling();
		}
	}

	public String info(){
		final String info = super.info();
		return new StringBuilder(128).append(info).append(" count: ").
			append(manager.getConnectionCount()).toString();
	}
	
	/**
	 * Clears up collection of connections and does clean up for <code>ServerManager</code> object.
	 */
	public void close(){
		// Authorized connections are forgotten before the server manager is shut down.
		authConnections.clear();
	 	manager.shutdown();
     }
}
