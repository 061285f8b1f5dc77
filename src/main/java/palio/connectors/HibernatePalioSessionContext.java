package palio.connectors;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.classic.Session;
import org.hibernate.context.CurrentSessionContext;

import palio.Current;
import palio.CurrentListener;
import palio.Instance;
import palio.PalioException;
import palio.pelements.PObject;

/**
 * Stores one Hibernate session per Palio request in the request's module data, and flushes and
 * closes it when execution finishes.
 */
public class HibernatePalioSessionContext implements CurrentSessionContext {

    private static final long serialVersionUID = 1L;

    private static final String HIBERNATE_SESSION_FOR_REQUEST = "hibernate_session_context";

    public HibernatePalioSessionContext() {
    }

    public Session currentSession() throws HibernateException {
        Current current = Instance.getCurrent();
        Session session = (Session) current.getModuleData(HIBERNATE_SESSION_FOR_REQUEST);
        // A new session is opened when none is stored or the stored one has been closed.
        boolean createNew = session == null || !session.isOpen();
        if (createNew) {
            try {
                session = (Session) HibernateConnector.openSession();
                current.setModuleData(HIBERNATE_SESSION_FOR_REQUEST, session);
                // register at the first opening of session - the finish code of process
                current.addCurrentListener(createFinishCode());
            } catch (PalioException e) {
                // If opening fails, the error is only logged, and the stale or null session is
                // returned.
                Logger.getLogger(org.hibernate.Session.class).debug("CANNOT OPEN SESSION", e);
            }
        }
        return session;
    }

    private CurrentListener createFinishCode() {
        return new CurrentListener() {

            public void willExecuteObject(PObject object) {
            }

            public void executionStarted() {
            }

            public void executionFinished() {
                Session session = (Session) Instance.getCurrent().getModuleData(HIBERNATE_SESSION_FOR_REQUEST);
                if (session != null) {
                    session.flush();
                    session.close();
                }
            }
        };
    }
}
