/*
 * Builds a Groovy controller object and its view as pages of the test instance, plus a role with
 * the mvc.edit privilege and two users, then requests the page over HTTP. The tests check how a
 * request chooses a handler (by required parameters, the default, or requestHandler), how
 * parameters are converted, that a handler's privilege is enforced, and that dispatch errors give
 * an HTTP 500 error page.
 */
package palio.mvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

import palio.Instance;
import palio.TestHttp;
import palio.TestHttp.Reply;
import palio.TestServer;
import palio.pelements.PPriv;
import palio.pelements.PRole;
import palio.pelements.PUser;

/** A page whose body is a controller object: html.run dispatches to its handlers and runs their views. */
public class MvcTest {

    private static final String PAGE = "html.run?_Instance=test&_PageID=8801";

    @BeforeClass
    public static void start() throws Exception {
        Instance instance = TestServer.instance();
        // Handlers with view MvcView leave their text in the 'shown' parameter for the view;
        // handlers with an empty view write to the response themselves. handleException turns
        // exceptions thrown by handlers into text.
        TestServer.object(8801, "MvcShop", "import evvotix.mvc.Controller\nimport evvotix.mvc.annotations.*\n"
                + "class MvcShop extends Controller {\n"
                + "  static void write(s) { palio.Instance.current.writer.print(s) }\n"
                + "  @RequestHandler(view = ['MvcView']) void show(@RequestParam(name = 'id') Long id, String unbound) { setParam('shown', \"item $id $unbound\") }\n"
                + "  @RequestHandler(view = ['MvcView'], defaultHandler = true) void list() { setParam('shown', 'list') }\n"
                + "  @RequestHandler(view = ['MvcView']) void about() { setParam('shown', 'about') }\n"
                + "  @RequestHandler(view = [], privs = ['mvc.edit']) void edit(@RequestParam(name = 'edit') String what) { write(\"edited $what\") }\n"
                + "  @RequestHandler(view = []) void typed(@RequestParam(name = 'n') Long n, @RequestParam(name = 'day', format = 'yyyy-MM-ddX') Date day,"
                + "      @RequestParam(name = 'flag') Boolean flag) { write(\"${n + 1} ${day.time} $flag ${[n, day, flag]*.getClass()*.simpleName}\") }\n"
                + "  @RequestHandler(view = []) void twin1(@RequestParam(name = 'twin') String t) {}\n"
                + "  @RequestHandler(view = []) void twin2(@RequestParam(name = 'twin') String t) {}\n"
                + "  protected void handleException(Exception e) { write(\"failed: ${e.getClass().simpleName}\") }\n}");
        TestServer.object(8802, "MvcView", "print \"view of ${current.getGlobalParam('shown')}\"");
        TestServer.page(8801, "mvcShop", 8801L, "N", "N", "Y");
        // A page that calls Controller.run() from an object that is not a Controller subclass,
        // which the last test expects to fail.
        TestServer.object(8803, "MvcPlain", "evvotix.mvc.Controller.run()");
        TestServer.page(8803, "mvcPlain", 8803L, "N", "N", "Y");

        // The privilege is attached to the role in the database and on the PRole object; the
        // editor gets the role, the stranger nothing.
        instance.getPalioConnector().write("insert into P_TREE_TYPES (ID, NAME, CODE) values (8800, 'mvc', 'mvc')");
        PPriv priv = new PPriv(instance, 8800L, "Edit", "mvc.edit", null);
        PRole role = new PRole(instance, null, "mvc.editors", "Editors", null);
        instance.getPalioConnector().addPrivToRole(role.getID(), priv.getID());
        role.addPriv(priv.getID());
        new PUser(instance, "mvc.editor", "pw").addRole(role.getID(), null);
        new PUser(instance, "mvc.stranger", "pw");
    }

    /** POSTs the form (a login) to the page with the query. */
    private static String post(String query, String form) throws Exception {
        // With _Action=Login in the query, the form's login and password log the user in for this
        // request.
        return TestHttp.post(PAGE + query, form).text();
    }

    @Test
    public void requestPicksTheHandlerThenItsView() throws Exception {
        // The handler that requires id wins; its parameter without @RequestParam is passed as null.
        assertEquals("view of item 5 null", TestHttp.get(PAGE + "&id=5").text());
        assertEquals("view of list", TestHttp.get(PAGE).text());
        // The requestHandler parameter names the handler outright.
        assertEquals("view of about", TestHttp.get(PAGE + "&requestHandler=about").text());
    }

    @Test
    public void parametersArriveConverted() throws Exception {
        // n=41 arrives as a Long and 41 + 1 = 42; the day, read with the zone pattern X as UTC
        // midnight, gives that epoch millisecond count; "yes" becomes true.
        assertEquals("42 1709251200000 true [Long, Date, Boolean]", TestHttp.get(PAGE + "&n=41&day=2024-03-01Z&flag=yes").text());
    }

    @Test
    public void handlerNeedsItsPrivilege() throws Exception {
        // The stranger lacks mvc.edit, so the handler does not run and handleException writes the
        // exception name.
        assertEquals("failed: InsufficientPrivilegesException", post("&_Action=Login&edit=x", "_Login=mvc.stranger&_Password=pw"));
        assertEquals("edited x", post("&_Action=Login&edit=x", "_Login=mvc.editor&_Password=pw"));
    }

    @Test
    public void dispatchErrorsGiveTheErrorPage() throws Exception {
        // twin=1 fits both twin handlers equally; that ambiguity goes to the error page and not to
        // handleException.
        Reply twins = TestHttp.get(PAGE + "&twin=1");
        assertEquals(500, twins.status);
        assertTrue(twins.text(), twins.text().contains("Many methods match to this request"));
        Reply plain = TestHttp.get("html.run?_Instance=test&_PageID=8803");
        assertEquals(500, plain.status);
        assertTrue(plain.text(), plain.text().contains("Controller class must be type of evvotix.mvc.Controller"));
    }
}
