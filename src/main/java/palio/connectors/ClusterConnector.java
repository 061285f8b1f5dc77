/*
 * Spreads work over a pool of named connectors, listed space-separated in the "pool" property, and
 * uses one member at a time, switching to another when one fails. getConnector picks the member at
 * the current index on first use, and nextConnector closes the failed member and moves on
 * round-robin. A member that is a link connector is resolved to its target connector before it is
 * returned.
 */
package palio.connectors;

import java.util.Properties;

import palio.Logger;
import palio.PalioException;

public class ClusterConnector extends Connector implements LinkConnectable {
    static protected boolean acceptsURL(String URL) {
        return URL.startsWith("cluster");
    }
    protected String[] pool;
    protected int index = 0;
    protected Connector current;
     public ClusterConnector(String url, Properties properties) throws PalioException {
        super(url, properties);
        String names = properties.getProperty("pool");
        if( names != null ){
            pool = names.split(" ");
            index = 0;
        } else {
            throw new PalioException(nameForLog+' '+"No pool defined",fileErrorLog);
        }
    }
    /**
     * Marks each pooled member as belonging to this cluster; a member that already belongs to
     * another cluster makes setCluster throw.
     */
    public void init(){
        for( int i = 0; i < pool.length ; i++ ){
            instance.getConnector(pool[i]).setCluster(this);
        }
    }
    public void close(){
        for( int i = 0; i < pool.length ; i++ ){
            instance.getConnector(pool[i]).close();
        }
    }
    @Override protected void refresh() throws PalioException {
        if (current != null) {
            current.refresh();
        }
    }
    Connector nextConnector(Connector actual){
        synchronized(this){
            // Only a caller still holding the current member switches it, so several threads that
            // report the same failure advance the index once. With three members and index 2, the
            // index wraps to 0.
            if( actual == current ){
                current.close();
                index = ( ++index < pool.length ? index : 0 );
                Connector next = instance.getConnector(pool[index]);
                Logger.getLogger(instance, fileLog + ".warn").warn("Change cluster connector: "+name+" from "+current.getName()+" to "+next.getName());
                current = next;
            }
        }
        if( current instanceof LinkConnector ){
            return ((LinkConnectable)current).getConnector();
        } else {
            return current;
        }
    }
    public Connector getConnector(){
        if(current == null){
            synchronized(this){
                    current = instance.getConnector(pool[index]);
            }
        }
        if( current instanceof LinkConnector ){
            return ((LinkConnectable)current).getConnector();
        } else {
            return current;
        }
    }
    public Object[] getInfo(){
        Object[] info = super.getInfo();
        info[2] = pool;
        info[3] = pool[index];
        return info;
    }
    public String info(){
        StringBuilder s = new StringBuilder(128);
        info(s);
        return s.toString();        
    }
    protected void info(StringBuilder s){
        super.info(s);
        s.append("<td>&nbsp;Pool: ");
        for( Object val : pool ){
            s.append(val).append(", ");
        }
        s.append("&nbsp;</td>");
        s.append("<td>&nbsp;Current: ").append(pool[index]).append("&nbsp;</td>");
    }
}
