package palio.connectors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;
import palio.PalioServer;

/**
 * This is generic implementation of connection pool, with some maintenance features.
 * This class manages all periodic tasks related to identifying idle and dead connections, closing 
 * and opening new ones.
 * Connections managed by that connector should use synchronization carefully. Especially cluster code
 * needs very careful coding.
 */
public abstract class PooledConnector extends Connector {
  
  /**
   * Free connections are taken from and returned to the tail, so the list behaves as a stack and
   * the least recently used connections collect at the head, where FreeChecker ages them out.
   */
  private final LinkedList<PooledConnection> freeList=new LinkedList<PooledConnection>();
  /**
   * Maps each busy connection to its borrowing thread; keyed by connection so putConnection can
   * remove it without knowing the thread.
   */
  private final Map<PooledConnection,Thread> busyMap;
  /**
   * Maps each thread to its one dedicated connection; keyed by thread so lookups for the calling
   * thread are direct.
   */
  private final Map<Thread,PooledConnection> dedicatedMap;

  /**
   * This initializer runs before the constructor body, so properties must already be set by the
   * Connector constructor; zero or a negative value means unbounded.
   */
  int maxConnections=getIntParam("maxConnections",0); // Maximal size of connection pool
  /**
   * Minimal size of connection pool. If this pool is configured, when one connection
   * go idle, and pool size is greater than minConnections, then particular connection is closed.
   * by default not set.
   */
  int minConnections;

  /**
   * Maximal inactivity time after which connection will be closed if pool size is greater than minConnections.
   * By default not set.
   */
  long maxInactivity;

  /**
   * Maximal life time of connection.
   * by default not set.
   */
  long            maxLifeTime;
  
  /**
   * Maximal use count of connection.
   * by default not set.
   */
  int             maxUseCount;
  
  /**
   * A value that is present but not an integer throws NumberFormatException out of the
   * constructor.
   */
  private int getIntParam(String param, int defaultValue) {
    String tmp=properties.getProperty(param);
    if (tmp!=null) return Integer.parseInt(tmp);
    else return defaultValue;
  }

  public PooledConnector(String URL,Properties properties) {
    super(URL,properties);
    // An unbounded pool becomes Integer.MAX_VALUE so the size check in getConnection needs no
    // special case.
    if (maxConnections<=0) {
      busyMap=new HashMap<PooledConnection,Thread>(37);
      dedicatedMap=new HashMap<Thread,PooledConnection>(37);
      maxConnections=Integer.MAX_VALUE;
    } else {
      // initialize HashMaps ensuring that load factor is less than 0.75 (and no reallocations needed)
      int capacity=(int)((double)maxConnections/0.75)+1;
      // For example, maxConnections 30 gives capacity 41, and 30/41 stays below the 0.75 load
      // factor.
      busyMap=new HashMap<PooledConnection,Thread>(capacity);
      dedicatedMap=new HashMap<Thread,PooledConnection>(capacity);
    }
    minConnections=getIntParam("minConnections",0);
    // Configured in minutes and stored in milliseconds; 5 becomes 300000.
    maxInactivity=getIntParam("maxInactivity",0)*60000L;
    maxLifeTime=getIntParam("maxLifeTime",0)*60000L;
    maxUseCount=getIntParam("maxUseCount",0);
  }

  /**
   * Initializes the connector and registers the periodic pool checkers.
   */
  public void init() throws PalioException {
    super.init();

    // Each checker is invoked by name every 60000 ms, so the three public checker method names
    // must not change.
    PalioServer.registerMethod(this,"DedicateChecker",instance,60000L);
    PalioServer.registerMethod(this,"BusyChecker",instance,60000L);
    PalioServer.registerMethod(this,"FreeChecker",instance,60000L);
  }

  /**
   * The method to connect a new PooledConnection especially for free pool.
   */
  protected abstract PooledConnection newConnection(PooledConnection connection) throws Exception;

  /**
   * The method to refresh specified PooledConnection
   */
  abstract void refreshConnection(PooledConnection connection) throws Exception;

  /**
   * Try to use other server to create connection.
   */
  private PooledConnection getClusterConnection(Throwable ex) throws PalioException {
    // Walks the cluster ring from the next connector until it comes back to this one; the first
    // connector that yields a connection wins.
    PooledConnector nextConnector=(PooledConnector)cluster.nextConnector(this);
    while (nextConnector!=this) {
      try {
        return nextConnector.getConnection();
      } catch (Throwable ee) {
        nextConnector=(PooledConnector)cluster.nextConnector(nextConnector);
      }
    }
    // Every other server failed, so the original error is reported rather than the last cluster
    // error.
    throw PalioException.putException(nameForLog,ex,fileErrorLog);
  }

  /**
   * The method to reconnect specified PooledConnection.
   * The connect will be established with to same or any cluster server.
   */
  protected final PooledConnection reconnect(PooledConnection connection,Throwable ex) throws PalioException {
    // A null connection means nothing was borrowed yet, so a fresh connect is made instead of a
    // refresh.
    if (connection!=null) {
      try {
        connection.refresh();
      } catch (Throwable exx) { // if is impossible to use this connection then another will be used
        // A failed refresh suggests the server went away, so the other idle connections are likely
        // stale too.
        close(); // close all other (to avoid using other broken connection)
        connection.close(); // close this broken connection
        // A dedicated connection carries thread-bound state, so a replacement cannot continue the
        // work; the caller always gets an exception.
        if (connection.isDedicated()) { // if it was a dedicated connection then other is out of question
          if (cluster!=null) {
            connection=getClusterConnection(ex);
            putConnection(connection);
          }
          throw new PalioException(1,nameForLog,ex);
        }
        try {
          return newConnection(connection); // try to open the same connection
        } catch (Throwable eee) {
          if (cluster!=null) {
            PooledConnection clusterConnection=getClusterConnection(ex);
            synchronized (busyMap) {
              busyMap.remove(connection); // the caller hands back the cluster's connection instead
            }
            return clusterConnection;
          }
          throw PalioException.putException(nameForLog,ex,fileErrorLog);
        }
      }
      // The refresh succeeded, yet the failed request is still reported; the caller does not
      // retry.
      throw PalioException.putException(nameForLog,ex,fileErrorLog);
    }
    
    return connect();
  }
  
  /**
   * The method to connect a new PooledConnection.
   * The connect will be established with to same or any cluster server.
   */
  protected final PooledConnection connect() throws PalioException {
    try {
      return newConnection(null);
    } catch (Throwable exx) {
      if (cluster!=null) return getClusterConnection(exx);
      throw PalioException.putException(nameForLog,exx,fileErrorLog);
    }
  }

  /**
   * The method to get a PooledConnection independly if is is dedicated or busy.<br>
   * The dedicated connection of calling thread is returned first, if it exists.
   * On the free pool the rule is: LIFO.<br>
   * This will avoid closing of idle connections.<br>
   */
  protected final PooledConnection getConnection() throws PalioException {
    PooledConnection conn=null;
    synchronized (dedicatedMap) {
      // The thread's dedicated connection takes precedence so all its calls share one session.
      conn=dedicatedMap.get(Thread.currentThread());
    }
    // Blocks until a connection is free or the pool may grow.
    if (conn==null) conn=getConnection(busyMap);

    conn.makeUse();

    return conn;
  }

  /**
   * The method to get a free connection and to make it busy or dedicated.
   * On the free pool the rule is: LIFO.
   * This will avoid closing of idle connections.
   */
  private PooledConnection getConnection(Map usingMap) throws PalioException {
    PooledConnection conn=null;
    synchronized (freeList) {
      while (true) {
        // removeLast gives LIFO reuse, keeping recently used connections warm and letting idle
        // ones reach maxInactivity.
        if (freeList.size()>0) { // if free connection exist
          conn=freeList.removeLast();
          break;
        } else if ((freeList.size()+busyMap.size()+dedicatedMap.size())<maxConnections) { // if new connection is allowed
          break;
        }
        try {
          // Woken by putConnection, unsetDedicated, freeConnection or close; interrupts are
          // swallowed and the loop re-checks.
          freeList.wait();
        } catch (InterruptedException e) { }
      }
    }
    // The new connection is opened outside the lock so a slow connect does not block other
    // threads; the size check is therefore not atomic, and concurrent callers may exceed
    // maxConnections.
    if (conn==null) {
      try {
        conn=connect();
      } catch (Exception e) {
        throw new PalioException(nameForLog,e,fileErrorLog);
      }
    }
    synchronized (usingMap) {
      // The two maps have opposite key order, so the entry direction depends on which map is
      // passed.
      if (usingMap==dedicatedMap) usingMap.put(Thread.currentThread(),conn);
      else usingMap.put(conn,Thread.currentThread());
    }
    return conn;
  }

  /**
   * The method to put back a PooledConnection from busy to free pool.
   */
  protected final void putConnection(PooledConnection connection) {
    if (connection!=null) {
      // Dedicated connections stay with their thread until unsetDedicated.
      if (connection.isDedicated()) return;
      synchronized (busyMap) {
        busyMap.remove(connection);
      }
      // A connection obtained from another cluster member goes back to its own pool.
      if (connection.getConnector()!=this) { // if this connection was borrowed
        connection.getConnector().putConnection(connection); // internally it will release this connection
        return;
      }
      // A closed connection is simply dropped, which frees a slot in the size count.
      if (!connection.isOpen()) return;

      // Worn-out connections (by the limits such as lifetime or use count) are closed rather than
      // reused.
      if (connection.shouldClose(System.currentTimeMillis())) connection.close();
      else {
        synchronized (freeList) {
          freeList.add(connection);
          // One waiter is enough since exactly one connection was added.
          freeList.notify();
        }
      }
    }
  }

  /**
   * The method to set the PoolConnection belonging to calling thread as dedicated.
   * A free or new connection is taken if the calling thread has none yet.
   */
  protected final void setDedicated(String log) throws PalioException {
    PooledConnection conn=null;
    synchronized (dedicatedMap) {
      conn=dedicatedMap.get(Thread.currentThread());
    }
    // Calling this twice on the same thread keeps the existing dedicated connection.
    if (conn==null) {
      conn=getConnection(dedicatedMap);
      conn.setDedicated();
      if (traceWrite) log(log);
    }
  }

  /**
   * The method to unset the PooledConnection belonging to calling thread as dedicated.
   * The connection will be put into free pool if it is open.
   * If connection is closed, then will be NOT put into free pool.
   */
  protected final void unsetDedicated(String log) {
    PooledConnection connection;
    synchronized (dedicatedMap) {
      connection=dedicatedMap.get(Thread.currentThread());
    }
    if (connection!=null) {
      // A closed dedicated connection is forgotten rather than pooled, shrinking the pool count.
      if (connection.isOpen()) {
        connection.unsetDedicated();
        synchronized (dedicatedMap) {
          dedicatedMap.remove(Thread.currentThread());
        }
        synchronized (freeList) {
          freeList.add(connection);
          freeList.notify();
        }
        if (traceWrite) log(log);
      } else {
        synchronized (dedicatedMap) {
          dedicatedMap.remove(Thread.currentThread());
        }
      }
    }
  }

  /**
   * Returns a dedicated PooledConnection belonging to calling thread, or null if it does not exist.
   * If there is dedicated connection associated with calling thread, this method returns it.
   */
  protected final PooledConnection getDedicatedConnection() {
    PooledConnection connection;
    synchronized (dedicatedMap) {
      connection=dedicatedMap.get(Thread.currentThread());
    }
    return connection;
  }

  /**
   * Close all free connections and empties the free pool.
   * This method fires disconnection thread and return immediately.
   */
  public final void close() {
    // Only free connections are closed; busy and dedicated ones stay with their threads.
    if (freeList.size()>0) {
      // Copies under the lock so the slow closing happens on a separate thread without holding
      // freeList.
      LinkedList newList=new LinkedList(); // create new list to prevent interruption when thread is working
      synchronized (freeList) {
        newList.addAll(freeList);
        freeList.clear(); // empty the free pool
        // Wakes all waiters; with an empty list they may now open new connections.
        freeList.notifyAll();
      }
      final Iterator iter=newList.iterator();
      new Thread("evvoTix - "+instance.getName()+" - Connector "+name+" - PooledConnector closing") {
        public void run() {
          while (iter.hasNext()) {
            PooledConnection conn=(PooledConnection)iter.next();
            conn.massClose(); // then close PooledConnection
          }
        }
      }.start();
    }
  }

  /**
   * Refresh freeConnections.
   */
  protected final void refresh() throws PalioException {
    PooledConnection conn=null;
    // Refresh runs with freeList locked, so borrowers block until every free connection has been
    // checked.
    synchronized (freeList) {
      Iterator iter=freeList.iterator();
      while (iter.hasNext()) {
        try {
          conn=(PooledConnection)iter.next();
          conn.refresh();
          Logger.getLogger(instance,fileLog).info("Connection refreshed.");
        } catch (Throwable e) {
          logError("Can't refresh.",e);
          try {
            // conn is assigned before refresh, so a failure here closes the connection that
            // failed.
            conn.close();
          } catch (Throwable ee) {}
          iter.remove();
        }
      }
    }
  }
  
  /**
   * Check for missing threads and resetting their connections back to the free pool.
   */
  private void check(Map map,String name,boolean key) {
    // Connections of dead threads are collected under the map lock, then handled outside it.
    LinkedList<PooledConnection> deadThreads=new LinkedList<PooledConnection>();
    Iterator iter;
    
    synchronized (map) {
      iter=map.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry client=(Map.Entry)iter.next();
        // key selects the map orientation: true for dedicatedMap (thread to connection), false for
        // busyMap.
        Thread thread=key?(Thread)client.getKey():(Thread)client.getValue();
        if (!thread.isAlive()) {
          PooledConnection conn=key?(PooledConnection)client.getValue():(PooledConnection)client.getKey();
          iter.remove();
          if (conn.isOpen()) deadThreads.add(conn);
        }
      }
    }
    
    long now=System.currentTimeMillis();
    
    iter=deadThreads.iterator();
    while (iter.hasNext()) {
      PooledConnection conn=(PooledConnection)iter.next();
      // Connections past their limits are closed and dropped; the rest are reset and returned to
      // the free pool.
      if (conn.shouldClose(now)) {
        conn.close();
        iter.remove();
      } else {
        conn.reset();
        if (traceWrite) log("RESET "+name);
      }
    }
    
    synchronized (freeList) {
      freeList.addAll(deadThreads);        
      freeList.notifyAll();
    }
  }

  /**
   * Check for missing threads with dedicated connections and resetting it.
   */
  public void DedicateChecker() {
    check(dedicatedMap,"dedicated connection",true);
  }

  /**
   * Check for missing threads with busy connections.
   */
  public void BusyChecker() {
    check(busyMap,"busy connection",false);
  }  

  /**
   * Close all inactive connections, and leave minConnections only.
   */
  public void FreeChecker() throws PalioException {
    LinkedList<PooledConnection> toClose=new LinkedList<PooledConnection>();
    long now=System.currentTimeMillis();
    // For example, with maxInactivity of 300000 ms, connections last used more than five minutes
    // ago qualify.
    long maxTime=now-maxInactivity;

    synchronized (freeList) {
      Iterator<PooledConnection> iter=freeList.iterator();
      while (iter.hasNext()) {
        PooledConnection conn=iter.next();
        // The size is re-read on each removal, so inactive closes stop once the pool is down to
        // minConnections; shouldClose applies regardless of the minimum.
        if ((maxInactivity>0 && (freeList.size()+busyMap.size()+dedicatedMap.size())>minConnections && conn.lastUsed()<maxTime) || conn.shouldClose(now)) {
          toClose.add(conn); // move from free pool to close pool connection in inactive state
          iter.remove();
        }
      }
    }

    // Closed outside the lock so slow closes do not block borrowers.
    for (PooledConnection conn:toClose) conn.massClose();

    // now if minConnections is greater than totalSize, then task is to create enouth minConnections
    int missing=minConnections-(freeList.size()+busyMap.size()+dedicatedMap.size());
    for (int i=0;i<missing;i++) {
      PooledConnection conn=connect();
      synchronized (freeList) {
        freeList.add(conn);
      }
    }
  }

  /**
   * The private method to reset connection and add it to free list.
   */
  private void freeConnection(PooledConnection connection,String log) {
    if (connection!=null && connection.isOpen()) {
      connection.reset();
      synchronized (freeList) {
        freeList.add(connection);
        freeList.notify();
      }
      if (traceWrite) log("RESET "+log);
    }
  }
  
  /**
   * Reset calling thread from dedicated or busy connection (to free pool).
   */
  public final void clearThreadResources() {
    Thread currentThread=Thread.currentThread();
    
    // get references to reset of added it to free pool into one place (to avoid synchronizing)
    HashMap<PooledConnection,String> connections=new HashMap<PooledConnection,String>(21);
    synchronized (dedicatedMap) {
      // remove may return null when the thread has no dedicated connection; freeConnection ignores
      // the null key.
      connections.put(dedicatedMap.remove(currentThread),"dedicated connection");
    }
    synchronized (busyMap) {
      for (Map.Entry<PooledConnection,Thread> busyConn:busyMap.entrySet()) {
        // A thread may hold several busy connections at once, so all are collected.
        if (busyConn.getValue()==currentThread) connections.put(busyConn.getKey(),"busy connection");
      }
      busyMap.keySet().removeAll(connections.keySet());
    }
    
    for (Map.Entry<PooledConnection,String> conn:connections.entrySet()) {
      freeConnection(conn.getKey(),conn.getValue());
    }
  }
  
  public Object[] getInfo() {
    Object[] info=super.getInfo();
    // Indexes 2 to 5 of the array from super.getInfo are overwritten with pool counts: dedicated,
    // busy, free and total.
    info[2]=new Long(dedicatedMap.size());
    info[3]=new Long(busyMap.size());
    info[4]=new Long(freeList.size());
    info[5]=new Long(freeList.size()+busyMap.size()+dedicatedMap.size());
    return info;
  }
    
  public String info() {
    StringBuilder s=new StringBuilder(128);
    info(s);
    return s.toString();
  }
  
  protected void info(StringBuilder s) {
    super.info(s);
    s.append("<td>&nbsp;dedicated: <b>").append(dedicatedMap.size()).append("</b>, busy: <b>").append(busyMap.size()).append("</b>")
      .append(", free: <b>").append(freeList.size()).append("</b>, all: <b>").append(freeList.size()+busyMap.size()+dedicatedMap.size())
      .append("</b>&nbsp;</td>");
  }
  
}
