/*
 * Renders a diagnostic HTML page about the server and its instances. The view depends on request
 * parameters: a thread list or stack trace when _thread is given, a method listing when _Instance
 * and _Module name a ready instance, a full instance report when the named instance is at least
 * configured, and a server summary with links to the instances when no instance is named. service
 * reads the parameters, writes the page header and footer, and picks the view. The private print
 * helpers each append one HTML fragment to the same writer, and most check the instance lifecycle
 * state themselves, so they print nothing for an instance that is not far enough along. The links
 * and form fields they emit point back at this servlet, using the parameter names that service
 * reads.
 */
package html;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.UserMessages;
import palio.Utils;
import palio.Version;
import palio.config.PalioConfig;
import palio.connectors.Connector;
import palio.modules.Cache;
import palio.modules.Text;
import palio.modules.Time;
import palio.modules.core.Module;

import pl.com.torn.evvotix.util.VersionUtils;

/**
 * This class implements info servlet.
 */
public final class info extends HttpServlet {
    /**
     * Handles every HTTP method the same way. It renames the worker thread for the length of the
     * request and resets the name at the end, so the request can be picked out in the thread list
     * this servlet renders.
     */
    protected final void service(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // Per the servlet API, the request encoding must be set before any parameter is read, and
        // the response encoding before getWriter is called, so this order matters.
        request.setCharacterEncoding(PalioConfig.getCharset());
        response.setCharacterEncoding(PalioConfig.getCharset());
        Utils.HttpTextHeader(response);
        PrintWriter out = response.getWriter();
        // The four view-selecting parameters pass through Text.toHTML before use, and the branches
        // below test them for null to find out which were sent.
        String instance_name = Text.toHTML(request.getParameter("_Instance"));
        String module = Text.toHTML(request.getParameter("_Module"));
        String thread = Text.toHTML(request.getParameter("_thread"));
        String connector = Text.toHTML(request.getParameter("_connector"));
        // The name embeds the instance name, so the substring filter in printThreads matches this
        // thread too. For example, _Instance=shop yields "evvoTix - shop - html.info - " plus the
        // client address, which contains "shop".
        Thread.currentThread().setName("evvoTix - " + instance_name + " - html.info - "
                + request.getRemoteAddr());
        out.print("<html><head><title>EVVOTIX Info</title></head><body><b>evvoTix ");
        out.print(Version.getPublicVersion());
        out.print("<br/>evvoTix ");
        out.print(Version.getSpecificationVersion());
        out.print("</b> (");
        out.print(Version.getImplementationVersion());
        out.print(")");
        out.print("<br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Copyright (c) 2000-2010 Example Corp.<br/>");
        // Any Throwable from the chosen view is caught, so the closing tags and the thread-name
        // reset below are still reached.
        try {
            // _thread takes priority over every other parameter; the instance name then acts only
            // as a filter for the thread list.
            if (thread != null) {
               printThreads(out, thread, instance_name);
            } else if (instance_name != null) {
                Instance instance = PalioServer.getInstance(instance_name);
                // The module view needs all three of these: the instance exists, it is at least
                // READY, and _Module was given. If any of them fails, control goes to the report
                // branch instead.
                if (instance == null ||
                        !instance.isStateMinimumAt(InstanceLifeCycleState.READY) ||
                		module == null) {
                	// The report runs only for instances at least CONFIGURED. A missing instance,
                	// or one in an earlier state, gets nothing beyond the page header.
                	if (instance != null &&
                	        instance.isStateMinimumAt(InstanceLifeCycleState.CONFIGURED)) {
                	    // These parameters are read raw, not through Text.toHTML. Their names
                	    // match the text fields printSingleCache emits ("clear" plus the cache
                	    // label, e.g. clearPrivs).
                	    String clearPrivs = request.getParameter("clearPrivs");
                        String clearRoles = request.getParameter("clearRoles");
                        String clearRegions = request.getParameter("clearRegions");
                        String clearObjects = request.getParameter("clearObjects");
                        String clearPages = request.getParameter("clearPages");
                        String clearMedia = request.getParameter("clearMedia");
                        String clearMimeTypes = request.getParameter("clearMimeTypes");
                        String clearTreeTypes = request.getParameter("clearTreeTypes");
                        // "ALL" clears the whole cache by passing a null id; any other value is
                        // parsed as a numeric id, so "42" clears entry 42. The cache form also
                        // submits its empty text fields as "", and the Long constructor rejects
                        // that with NumberFormatException, so blank or non-numeric fields change
                        // nothing. The blocks that follow repeat this pattern for the other cache
                        // types.
                        if (clearPrivs != null) {
                            if (clearPrivs.equals("ALL"))
                                instance.clear(Instance.PRIV, (Long)null);
                            else {
                                try {
                                    instance.clear(Instance.PRIV, new Long(clearPrivs));
                                } catch (NumberFormatException e) { }
                            }
                        }
                        if (clearRoles != null) {
                            if (clearRoles.equals("ALL"))
                                instance.clear(Instance.ROLE, (Long)null);
                            else {
                                try {
                                    instance.clear(Instance.ROLE, new Long(clearRoles));
                                } catch (NumberFormatException e) { }
                            }
                        }
                        if (clearRegions != null) {
                            if (clearRegions.equals("ALL"))
                                instance.clear(Instance.REGION, (Long)null);
                            else {
                                try {
                                    instance.clear(Instance.REGION, new Long(clearRegions));
                                } catch (NumberFormatException e) { }
                            }
                        }
                        if (clearObjects != null) {
                            if (clearObjects.equals("ALL"))
                                instance.clear(Instance.OBJECT, (Long)null);
                            else {
                                try {
                                    instance.clear(Instance.OBJECT, new Long(clearObjects));
                                } catch (NumberFormatException e) { }
                            }
                        }
                        if (clearPages != null) {
                            if (clearPages.equals("ALL"))
                                instance.clear(Instance.PAGE, (Long)null);
                            else {
                                try {
                                    instance.clear(Instance.PAGE, new Long(clearPages));
                                } catch (NumberFormatException e) { }
                            }
                        }
                        if (clearMedia != null) {
                            if (clearMedia.equals("ALL"))
                                instance.clear(Instance.MEDIA, (Long)null);
                            else {
                                try {
                                    instance.clear(Instance.MEDIA, new Long(clearMedia));
                                } catch (NumberFormatException e) { }
                            }
                        }
                        if (clearMimeTypes != null) {
                            if (clearMimeTypes.equals("ALL"))
                                instance.clear(Instance.MIME_TYPE, (Long)null);
                            else {
                                try {
                                    instance.clear(Instance.MIME_TYPE, new Long(clearMimeTypes));
                                } catch (NumberFormatException e) { }
                            }
                        }
                        // This is the last of the eight blocks of the same shape. To add a new
                        // cache type, you need a block here and a matching printSingleCache call
                        // whose label produces the same parameter name.
                        if (clearTreeTypes != null) {
                            if (clearTreeTypes.equals("ALL"))
                                instance.clear(Instance.TREE_TYPE, (Long)null);
                            else {
                                try {
                                    instance.clear(Instance.TREE_TYPE, new Long(clearTreeTypes));
                                } catch (NumberFormatException e) { }
                            }
                        }
                        // The value comes from the module.cache select. An empty string clears the
                        // general cache, "ALL" clears every cache, and anything else names a user
                        // cache. The select's placeholder option is disabled, and HTML forms do
                        // not submit a disabled option, so the parameter is absent unless the user
                        // picked an entry.
                        String cacheName = request.getParameter("module.cache");
                        if (cacheName != null &&
                                instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
                            Cache cache = (Cache)instance.getModule("cache");
                            if ("".equals(cacheName))
                                cache.clear();
                            else if ("ALL".equals(cacheName))
                                cache.clearAll();
                            else
                                cache.clear(cacheName);
                        }
                        // The connector name comes from a close link printed by printConnectors.
                        // Closing needs the instance to have reached the DATABASE state.
                        if (connector != null &&
                                instance.isStateMinimumAt(InstanceLifeCycleState.DATABASE)) {
                            instance.getConnector(connector).close();
                        }
                        // Clearing and closing happen before any printing, so the report shows
                        // cache sizes and connectors as they are after this request's actions.
                        printServerInfo(out, instance);
                	    printInstanceInfo(out, instance_name);
                	    printDBVersion(out, instance);
	                    printSessions(out, instance);
	                    printConnectors(out, instance);
	                    printListeners(out, instance);
	                    printCacheState(out, instance);
	                    printModules(out, instance);
                	}
                } else {
                	// This is the module view. The instance is known here to be non-null and
                	// READY.
                	printInstanceInfo(out, instance_name);
                	out.print("<br/><b>Methods in module <u>");
                	out.print(module);
                	out.print("</u> ");
                	// A PalioException from looking up or describing the module becomes a
                	// not-found message rather than a stack trace.
                	try {
                	    out.print(instance.getModule(module).getVersion());
                		out.print("</b><br/>");
                		printMethods(out, instance_name, module);
                	} catch (PalioException e) {
                	    out.print(Messages.getLabel("Error.NotFoundModule") + module);
                	}
                }
            } else {
                // Passing null makes printServerInfo list server-wide messages and the messages of
                // every instance, instead of one instance's.
                printServerInfo(out, null);
                out.print("<br/><b>Instances info</b><br>");
                printInstances(out);
            }
        } catch (Throwable e) {
            // The trace goes into the page body, so a failing view still yields a complete HTML
            // document.
            e.printStackTrace(out);
        }
        out.print("</body></html>");
        out.flush();
        out.close();
        // Resets the name so an idle pooled thread no longer shows the last instance and client it
        // served.
        Thread.currentThread().setName("Empty-html.info");
    }

    /**
     * This method prints instances list.
     *
     * @param out output writer
     */
    private void printInstances(PrintWriter out) {
        // Writes one table row per name from getInstanceNames(false). Each row links to this page,
        // the run page, the designer and an admin page for that instance.
        out.print("<table>");
        for (String instance_name : PalioServer.getInstanceNames(false)) {
            out.print("<tr><td><b>&nbsp;<a href=\"html.info?_Instance=");
            out.print(instance_name);
            out.print("\">");
            out.print(instance_name);
            out.print("</a></b>&nbsp;</td><td>&nbsp;<a href=\"html.run?_Instance=");
            out.print(instance_name);
            out.print("\">(Show)</a>&nbsp;</td>");
            out.print("<td>&nbsp;");
            out.print("<a href=\"designer.run?_Instance=");
            out.print(instance_name);
            out.print("\">(jDesigner)</a>&nbsp;</td>");
            out.print("<td>&nbsp;");
            // The admin link opens a page of the _Admin instance and passes the listed instance
            // along as _SelectedInstance.
            out.print("<a href=\"html.run?_Instance=_Admin&_PageID=36&_SelectedInstance=");
            out.print(instance_name);
            out.print("\">(Admin)</a>&nbsp;</td>");
            out.print("</tr>");
        }
        out.print("</table>");
    }

    /**
     * This method prints instance info.
     *
     * @param out output writer
     * @param instance_name instance name
     */
    private void printInstanceInfo(PrintWriter out, String instance_name) {
    	// Looks the instance up again by name and dereferences it without a null check. The
    	// callers reach this only from branches where the instance has already been found.
    	out.print("<br/><b>Instance <u><a href=\"html.info?_Instance=");
    	out.print(instance_name);
    	out.print("\">");
    	out.print(instance_name);
    	out.print("</a></u></b>");
        Instance instance = PalioServer.getInstance(instance_name);
        // The show and designer links appear only once the instance is READY, because before that
        // there is nothing to run.
        if (instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
        	out.print("&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"html.run?_Instance=");
        	out.print(instance_name);
        	out.print("\">(show)</a>");
        	out.print("&nbsp;&nbsp;&nbsp;<a href=\"designer.run?_Instance=");
        	out.print(instance_name);
        	out.print("\">(jDESIGNER)</a>");
        }
        out.print("<br/>");
    }
    
    /**
     * This method prints database version info.
     *
     * @param out output writer
     * @param instance instance
     */
    private void printDBVersion(PrintWriter out, Instance instance) {
        // The database version and compatibility level are shown only from the DATABASE state on;
        // the compatibility value is formatted by VersionUtils.encodePalioVersion.
        if (instance.isStateMinimumAt(InstanceLifeCycleState.DATABASE)) {
            out.print("DB version: ");
            out.print(instance.getDatabaseVersion());
            out.print("<br/>");
            out.print("Compatible: ");
            out.print(VersionUtils.encodePalioVersion(instance.getCompatible()));
            out.print("<br/>");
        }
    }
    
    /**
     * This method prints modules info.
     *
     * @param out output writer
     * @param instance instance
     */
    private void printModules(PrintWriter out, Instance instance) {
        // Each module name links back here with _Module set, which leads service into the
        // method-listing branch for that module.
        if (instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
            out.print("<br/><b>Modules info</b><table>");
            for (Map.Entry<String, Module> mod : instance.getModuleManager().getModules().entrySet()) {
                out.print("<tr><td>&nbsp;&nbsp;&nbsp;</td><td><a href=\"html.info?_Instance=");
                out.print(instance.getName());
                out.print("&_Module=");
                out.print(mod.getKey());
                out.print("\">");
                out.print(mod.getKey());
                out.print("</a>&nbsp;</td><td>v");
                out.print(mod.getValue().getVersion());
                out.print("&nbsp;</td></tr>");
            }
            out.print("</table><br/>");
        }
    }

    /**
     * This method prints server info.
     *
     * @param out output writer
     * @param instance instance
     */
    private void printServerInfo(PrintWriter out, Instance instance) {
        // The instance may be null, which selects the server-wide summary; the instance-only lines
        // below check for it.
        out.print("<br/>Java: ");
        out.print(System.getProperty("java.vm.vendor"));
        out.print(", version: ");
        out.print(System.getProperty("java.version"));
        out.print("<br/>Class version: ");
        out.print(System.getProperty("java.class.version"));
        out.print("<br/>Base dir: ");
        out.print(PalioConfig.getBaseDir());
        out.print("<br/>Server: ");
        out.print(PalioServer.serverName);
        out.print("<br/>Processors: ");
        out.print(Runtime.getRuntime().availableProcessors());
        out.print("<br/>Memory info MB (free / total / max): ");
        // Each memory figure is integer-divided by 1024*1024, so it truncates: 1,572,864 free
        // bytes prints as 1. Each read has its own guard, so one failure prints "?" without losing
        // the other two figures.
        try {
            out.print(Runtime.getRuntime().freeMemory() / (1024*1024));
        } catch(Throwable e) {
            out.print('?');
        }
        out.print(" / ");
        try {
            out.print(Runtime.getRuntime().totalMemory() / (1024*1024));
        } catch (Throwable e) {
            out.print('?');
        }
        out.print(" / ");
        try {
            out.print(Runtime.getRuntime().maxMemory() / (1024*1024));
        } catch (Throwable e) {
            out.print('?');
        }
        out.print("<br/><br/>Started: ");
        out.print(PalioServer.StartedStringDate);
        out.print(" ");
        printUpTimeInfo(out);
        // The value "_" is what printThreads treats as a request for the thread list. When an
        // instance is known, its name is added so the list is filtered to that instance's threads.
        out.print("<br/><a href=\"html.info?_thread=_");
        if (instance != null) {
            out.print("&_Instance=");
            out.print(instance.getName());
        }
        out.print("\">Threads Diagnostic</a>");
        out.print("<br/>Threads count: ");
        out.print(Thread.activeCount());
        // The image buffer size belongs to an instance, so it is printed only in the instance
        // report.
        if (instance != null) {
            out.print("<br/>ImgBuff state: ");
            out.print(instance.getPBuffer().size());
        }
        out.print("<br/>JsBuff state: ");
        out.print(script.cache.size());
        out.print("<br/><br/>");
        // Without an instance, the server messages are printed first, followed by those of every
        // entry in Instance.userInformation, each headed by a link to that instance.
        if (instance == null) {
            PalioServer.userMessages.print(out, "Server", true);
            for (Map.Entry<String, UserMessages> entry : Instance.userInformation.entrySet()) {
                entry.getValue().print(out, "Instance <a href=\"html.info?_Instance=" +
                        entry.getKey() + "\">" + entry.getKey() + "</a>", false);
            }
        } else {
            // Looks up this instance's messages by name and calls print on the result with no null
            // check.
            Instance.userInformation.get(instance.getName()).print(out, "User information", true);
        }
        out.print("<br/>");
    }

    /**
     * This method prints uptime info.
     *
     * @param out output writer
     */
    private void printUpTimeInfo(PrintWriter out) {
        try {
            // Elements 0 to 4 of the returned array are read as Long counts of years, months,
            // days, hours and minutes since startup, and zero components are skipped. For example,
            // 0, 0, 3, 5, 0 prints "(up time: 3d 5H)".
            Object[] retval = Time.compareByField(PalioServer.StartedDate,
                   new Date(), true);
            out.print("(up time:");
            if ((Long)retval[0] > 0) {
                out.print(" ");
                out.print(retval[0]);
                out.print("y");
            }
            if ((Long)retval[1] > 0) {
                out.print(" ");
                out.print(retval[1]);
                out.print("M");
            }
            if ((Long)retval[2] > 0) {
                out.print(" ");
                out.print(retval[2]);
                out.print("d");
            }
            if ((Long)retval[3] > 0) {
                out.print(" ");
                out.print(retval[3]);
                out.print("H");
            }
            if ((Long)retval[4] > 0) {
                out.print(" ");
                out.print(retval[4]);
                out.print("m");
            }
            out.print(")");
        } catch (ParseException e) {
        }
    }

    /**
     * This method prints sessions info.
     *
     * @param out output writer
     * @param instance instance
     */
    private void printSessions(PrintWriter out, Instance instance) {
        // This block and the ones after it print only for READY instances.
        if (instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
            out.print("<br/><b>Clients</b>: ");
            out.print(instance.getCurrentClients());
            int maxClients = instance.getMaxClients();
            // Integer.MAX_VALUE is taken to mean there is no client limit, so the "/ max" part is
            // left out.
            if (maxClients != Integer.MAX_VALUE) {
                out.print(" / ");
                out.print(maxClients);
            }
            out.print("<br/><b>Sessions Quene</b>: ");
            out.print(instance.QueneSessions.getSize());
            out.print("<br/><b>Logged Sessions</b>: ");
            // The session count and user counts (by ID and by name) are the sizes of the
            // instance's caches of those types.
            out.print(instance.getCacheSize(Instance.SESSION));
            out.print("<br/><b>Logged Users</b> (ID / Names): ");
            out.print(instance.getCacheSize(Instance.USER));
            out.print(" / ");
            out.print(instance.getCacheSize(Instance.USER_NAME));
            out.print("<br/>");
        }
    }

    /**
     * This method prints connectors info.
     *
     * @param out output writer
     * @param instance instance
     */
    private void printConnectors(PrintWriter out, Instance instance) {
        // Each connector supplies its own table cells through info(). The close link added after
        // them sends _connector back to service, which closes that connector on the next request.
        if (instance.isStateMinimumAt(InstanceLifeCycleState.DATABASE)) {
            out.print("<br/><b>Connectors info</b><br/><table>");
            for (Connector connector : instance.getConnectors().values()) {
                out.print("<tr>");
                out.print(connector.info());
                out.print("<td>&nbsp;<a href=\"html.info?_Instance=");
                out.print(instance.getName());
                out.print("&_connector=");
                out.print(connector.getName());
                out.print("\">close</a>&nbsp;</td></tr>");
            }
            out.print("</table>");
        }
    }

    /**
     * This method prints listeners info.
     *
     * @param out output writer
     * @param instance instance
     */
    private void printListeners(PrintWriter out, Instance instance) {
    	// Listener names are resolved one by one through getListener, and each listener describes
    	// itself through info().
    	if (instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
	        out.print("<br/><b>Listeners info</b><br/><table>");
	        for (String listener : instance.getListenerNames()) {
	            out.print("<tr><td>&nbsp;&nbsp;&nbsp;</td><td>");
	            out.print(instance.getListener(listener).info());
	            out.print("&nbsp;</td></tr>");
	        }
	        out.print("</table>");
    	}
    }

    /**
     * This method prints single cache info.
     *
     * @param out output writer
     * @param instance instance
     * @param cacheName cache name
     * @param typeCacheID cache ID type
     * @param typeCacheName cache name type
     */
    private void printSingleCache(PrintWriter out, Instance instance, String cacheName,
    		int typeCacheID, int typeCacheName) {
    	// Writes one row of the cache form: the label, the entry count(s), and a text field for
    	// ids to clear.
    	out.print("<tr><td>&nbsp;&nbsp;&nbsp;</td><td>");
    	out.print(cacheName);
    	// A typeCacheName of 0 means the cache has no separate by-name index, so only the ID count
    	// is shown. Privs, Roles and Regions pass a name type, so they show "ID / Names".
    	out.print(typeCacheName > 0 ? ": (ID / Names): " : ": ");
        out.print(instance.getCacheSize(typeCacheID));
        if (typeCacheName > 0) {
        	out.print(" / ");
        	out.print(instance.getCacheSize(typeCacheName));
        }
    	// The field name is "clear" followed by the label, so "Roles" becomes clearRoles, one of
    	// the parameters service reads. Renaming a label breaks that link.
    	out.print(" clear: <input type=\"text\" name=\"clear");
    	out.print(cacheName);
        out.print("\"/></td></tr>");
    }
    
    /**
     * This method prints cache state.
     *
     * @param out output writer
     * @param instance instance
     */
    private void printCacheState(PrintWriter out, Instance instance) throws PalioException {
    	// The form posts to this servlet with _Instance in the action URL, so the submitted clear
    	// fields reach the report branch of service for the same instance.
    	if (instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
	        out.print("<br/><b>Cache info</b><br/>");
	        out.print("<form name=\"cache_form\" method=\"POST\" action=\"html.info?_Instance=");
	        out.print(instance.getName());
            out.print("\"><table>");
            printSingleCache(out, instance, "Privs", Instance.PRIV, Instance.PRIV_NAME);
            printSingleCache(out, instance, "Roles", Instance.ROLE, Instance.ROLE_NAME);
            printSingleCache(out, instance, "Regions", Instance.REGION, Instance.REGION_NAME);
            printSingleCache(out, instance, "Objects", Instance.OBJECT, 0);
            printSingleCache(out, instance, "Pages", Instance.PAGE, 0);
            printSingleCache(out, instance, "Media", Instance.MEDIA, 0);
            printSingleCache(out, instance, "MimeTypes", Instance.MIME_TYPE, 0);
            printSingleCache(out, instance, "TreeTypes", Instance.TREE_TYPE, 0);
            printCacheModuleState(out, instance);
        	out.print("</table>");
        	// The helper script sets every text field in the form to "ALL". The Select all button
        	// then also sets the module.cache select to its ALL option, so a single submit clears
        	// every cache.
        	out.print("<script language='javascript'>function selectAll(form) " +
        			"{ var formElements = form.elements; var i; for (i=0; i<formElements.length; i++) " +
        			"{ if (formElements[i].type == 'text') { formElements[i].value='ALL';" +
        			"	} }	} </script>");
        	out.print("<input name='select_all' value='Select all' type='button' onclick=\"selectAll(document.cache_form);" +
        			"document.getElementById('module.cache').value='ALL'\">");
        	out.print("<input name=\"action.clearCache\" type=\"submit\" value=\"Send\"></form>");
    	}
    }

    /**
     * This method prints cache module state.
     *
     * @param out output writer
     * @param instance instance
     */
    private void printCacheModuleState(PrintWriter out, Instance instance) throws PalioException {
        // Requires the instance's "cache" module to be of type Cache. The select's options are a
        // disabled placeholder, ALL, the general cache under the value "", and one entry per user
        // cache, matching the three cases service handles.
        Cache cache = (Cache)instance.getModule("cache");
    	out.print("<tr><td>&nbsp;&nbsp;&nbsp;</td><td>ModuleCache: <select name=\"module.cache\" id=\"module.cache\">");
    	out.print("<option selected disabled>-</option>");
    	out.print("<option value=\"ALL\">ALL</option>");
        out.print("<option value=\"\">GENERAL: ");
        out.print(cache.getElementCount());
        out.print("</option>");
        // Each user cache name is used both as the option value and as the key for its element
        // count.
        for (Object c : cache.getUserCacheNames()) {
        	String cName = c.toString();
        	out.print("<option value=\"");
        	out.print(c);
        	out.print("\">");
        	out.print(c);
        	out.print(": ");
        	out.print(cache.getElementCount(cName));
        	out.print("</option>");
        }
        out.print("</select></td></tr>");
    }

    /**
     * This method prints methods in module.
     *
     * @param out output writer
     * @param instanceName instance name
     * @param moduleName module name
     * @throws PalioException if the module cannot be obtained
     */
    private void printMethods(PrintWriter out, String instanceName, String moduleName) throws PalioException {
        // Resolves the instance again and prints nothing unless it exists and is READY. Any
        // PalioException from the module lookup propagates to the caller, which prints the
        // not-found message.
        Instance instance = PalioServer.getInstance(instanceName);
        if (instance != null && instance.isStateMinimumAt(InstanceLifeCycleState.READY)) {
            // Each element of the description is cast to java.lang.reflect.Method, so
            // getDescription must return only Method objects.
            Object[] methods = instance.getModule(moduleName).getDescription();
            out.print("<br/><table>");
            for (Object methodObject : methods) {
                out.print("<tr><td>&nbsp;</td><td>");
                Method method = (Method)methodObject;
                // Class.getName renders Object[] as "[Ljava.lang.Object;", so that type is spelled
                // out as "java.lang.Object[]"; every other type prints its getName form.
                out.print(method.getReturnType() == Object[].class ? "java.lang.Object[]" :
                    method.getReturnType().getName());
                out.print("</td><td><b>");
                out.print(method.getName());
                out.print("</b></td><td>(");
                Class[] params = method.getParameterTypes();
                // The parameter types are joined with ", ", with no separator after the last one,
                // so a method with no parameters prints "()".
                for (int j = 0; j < params.length; j++) {
                    out.print(params[j] == Object[].class ? "java.lang.Object[]" :
                    		params[j].getName());
                    if (j < params.length - 1)
                        out.print(", ");
                }
                out.print(')');
                out.print("</td></tr>");
            }
            out.print("</table>");
        }
    }

    /**
     * This method prints threads info.
     *
     * @param out output writer
     * @param threadName thread name
     * @param instance instance name
     */
    private void printThreads(PrintWriter out, String threadName, String instance) {
        // Takes one snapshot of every live thread and its stack, and both views read from it.
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        // "_" is the list request sent by the Threads Diagnostic link; any other value is treated
        // as a thread name whose stack should be shown.
        if (threadName.equals("_")) {
            out.print("<br/><b>Threads List ");
            if (instance != null) {
            	out.print(" for instance: ");
            	out.print(instance);
            }
            out.print("</b><br/>");
            out.print("<br/><table>");
            out.print("<tr><b><th>Name</th><th>&nbsp;</th><th>State</th><th>&nbsp;</th><th>ID</th></b></tr>");
            // The threads are put into a TreeMap keyed by name so the table is listed in name
            // order.
            TreeMap<String, Thread> sortedThreads = new TreeMap<String, Thread>();
            for (Thread t : threads.keySet()) {
                sortedThreads.put(t.getName(), t);
            }
            for (Thread t : sortedThreads.values()) {
                // The filter is a plain substring test on the thread name, which is why service
                // puts the instance name into the names of the threads it handles.
                if (instance != null && t.getName().indexOf(instance) == -1) {
                	continue;
                }
                // Each name links back here with that name as _thread, which opens the stack-trace
                // view.
                out.print("<tr><td>&nbsp;</td><td><a href=\"html.info?_thread=");
                out.print(t.getName());
                out.print("\">");
                out.print(t.getName());
                out.print("</a></td><td>&nbsp;</td><td>");
                out.print(t.getState());
                out.print("</td><td>&nbsp;</td><td>");
                out.print(t.getId());
                out.print("</td></tr>");
            }
            out.print("</table>");
        } else  {
            out.print("<br/><br/>StackTrace for thread: <b>");
            out.print(threadName);
            out.print("</b><br/>");
            // Every thread whose name matches exactly is printed with its ID and stack, so threads
            // that share a name all appear.
            for (Map.Entry<Thread, StackTraceElement[]> t : threads.entrySet()) {
                if (t.getKey().getName().equals(threadName)) {
                    out.print("<br/><b>Thread ID: ");
                    out.print(t.getKey().getId());
                    out.print("</b><br/>");
                    for (StackTraceElement s : t.getValue()) {
                        out.print(s);
                        out.print("<br/>");
                    }
                }
            }
        }
    }
}
