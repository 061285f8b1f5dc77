package palio.connectors;

import java.io.IOException;
import java.util.Properties;

import palio.PalioException;

import torn.netobjects.ClientManager;
import torn.netobjects.Connection;
import torn.netobjects.Logger;
import torn.netobjects.Request;
import torn.netobjects.Response;

/**
 * This class is base implementation for remote connectors, which don't need to use SQL.
 */
public class RemoteConnector extends PooledConnector {
  
  protected String host=null;
  protected String remoteInstance=null;
  protected int port=-1;
  protected final String login;
  protected final String password;
  
  /**
   * Routes the manager's errors and messages into this connector's log with a common prefix.
   */
  protected final ClientManager manager= new ClientManager(new Logger() {
    public void log(Throwable e) {
      RemoteConnector.this.logError("RemoteConnector: "+e.getMessage(),e);
    }
    public void log(String msg) {
      RemoteConnector.this.log("RemoteConnector: "+msg);
    }
  });
  
  public RemoteConnector(String url, Properties properties) {
    super(url,properties);
    parseURL(url);
    
    login=properties.getProperty("user");
    password=properties.getProperty("password");
    String timeout=properties.getProperty("timeout");
    if (timeout!=null) {
      // The timeout property is given in seconds, so "30" becomes 30000 ms.
      manager.setSocketTimeout(Integer.parseInt(timeout)*1000);
    }
    manager.setConnectionType(0);
    // host and port must already be set by parseURL, which runs earlier in this constructor.
    manager.setAddress(host,port);
  }
  
  @Override
  protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
    try {
      Connection connection=manager.createConnection();
      try {
        authorizeConnection(connection);
      } catch (PalioException e) {
        // Closes the freshly opened link so that a failed login does not leave it open.
        connection.close();
        throw e;
      }
      if (conn!=null) {
        ((NetobjectsConnection)conn).init(connection);
        return conn;
      } else return new NetobjectsConnection(this).init(connection);
    } catch (IOException e) {
      throw new PalioException(nameForLog,e,fileErrorLog);
    }
  }

  @Override
  void refreshConnection(PooledConnection connection) throws PalioException, IOException{
    Response resp=(Response)((NetobjectsConnection)connection).getConnection().sendObject(new Request(null,"refresh",null,null,name));
    Object result=resp.getResult();
    // RemoteListener answers "OK"; any other answer counts as a failed refresh.
    if("OK".equals(result)){
      return;
    } 
    throw new PalioException(nameForLog,new Exception("Answer wasn't OK"),fileErrorLog); 
  }

  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("remote://");
  }
  
  protected void parseURL(String URL) {
    String[] splitted=URL.split("[:/]");
    host=splitted[3];
    port=Integer.parseInt(splitted[4]);
    remoteInstance=splitted[5];
  }
  
  protected void authorizeConnection(Connection connection) throws PalioException {
    // When no user is configured, connections are used without a login request.
    if (login==null) return;
    long before=traceRead?System.currentTimeMillis():0;
    try {
      Response r=(Response)connection.sendObject(new Request(null,"login",new String[]{login,password},null,remoteInstance+":PalioConnector"));
      if (!r.wasSuccessful()) throw new PalioException(nameForLog,new Exception("Authorization failed"),fileErrorLog);
    } catch (IOException e) {
      logError("Authorization Error",e);
      throw new PalioException(nameForLog,e,fileErrorLog);
    } finally {
      // Timing is logged even when the login fails.
      if (traceRead) log("AUTORIZATION",null,0,0,-1,System.currentTimeMillis()-before,null);
    }
  }
  
  private Object sendInternalRequest(Connection connection,String query,Object[] args) throws PalioException, IOException {
    Response resp=(Response)connection.sendObject(new Request(null,query,args,null,name));
    Object result=resp.getResult();
    // On failure the result carries the Throwable raised on the remote side.
    if (resp.wasSuccessful()) return result;
    throw PalioException.putException(nameForLog,(Throwable)result,fileErrorLog);
  }
    
  protected Object sendRequest(String query,Object... args) throws PalioException {
    long before=traceRead?System.currentTimeMillis():0;
    NetobjectsConnection conn=null;
    try {
      conn=(NetobjectsConnection)getConnection();
      return sendInternalRequest(conn.getConnection(),query,args);
    } catch (IOException ex) {
      logError("Making reconnect",ex);
      // reconnect throws if the old connection still refreshes, so the retry runs only after the
      // connection was reopened or replaced by one from another cluster server.
      conn=(NetobjectsConnection)reconnect(conn,ex);
      try {
        return sendInternalRequest(conn.getConnection(),query,args);
      } catch (IOException e) {
        // A closed connection is then skipped by putConnection in the finally block and does not
        // return to the free pool.
        if (conn!=null) conn.close();
        throw new PalioException(nameForLog,e,fileErrorLog);
      }
    } finally {
      // Runs on success and failure alike; putConnection ignores null and dedicated connections.
      putConnection(conn);
      if (traceRead) log(query,args,0,0,-1,System.currentTimeMillis()-before,null);
    }
  }
  
  public Object invoke(String moduleName, String methodName, Object[] args) throws PalioException {
    // The varargs array sent holds three elements: module name, method name and the argument
    // array.
    return sendRequest("invoke",moduleName,methodName,args);
  }
  
  public Object invokeObject(String objectCode, Object[] args) throws PalioException {
    return sendRequest("invokeObject",objectCode,args);
  }

}
