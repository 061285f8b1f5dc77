/*
 * Uses the test instance's "hibernate" connector through the hibernate module. It covers sessions
 * opened on their own and sessions bound to a page request. It checks that a failed page or a
 * failed end-of-page flush leaves no rows, transactions or pooled connections behind. It also
 * covers a DAO of Book and the mapping of JPA classes kept as objects in P_OBJECTS. Pages are
 * stored with TestServer.object and TestServer.page and run over HTTP with TestHttp.
 */
package palio.connectors.hibernate;

import static org.junit.Assert.*;

import groovy.lang.GroovyObject;

import java.io.IOException;
import java.io.Serializable;

import org.hibernate.Session;
import org.junit.Test;

import palio.Instance;
import palio.PalioException;
import palio.TestHttp;
import palio.TestServer;
import palio.connectors.PooledConnector;
import palio.modules.Hibernate;
import palio.pelements.PObject;

/** The test instance's connector "hibernate" (HSQLDB, built when the instance starts), through the hibernate module. */
public class HibernateConnectorTest {

    /** A DAO of Book, as user code writes one. */
    static class BookDAO extends GenericHibernateDAO<Book, Long> {
    }

    private static Hibernate module() throws Exception {
        return (Hibernate) TestServer.instance().getModule("hibernate");
    }

    /**
     * Opens a new session, saves the entity in its own committed transaction and closes the
     * session in finally even when the save fails. Returns the generated ID.
     */
    private static Serializable save(Object entity) throws Exception {
        Session session = module().getNewSession("hibernate");
        try {
            session.beginTransaction();
            Serializable id = session.save(entity);
            session.getTransaction().commit();
            return id;
        } finally {
            session.close();
        }
    }

    @Test
    public void newSessionSavesAndReadsBack() throws Exception {
        Serializable id = save(new Book("Solaris"));
        Session session = module().getNewSession("hibernate");
        assertEquals("Solaris", ((Book) session.get(Book.class, id)).title);
        session.close();
    }

    /** A page script runs a request transaction of the connector and saves through the current session. */
    @Test
    public void currentSessionInAPage() throws Exception {
        // The script starts a request transaction on the connector and asks for the current
        // session twice. It prints whether both calls gave the same session, followed by the ID
        // that the save generated.
        TestServer.object(9311, "HibernatePage", "import palio.connectors.SQLTransaction\n"
                + "def hibernate = palio.Groovy.module('hibernate')\n"
                + "SQLTransaction.start(palio.Instance.current.instance.getConnector('hibernate'))\n"
                + "def session = hibernate.getCurrentSession('hibernate')\n"
                + "print \"${session.is(hibernate.getCurrentSession('hibernate'))} ${session.save(new palio.connectors.hibernate.Book('Eden'))}\"\n"
                + "SQLTransaction.get().commit()\n"
                + "SQLTransaction.stop()");
        TestServer.page(9311, "hibernatePage", 9311L, "N", "N", "N");
        // The reply is "true" and the ID, split at the space.
        String[] reply = TestHttp.get("html.run?_Instance=test&_PageID=9311").text().split(" ");
        assertEquals("true", reply[0]);
        Session session = module().getNewSession("hibernate");
        assertEquals("Eden", ((Book) session.get(Book.class, Long.valueOf(reply[1]))).title);
        session.close();
    }

    /** A page that throws inside its transaction leaves nothing behind: its row is rolled back and the next pages run at once. */
    @Test(timeout = 30000)
    public void failedPageLeavesNothingBehind() throws Exception {
        // Both pages get the current session and begin a transaction.
        String session = "def session = palio.Groovy.module('hibernate').getCurrentSession('hibernate')\nsession.beginTransaction()\n";
        TestServer.object(9312, "HibernateFails", session + "session.save(new palio.connectors.hibernate.Book('Lost'))\nthrow new IllegalStateException()");
        TestServer.object(9313, "HibernateList", session + "print session.createQuery(\"from Book where title = 'Lost'\").list().size()\n"
                + "session.getTransaction().commit()");
        TestServer.page(9312, "hibernateFails", 9312L, "N", "N", "N");
        TestServer.page(9313, "hibernateList", 9313L, "N", "N", "N");
        // The thrown exception makes the first page answer 500.
        assertEquals(500, TestHttp.get("html.run?_Instance=test&_PageID=9312").status);
        // Ten runs must each count zero "Lost" rows within the test's timeout.
        for (int i = 0; i < 10; i++) {
            assertEquals("0", TestHttp.get("html.run?_Instance=test&_PageID=9313").text());
        }
    }

    /** A flush that fails when the page has ended still frees the page's pooled connections and its place among the clients. */
    @Test(timeout = 30000)
    public void failedFlushAtTheEndFreesTheRequest() throws Exception {
        Instance instance = TestServer.instance();
        // The 300-character title is set after save, so it is only written by the flush when the
        // page ends, and that flush fails. The page also takes a dedicated connection of pool.
        TestServer.object(9314, "HibernateTooLong", "def session = palio.Groovy.module('hibernate').getCurrentSession('hibernate')\n"
                + "def book = new palio.connectors.hibernate.Book('Short')\nsession.save(book)\nbook.title = 'x' * 300\n"
                + "palio.Instance.current.instance.getConnector('pool').dedicatedStart()\nprint 'ended'");
        TestServer.page(9314, "hibernateTooLong", 9314L, "N", "N", "N");
        // The number of clients before the request, to which the count must return.
        int clients = instance.getCurrentClients();
        try {
            TestHttp.get("html.run?_Instance=test&_PageID=9314");
        } catch (IOException brokenOff) {
            // The page was sent before the flush failed, so the failure breaks the response off.
        }
        // Index 2 of the pool's getInfo must be 0, so the dedicated connection was given back
        // despite the failed flush.
        assertEquals(0L, ((PooledConnector) instance.getConnector("pool")).getInfo()[2]);
        assertEquals(clients, instance.getCurrentClients());
    }

    @Test
    public void genericDAO() throws Exception {
        BookDAO dao = new BookDAO();
        Session session = module().getNewSession("hibernate");
        dao.setSession(session);
        session.beginTransaction();
        Book book = dao.persist(new Book("Fiasco"));
        // Within one session getById gives back the same instance that persist returned.
        assertSame(book, dao.getById(book.id, true));
        assertEquals(1, dao.getByExample(new Book("Fiasco")).size());
        assertTrue(dao.remove(book));
        session.getTransaction().commit();
        session.close();
        session = module().getNewSession("hibernate");
        dao.setSession(session);
        // A new session after the commit finds neither the removed book by ID nor any book like
        // it.
        assertNull(dao.getById(book.id, false));
        assertTrue(dao.getByExample(new Book("Fiasco")).isEmpty());
        session.close();
    }

    /** JPA-mapping objects of P_OBJECTS are mapped on refresh when their @Assigned names the connector. */
    @Test
    public void mapsAssignedGroovyObjects() throws Exception {
        Instance instance = TestServer.instance();
        String source = "package jpa; import javax.persistence.*; @Entity @palio.annotations.Assigned(connector = ['%s'])"
                + " class %s { @Id @GeneratedValue Long id; String text }";
        // Two JPA-mapping objects, jpa.Note assigned to "hibernate" and jpa.Other to "other". Each
        // row is deleted first so a second run can insert it again. The format fills in the
        // connector and the class name after "jpa.".
        for (Object[] row : new Object[][] {{9301L, "jpa.Note", "hibernate"}, {9302L, "jpa.Other", "other"}}) {
            instance.getPalioConnector().write("delete from P_OBJECTS where ID = ?", new Object[] {row[0]});
            instance.getPalioConnector().write("insert into P_OBJECTS (ID, CODE, NAME, TAG, TYPE_ID) values (?, ?, ?, ?, ?)", new Object[] {row[0],
                    row[1], row[1], String.format(source, row[2], ((String) row[1]).substring(4)), PObject.Type.JPA_MAPPING_CLASS.getId()});
        }
        // Clearing the instance loads the objects again, and the Note class mapped to this
        // connector can then be saved.
        instance.clear();
        GroovyObject note = (GroovyObject) instance.getGroovyEngine().loadClass("jpa.Note").getDeclaredConstructor().newInstance();
        note.setProperty("text", "hello");
        Serializable id = save(note);
        Session session = module().getNewSession("hibernate");
        assertEquals("hello", ((GroovyObject) session.get(note.getClass(), id)).getProperty("text"));
        // jpa.Other names another connector, so this session factory has no metadata for it.
        assertNull(session.getSessionFactory().getClassMetadata(instance.getGroovyEngine().loadClass("jpa.Other")));
        session.close();
    }

    /** Clearing all objects (html.info clearObjects=ALL) rebuilds the mapping, so a new JPA-mapping object is saved. */
    @Test
    public void clearAllObjectsRemaps() throws Exception {
        Instance instance = TestServer.instance();
        instance.getPalioConnector().write("delete from P_OBJECTS where ID = ?", new Object[] {9303L});
        instance.getPalioConnector().write("insert into P_OBJECTS (ID, CODE, NAME, TAG, TYPE_ID) values (?, ?, ?, ?, ?)", new Object[] {9303L, "jpa.Memo",
                "jpa.Memo", "package jpa; @javax.persistence.Entity @palio.annotations.Assigned(connector = ['hibernate'])"
                + " class Memo { @javax.persistence.Id @javax.persistence.GeneratedValue Long id; String text }", PObject.Type.JPA_MAPPING_CLASS.getId()});
        // Clearing every object, the null ID, rebuilds the mapping with jpa.Memo in it.
        instance.clear(Instance.OBJECT, (Long) null);
        GroovyObject memo = (GroovyObject) instance.getGroovyEngine().loadClass("jpa.Memo").getDeclaredConstructor().newInstance();
        memo.setProperty("text", "kept");
        Session session = module().getNewSession("hibernate");
        assertEquals("kept", ((GroovyObject) session.get(memo.getClass(), save(memo))).getProperty("text"));
        session.close();
    }

    @Test
    public void unknownOrOtherConnector() throws Exception {
        // "none" is no connector and "palio" is not a Hibernate connector. Both must fail with a
        // message that names them.
        for (String name : new String[] {"none", "palio"}) {
            try {
                module().getNewSession(name);
                fail(name);
            } catch (PalioException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(name));
            }
        }
    }
}
