/*
 * Supplies Hibernate with the current session as a CurrentSessionContext. The session lives in the
 * current Palio request's module data, so this object holds only the factory and can serve all
 * requests.
 */
package palio.connectors;

import org.hibernate.HibernateException;
import org.hibernate.classic.Session;
import org.hibernate.context.CurrentSessionContext;
import org.hibernate.engine.SessionFactoryImplementor;

import palio.Current;
import palio.CurrentListener;
import palio.Instance;
import palio.pelements.PObject;

/**
 * Stores one Hibernate session per Palio request in the request's module data, and closes it when
 * execution finishes: an active transaction is rolled back, otherwise the session is flushed.
 */
public class HibernatePalioSessionContext implements CurrentSessionContext {

    private static final long serialVersionUID = 1L;

    private static final String HIBERNATE_SESSION_FOR_REQUEST = "hibernate_session_context";

    private final SessionFactoryImplementor factory;

    public HibernatePalioSessionContext(SessionFactoryImplementor factory) {
        this.factory = factory;
    }

    public Session currentSession() throws HibernateException {
        Current current = Instance.getCurrent();
        Session session = (Session) current.getModuleData(HIBERNATE_SESSION_FOR_REQUEST);
        // A new session is opened both on the first call of a request and after the stored session
        // was closed. Each opening adds another listener. For example, a request that reopens once
        // gets two listeners: the first closes the latest session, and the second then finds it
        // closed and does nothing.
        boolean createNew = session == null || !session.isOpen();
        if (createNew) {
            session = factory.openSession();
            current.setModuleData(HIBERNATE_SESSION_FOR_REQUEST, session);
            // register at the first opening of session - the finish code of process
            current.addCurrentListener(createFinishCode());
        }
        return session;
    }

    private CurrentListener createFinishCode() {
        return new CurrentListener() {

            public void willExecuteObject(PObject object) {
            }

            public void executionStarted() {
            }

            // Reads the session when execution ends, so it handles whichever session is stored at
            // that moment, not necessarily the one open when the listener was registered.
            public void executionFinished() {
                Session session = (Session) Instance.getCurrent().getModuleData(HIBERNATE_SESSION_FOR_REQUEST);
                if (session != null && session.isOpen()) {
                    try {
                        if (session.getTransaction().isActive()) {
                            session.getTransaction().rollback();
                        } else {
                            session.flush();
                        }
                    } finally {
                        // The session is closed even when the rollback or the flush throws.
                        session.close();
                    }
                }
            }
        };
    }
}
