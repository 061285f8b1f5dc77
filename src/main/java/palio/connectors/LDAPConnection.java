/*
 * Pooled LDAP connection holding a JNDI Context and a DirContext. init stores them after the base
 * init and returns this for chaining. Closing shuts both contexts, either on the calling thread or
 * on a daemon thread. The dedicated and reset hooks need no work here.
 */
package palio.connectors;

import javax.naming.Context;
import javax.naming.directory.DirContext;

import palio.PalioException;

class LDAPConnection extends PooledConnection {

    private Context ctx = null;

    private DirContext dirCtx = null;

    public LDAPConnection(LDAPConnector connector) {
        super(connector);
    }

    LDAPConnection init(Context ctx, DirContext dirCtx) {
        super.init();
        this.ctx = ctx;
        this.dirCtx = dirCtx;
        return this;
    }

    Context getContext() {
        return ctx;
    }

    DirContext getDirContext() {
        return dirCtx;
    }

    protected void setDedicated() throws PalioException {
    }

    protected void unsetDedicated() {
    }

    /**
     * Each close runs in its own try, so a failure on the first context still lets the second
     * close; all errors are swallowed.
     */
    private void close(Context c, DirContext d) {
        try {
            c.close();
        } catch (Throwable e) {
        }
        try {
            d.close();
        } catch (Throwable e) {
        }
    }

    protected void closeNormal() {
        close(ctx, dirCtx);
    }

    protected void closeParaller() {
        Thread task = new Thread(closingString) {

            // Captures the contexts when the thread is created, so the thread closes those objects
            // even if the fields change afterwards.
            private final Context c = ctx;

            private final DirContext d = dirCtx;

            @Override
            public void run() {
                close(c, d);
            }
        };
        // A daemon thread keeps a slow LDAP close from holding up JVM exit.
        task.setDaemon(true);
        task.start();
    }

    protected void resetExtend() {
    }

}
