// Stand-in for torn.omea.framework.cache.ConnectableContext of the torn omea framework (no registry serves it).
package torn.omea.framework.cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * A context for objects of the given metadata that takes its data from a source context
 * connected later: its listeners hear the events of that source from the moment it is connected.
 */
public class ConnectableContext implements OmeaContext {

    private final Object metaData;
    private final List<ContextListener> listeners = new CopyOnWriteArrayList<ContextListener>();
    private volatile OmeaContext source;

    public ConnectableContext(Object metaData) {
        this.metaData = metaData;
    }

    public boolean isConnected() {
        return source != null;
    }

    public synchronized void connect(OmeaContext source) {
        if (this.source != null) throw new IllegalStateException("Context already connected");
        this.source = source;
        source.addContextListener(new ContextListener() {
            @Override
            public void contextOpened() {
                for (ContextListener l : listeners) l.contextOpened();
            }

            @Override
            public void contextClosed() {
                for (ContextListener l : listeners) l.contextClosed();
            }

            @Override
            public void transactionCommited(TransactionNotice notice) {
                for (ContextListener l : listeners) l.transactionCommited(notice);
            }
        });
    }

    @Override
    public void addContextListener(ContextListener listener) {
        listeners.add(listener);
    }
}
