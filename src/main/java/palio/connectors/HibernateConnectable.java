package palio.connectors;

import org.hibernate.SessionFactory;

/**
 * A connector that hands out Hibernate sessions.
 */
public interface HibernateConnectable {

    /**
     * The factory the connector's Hibernate sessions are opened from.
     */
    SessionFactory getSessionFactory();
}
