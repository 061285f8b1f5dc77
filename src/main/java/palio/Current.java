package palio;

import groovy.xml.MarkupBuilder;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

import palio.compiler.ParamsContainer;
import palio.config.PalioConfig;
import palio.connectors.SQLTransaction;
import palio.modules.Util;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PSession;
import palio.pelements.PUser;

/**
 * Current contains the variables of a single execution,
 * available through <CODE>Instance.getCurrent()</CODE>.
 * 
 * Current contains variables used to execute page - 
 * variables have unified getters through <CODE>getUniversalParam</CODE> methods:
 * - a name starting with '@' (e.g. <CODE>getUniversalParam("@x")</CODE>)
 *   returns the local variable of the currently executed object
 * - any other name (e.g. <CODE>getUniversalParam("_x")</CODE>)
 *   returns the global param, e.g. the param "_x" from request
 *
 * Current keeps the object context, page context and stack of executed objects.
 * 
 * One can create a temporary current which is a copy of original current.
 * 
 * @see PObject
 * @see PPage
 * @see Instance
 */
public final class Current {

	/** Instance for which current was created */
	private final Instance instance;	
	
	/** Session object */
	private PSession session;	
	
	/** Client type, session, scheduler, admin */
	private String clientType;
	
	/** 
	 * Contains all request parameters and additional global fields like page id 
	 */    
	private HashMap<String, Object[]> paramsMap = new HashMap<String, Object[]>();
    
	/** Client IP address */
	private String clientIP;
	
	/** HTTP request headers */
	private Map<String, String> headers;
	
	/** Query protocol (http, https) */
	private String queryProtocol;
	
	/** Query host (with or without port) */
	private String queryHost;
	
	/** Query URI */
	private String queryURI;
	
	/** Query parameters (after '?' sign) */
	private String queryParams;
	
	/** javax.servlet.http.HttpServletRequest */
	private HttpServletRequest request;
	
	/** javax.servlet.http.HttpServletResponse. */
	private HttpServletResponse response;
	
	/** Output stream (to send response) */
	private OutputStream outputStream;

	/** Writer, which is created to send result */
	private PrintWriter writer;
	
	/** Errors formatter */
	private ErrorFormatter errorFormatter;
    
    /** Date current started working */
    private Date startTime;
    
    private LinkedList sqlDebug;
    
    /** Last exception which occured inside the system */
    private Throwable lastException;


	/**
	 * Page executed in this thread.
	 * Private - access only by methods getPage, getPageID and getPageCode
	 */
	private PPage page;
        
    
    /**
     * Object currently executed in this thread.
     */
    private ObjectExecutionContext object;
    
    /**
     * Stack containing previous objects.
     */
    private LinkedList<ObjectExecutionContext> stack = new LinkedList<ObjectExecutionContext>();        

    /**
     * Shared data for different modules.
     */
    private HashMap<String, Object> moduleData = null;
    
    
    
	// Methods ----------------------------------------------------------------
    
	/**
     * Returns params object
     * 
     * @return parameters map
     */
    public Map<String, Object[]> getParams()
    {
        return this.paramsMap;
    }
    
    public Map<String, Object[]> getParamsClone()
    {
        return (Map)this.paramsMap.clone();
    }
    
    public String getParamsAsString()
    {
        StringBuilder str = new StringBuilder(3500);
        for(Map.Entry<String, Object[]> entry : this.paramsMap.entrySet()){
            str.append(entry.getKey());
            str.append('=');
            str.append('[');
            for(Object obj : entry.getValue()){
                str.append('{');
                str.append(obj);
                str.append('}');
            }
            str.append("] ");
        }
        // The output is limited to 3500 characters. When it is longer, substring(0, 3499) keeps
        // only 3499 characters.
        if(str.length() <= 3500){
            return str.toString();    
        }
        return str.substring(0, 3499);
    }
    
    private MarkupBuilder markupBuilder = null;
    
    public MarkupBuilder getMarkupBuilder(){
        // The builder is created once from the writer present at the first call. A later setWriter
        // does not redirect a builder that already exists.
        if(markupBuilder == null){
            markupBuilder = new MarkupBuilder(getWriter());
        }
        return markupBuilder;
    }

    
	/**
     * Constructor creating a copy of another current.
     * 
     * Global params are cloned or shared depending on copyGlobalParams;
     * object context, stack and module data are cloned.
     * Request, response, writer and output stream are not copied.
     */
    public Current(Current org, boolean copyGlobalParams)
    {
    	startTime = new Date();
        // system params
        this.instance = org.instance;
        // user params
        this.session = org.session;
        this.clientType = org.clientType;
        // global params
        if(copyGlobalParams){
            // This is a shallow clone: the map is new, but the Object[] values are shared, so
            // writing into an element of an array affects both Currents.
            this.paramsMap = (HashMap)org.paramsMap.clone();
        }else{
            // When global params are not copied, both Currents share one map, so setGlobalParam or
            // clearGlobalParams on either one is seen by the other.
            this.paramsMap = org.paramsMap;
        }
        // request params
        this.clientIP = org.clientIP;
        this.headers = org.headers;
        this.queryProtocol = org.queryProtocol;
        this.queryHost = org.queryHost;
        this.queryURI = org.queryURI;
        this.queryParams = org.queryParams;

        this.lastException = org.lastException;
        // execution params
        this.page = org.page;
        // The copy gets its own object context and stack list, so pushing or popping in the copy
        // leaves the original unchanged. org.object must not be null here or this line throws
        // NullPointerException.
        this.object = org.object.clone();
        // This is a shallow clone: the list is new, but the ObjectExecutionContext entries are the
        // same instances as in the original's stack.
        this.stack = (LinkedList)org.stack.clone();

        // module data
        if(org.moduleData != null){
            this.moduleData = (HashMap)org.moduleData.clone();
        }
    }

	/**
	 * Constructor with client type "scheduler".
	 * Only instance specific params are initialized
	 * 
	 * @param instance instance for which current is created
	 */
	public Current(Instance instance)
	{
		this(instance, "scheduler");
	}

	/**
	 * Only instance specific params are initialized
	 * 
	 * @param instance instance for which current is created
	 * @param clientType type of client : session, admin, scheduler
	 */
	public Current(Instance instance, String clientType)
	{
		startTime = new Date();
		this.instance = instance;
		// system params
		this.iteratorCounter = 1;
		// user params
		this.clientType = clientType;
	}
    
    
	/**
	 * Only instance specific params are initialized
	 * 
	 * @param instance instance for which current is created
	 * @param formatter required for output to correct string
	 */
	public Current(Instance instance, ErrorFormatter formatter)
	{
		startTime = new Date();
		this.instance = instance;
		
		this.errorFormatter = formatter;
		
		// system params
		this.iteratorCounter = 1;
	}
	
    
	/**
	 * Main constructor
     * - instance, errorFormatter, clientType, page
     * - request, response, params, session, clientIP, headers
     * - queryProtocol, queryHost, queryURI, queryParams
     * 
     * @param errorFormatter error formatter
     * @param page executed page
     * @param request request for the page
     * @param response response for page
     * @param params parameters for page
     * @param session session related with page
     * @param clientIP IP of client
     * @param headers HTTP headers
     * @param queryProtocol protocol of query (http/https)
     * @param queryHost host in query
     * @param queryURI URI from query (URL from string begin to '?')
     * @param queryParams parameters from query (URL from '?')
	 */
	public Current(
        Instance instance,
        ErrorFormatter errorFormatter, String clientType, PPage page,
        HttpServletRequest request, HttpServletResponse response, Map params, PSession session,
        String clientIP, Map<String, String> headers,
        String queryProtocol, String queryHost, String queryURI, String queryParams
    )
        throws PalioException
	{
		startTime = new Date();
		this.instance = instance;
		// user params
		this.session = session;
		this.clientType = clientType;
		
		// page params
		this.page = page;

		// request params
        this.clientIP = clientIP;
        this.headers = headers;
		// Server variables
		this.request = request;
		this.response = response;

		// Copy params into own map because it will be modified
		for(Iterator iter = params.entrySet().iterator(); iter.hasNext(); ){
            Map.Entry entry = (Map.Entry)iter.next();
            // The incoming map is copied entry by entry, so later puts, including upload fields,
            // do not modify the caller's map. The value arrays themselves are still shared with
            // the caller.
            paramsMap.put((String)entry.getKey(), (Object[])entry.getValue());        
        }
		// Query params
		this.queryProtocol = queryProtocol;
		this.queryHost = queryHost;
		this.queryURI = queryURI;
		this.queryParams = queryParams;
		// Error formatter
		this.errorFormatter = errorFormatter;

		// system params
		this.iteratorCounter = 1;

		// special parameter with page id
		setGlobalParam("_PageID", page.getID());

		// Set this current as instance current
		Instance.setCurrent(this);

		// User session params
		if(session != null){
			// Session activity (auto-logout)
			session.activate();
		}
		
        // Parse multipart content (uploaded files)
        if (ServletFileUpload.isMultipartContent(new ServletRequestContext(request))){
            parseUploadForm();
        }		
	}

    public ErrorFormatter getErrorFormatter()
    {
    	return errorFormatter;
    }
    
    public void setErrorFormatter(ErrorFormatter errorFormatter){
        this.errorFormatter = errorFormatter;
    }
    
    /**
     * Parse multipart upload form (simple putting in params hash table).
     * Form fields are stored as strings, uploaded files as
     * {content, file name without path, size, content type}.
     * 
     * @throws PalioException
     */
    private void parseUploadForm()
        throws PalioException
    {
		try{
			// Create a factory for disk-based file items
			DiskFileItemFactory itemFactory = new DiskFileItemFactory();
			
			// Set the size threshold, above which content will be stored on
			// disk.
			itemFactory.setSizeThreshold(1024 * 64);
			
			ServletFileUpload upload = new ServletFileUpload(itemFactory);

			for (Object o : upload.parseRequest(request)) {
				FileItem item =  (FileItem)o;
                if(item.isFormField()){
                    try{
                        // A repeated form field appends another value: the first occurrence gives
                        // a one-element array, and each later one grows it by one element.
                        Object[] param = paramsMap.get(item.getFieldName());
                        if(param == null){
                            paramsMap.put(item.getFieldName(), new Object[]{item.getString(PalioConfig.getCharset())});
                        }else{
                            paramsMap.put(item.getFieldName(), expandArray(param, item.getString(PalioConfig.getCharset())));
                        }
                    }catch(UnsupportedEncodingException e){
                        throw PalioException.putException(e);
                    }
                }else{
                    // A file field with a repeated name overwrites the earlier file instead of
                    // appending, and it also replaces any form values stored under that name.
                    paramsMap.put(
                        item.getFieldName(), 
                        new Object[]{item.get(), Util.removePath(item.getName()), item.getSize(), item.getContentType()}
                    );
                }
			}
		}catch(FileUploadException e){
			throw PalioException.putException(e);
		}        
    }

	/**
	 * Returns a new array one element longer, with newValue last. For example, {"a","b"} plus "c"
	 * gives {"a","b","c"}, and the input array is left unchanged.
	 */
	private Object[] expandArray(Object[] array, Object newValue){
    	int length = array.length;
		Object[] expanded = new Object[length+1];
		System.arraycopy(array, 0, expanded, 0, length);
		expanded[length] = newValue;
		return expanded;
    }

	/**
	 * Returns instance for current
	 */
	public final Instance getInstance()
	{
		return this.instance;
	}

	/**
	 * @return writer for the connection
	 *  or null if writer is not set
	 */
	public final PrintWriter getWriter()
	{
		return this.writer;
	}

	/**
	 * Set the writer
	 */
	public final void setWriter(PrintWriter writer)
	{
		this.writer = writer;
	}
    
    /**
     * Set the outputstream
     */
    public final void setOutputStream(OutputStream outputStream)
    {
        this.outputStream = outputStream;
    }

    public final OutputStream getOutputStream()
    {
        return this.outputStream;
    }
    
	/**
	 * @return request for the connection
	 *  or null if request is not set
	 */
	public final HttpServletRequest getRequest()
	{
		return this.request;
	}

	/**
	 * @return response for the connection
	 *  or null if response is not set
	 */
	public final HttpServletResponse getResponse()
	{
		return this.response;
	}
    
    public final Date getStartTime()
    {
        return this.startTime;
    }
    
    public void setSqlDebug(LinkedList sqlDebug){
        this.sqlDebug = sqlDebug;
    }
    
    
    public LinkedList getSqlDebug(){
        return sqlDebug;
    }
    
	/**
	 * Get local variable from underlying object.
	 * Throws RuntimeException if there is no object execution context.
	 * 
	 * @param name variable name, starting with '@'
	 * @return variable value
	 */
	public final Object getLocalParam(String name)
		throws RuntimeException
	{
		if(object == null){
			throw new RuntimeException("No object execution context");
		}
        if(name == null){
			return null;
		}
		// An empty name throws StringIndexOutOfBoundsException here, because the null check comes
		// before this line but no emptiness check does.
		if (name.charAt(0) != '@'){
			// a warning is logged, but the variable is still read
			Logger.warn(getErrorMessage("No '@' in method getLocalParam(" + name + ')', null, null, null));
			// A name without '@' is accepted after the warning: "x" is read as "@x".
			name = '@' + name;   	 
		}
	    return object.getLocal(name);
	}

	/**
	 * Set local variable for the underlying object
	 * 
	 * @param name name starting with '@'
     * @param value
	 */
	public final void setLocalParam(String name, Object value)
		throws RuntimeException
	{
		if(object == null){
			throw new RuntimeException("No object execution context");
		}
		if (name.charAt(0) != '@'){
			// a warning is logged, but the variable is still set
			Logger.warn(getErrorMessage("No '@' in method setLocalParam(", name, ") in ", object.getObject().toString()), null);
	      		name = '@' + name;
		}
		object.setLocal(name, value);
	}

	/**
	 * Get global param for the current connection
	 * 
	 * @param name name of the variable
     * @return variable value
	 */
	public final Object getGlobalParam(String name)
	{
		Object[] param = paramsMap.get(name);
		// Returns only the first element of the stored array, so a multi-valued request param
		// {"a","b"} gives "a". A missing name gives null.
		return param != null ? param[0] : null;
	}
    
	/**
	 * Get global param for the current connection
	 * 
	 * @param name name of the variable
     * @return variable value
	 */
	public final Object[] getGlobalParamTable(String name)
	{
		return paramsMap.get(name);
	}    

	/**
	 * Set global param for the current connection
	 * 
	 * @param name name of the variable
     * @param value variable value
	 */
	public final void setGlobalParam(String name, Object value)
	{
		paramsMap.put(name, new Object[]{value});
	}
    
	/**
	 * Set global param for the current connection
	 * 
	 * @param name name of the variable
     * @param value variable value (vector of objects)
	 */
	public final void setGlobalParam(String name, Object[] value)
	{
		paramsMap.put(name, value);
	}    

	/**
	 * Clear global params
	 */
	public final void clearGlobalParams()
	{
		paramsMap.clear();
	}

	/**
	 * Universal params is:
	 * 1) returns globalParam if name doesn't begin from '@'
	 * 2) returns localParam if it begins from '@'
	 * 
	 * @param name name of the variable
     * @return variable value
	 */
	public final Object getUniversalParam(String name)
	{
		if(name == null){
			return null;
		}
		// An empty name throws StringIndexOutOfBoundsException, and so does the same charAt check
		// in the setters and in getDynamicParam.
		if(name.charAt(0) == '@'){
			return getLocalParam(name);
		}
		return getGlobalParam(name);
	}
    
	/**
	 * Universal params is:
	 * 1) returns globalParam if name doesn't begin from '@'
	 * 2) returns localParam if it begins from '@'
	 * 
	 * @param name name of the variable
     * @return variable value
	 */
	public final Object[] getUniversalParamTable(String name)
	{
		if(name == null){
			return null;
		}
		if(name.charAt(0) == '@'){
			Object value = getLocalParam(name);
            // A missing local variable (null) is not an Object[], so it also throws, whereas a
            // missing global name returns null.
            if(value instanceof Object[]){
                return (Object[])value;
            }else{
                throw new RuntimeException("Local variable is not a vector: " + name);
           }
		}
		return getGlobalParamTable(name);
	}    

	/**
	 * Set universal param, local if name begins from '@'
	 * 
	 * @param name name of the variable
     * @param value variable value
	 */
	public final void setUniversalParam(String name, Object value)
	{
		if(name.charAt(0) == '@'){
			setLocalParam(name, value);
        }else{
			setGlobalParam(name, value);
        }
	}
    
	/**
	 * Set universal param, local if name begins from '@'
	 * 
	 * @param name name of the variable
     * @param value vector of objects
	 */
	public final void setUniversalParam(String name, Object[] value)
	{
		if(name.charAt(0) == '@'){
			setLocalParam(name, value);
        }else{
			setGlobalParam(name, value);
        }
	}

	/**
	 * Set universal value
	 * 
	 * @param name name of the variable
     * @param value single object or vector of objects
	 */
	public final void setDynamicParam(String name, Object value)
	{
		if(name.charAt(0) == '@'){
			setLocalParam(name, value);
        }else{
            // An Object[] value is stored as is, so it becomes the param table. Any other value is
            // wrapped as a one-element array.
            if(value instanceof Object[]){
			     setGlobalParam(name, (Object[])value);
            }else{
                setGlobalParam(name, value);
            }
        }
	}    

	/**
	 * Get universal param, local if name begins from '@'
	 * 
	 * @param name name of the variable
     * @return value (also Object[])
	 */
	public final Object getDynamicParam(String name)
	{
		if(name == null){
			return null;
		}
		if(name.charAt(0) == '@'){
			return getLocalParam(name);
        }else{
    		// Global names return the whole array, not its first element, which is unlike
    		// getUniversalParam.
    		return getGlobalParamTable(name);
        }
	}
    
    // ----------------------------------------------------

	/**
	 * Get global param for the current connection
	 * @deprecated - use getGlobalParamTable
	 */
	@Deprecated
	public final Object[] getParam(String name)
	{
		return this.getGlobalParamTable(name);
	}
    
	/**
	 * Set global param for the current connection
	 * @deprecated - use setGlobalParam
	 */
	@Deprecated
	public final void setParam(String name, Object[] value)
	{
		paramsMap.put(name, value);
	}
    
	/**
	 * Set global param for the current connection
	 * @deprecated - use setGlobalParam
	 */
	@Deprecated
	public final void setParam(String name, Object value)
	{
		paramsMap.put(name, new Object[]{value});
	}    
    
	/**
	 * Create new session for current connection.
	 * 
	 * @param user parameter user
	 * @return session id
	 */
	public final Long createSession(PUser user)
		throws PalioException
	{
		// When a user is given it always logs in, which replaces the session. With no user and an
		// existing session the method returns null and sets no cookie.
		if(user != null){
			// If user != null -> login
			session = user.login(clientIP, null, headers, session);
		}else if(session != null){
		    // If user == null and session != null -> nothing is changed
		    return null;
		}else{
			// If user == null and session == null -> temporary user
            // New session is created
			session = new PSession(instance, null, clientIP, null, headers);
		}
		// response is null for a Current without a request (a web-service call, a scheduler): no cookie.
		if (response != null)
			instance.addCookieSession(response, session);
		return session.getID();
	}
    
	/**
	 * Create session for admin user.
	 * 
	 * @return session id
	 */
	public final Long createSessionAdmin(PUser user)
		throws PalioException
	{
		// The user's session, without the login checks of PUser.login; no cookie without a response.
		session = new PSession(instance, null, clientIP, null, headers);
		user.loginExternal(session);
		if (response != null)
			instance.addCookieSession(response, session);
		return session.getID();
	}    

	/**
	 * Clear session - only in the current
	 */
	public void clearSession(PSession sessionToCompare)
	{
		// A null argument leaves the session unchanged. When there is no current session, setting
		// it to null again has no effect.
		if(sessionToCompare != null){
			if(session != null){
				if(session.getID().equals(sessionToCompare.getID())){
					session = null;
				}
			}else{
				// If there was no session on connection before
				session = null;
			}
		}
	}

	/**
	 * Return session object
	 */
	public final PSession getSession()
	{
		return session;
	}
    
    /**
     * Change session object
     */
    public void setSession(PSession session)
    {
        this.session = session;
    }

	/**
	 * Returns last exception
     */
	public final Throwable getLastException()
	{
		return lastException;
	}
    
    /** 
     * Sets last exception
     */
    public final void setLastException(Throwable throwable)
    {
		lastException = throwable;
    }
	
	/**
	 * Write error to the screen (simple version doesn't display any params)
     * 
     * @param labelMessage error message without params
	 */
	public final void writeError(String labelMessage, Object labelExtension)
	{
		writeError(labelMessage, labelExtension, null, null, null, false);
	}

	/**
	 * Write error to the screen (with message)
     * 
     * @param labelMessage error message without params
     * @param message error message with params
     * @param extension appended to message
	 */
	public final void writeError(String labelMessage, Object labelExtension, String message, Object extension)
	{
		writeError(labelMessage, labelExtension, message, extension, null, false);
	}
    
	/**
     * Create error message from parts - standard message
     * 
     * @param labelMessage error message without params
     * @param message error message with params
     * @param extension appended to message
	 */
	private String getErrorMessage(String labelMessage, Object labelExtension, String message, Object extension)
    {
        Long sessionID = null;

        String labelExtensionString = null;
        String extensionString = null;

        int stringCount = 512;
        
        // The session ID comes from the thread's current Current, which can be a different object
        // from this one, for example when this one is a temporary copy.
        PSession session = Instance.getCurrent().getSession();
        if(session != null){
            sessionID = session.getID();
        }
        if(this.page != null){
            String code = this.page.getCode();
            if(code != null){
                stringCount += code.length();
            }
        }
        if(this.object != null){
            String code = this.object.getCode();
            if(code != null){
                stringCount += code.length();
            }
        }
        stringCount += this.instance.getName().length();
        
        if(labelMessage != null){
            stringCount += labelMessage.length();
        }
        if(labelExtension != null){
            labelExtensionString = labelExtension.toString();
            stringCount += labelExtensionString.length();
        }

        if(message != null){
            stringCount += message.length();
            if(extension != null){
                extensionString = extension.toString();
                stringCount += extensionString.length();
            }
        }
    
    	// The capacity starts from 512 fixed characters plus the variable parts, and the log line
    	// below reports any case where the text grows beyond that estimate.
    	StringBuilder buf = new StringBuilder(stringCount);
        buf.append("Instance ").append(this.instance.getName()).append(" | ");
        if(sessionID != null){
        	buf.append("SessionID: ").append(sessionID).append(" | ");
        }
        if(this.page != null){
            buf.append("Page: ").append(
                this.page.getID()).append(" (").append(this.page.getCode()
            ).append(") | ");
        }
        if(this.object != null){
            buf.append("Object: ").append(
                this.object.getID()).append(" (").append(this.object.getCode()
            ).append(')');
            

            ParamsContainer actual = this.object.getActual();
            if(actual != null){
                 buf.append(" Line: ").append(actual.getLine()).append(", Col: ").append(actual.getColumn());
            }

            // The stack walk lists every pushed context from the outermost to the current one, and
            // each entry can carry a [line,col] pair.
            buf.append(" | Stack ");
            for(ObjectExecutionContext curr : stack){
                buf.append("->").append(curr.getID());

                actual = curr.getActual();
                if(actual != null){
                    buf.append('[').append(actual.getLine()).append(',').append(actual.getColumn()).append(']');
                }
            }
        }
        
    	buf.append(" | ").append(labelMessage);
        
        if(labelExtension != null){
            buf.append(labelExtensionString);
        }
        
    	if(message != null){
            buf.append(" | ").append(message);
			if(extension != null){
                buf.append(extensionString);
        	}
        }
         
        // make test (if buffer is adjusted also string variable should be increased)
        if(buf.length() > stringCount){
            Logger.fatal(this.instance,
                "Current log count: " + buf.length() + ", reserved: " + stringCount
            );
        }

        return buf.toString();
	}

    /**
     * Get logger target to which exceptions are logged according to PalioException
     */
    private String getLogger(Throwable ex)
    {
        if(ex instanceof PalioException){
            String logger = ((PalioException)ex).getLogger();
            if(logger != null){
                return logger;
            }
        }
        // This default target is used when there is no exception, when it is not a PalioException,
        // or when the exception names no logger.
        return "evvotix.error";
    } 

	/**
     * Write and log error
	 */
	public final void writeError(String labelMessage, Object labelExtension, String message, Object extension, Throwable exception, boolean stackTrace)
	{
    	writeError(labelMessage, labelExtension, message, extension, exception, getLogger(exception), stackTrace);
    }
        
	/**
     * Write and log error
	 */
	public final void writeError(String labelMessage, Object labelExtension, String message, Object extension, Throwable exception, String logger, boolean stackTrace)
	{
		String result = getErrorMessage(labelMessage, labelExtension, message, extension);
		
        String error = null;
        if(exception != null){
        	if(exception instanceof SQLException){
        		// For SQL exceptions the vendor error code is put in front, for example "942 :
        		// java.sql.SQLException: ...".
        		error = ((SQLException)exception).getErrorCode() + " : " + exception.toString();
        	} else {
                error = exception.toString();
            }
	        Logger.getLogger(instance, logger).error(result + " (" + error + ')', exception);
        }else{
	        Logger.getLogger(instance, logger).error(result);
        }
        try{
			// Without a writer or formatter the error is only logged and nothing is shown on the
			// page.
			if((writer != null) && (errorFormatter != null)){
				// Throwable has specific routine to print stack
                if(stackTrace){
					errorFormatter.writeError(writer, result, exception);
                }else{
					errorFormatter.writeError(writer, result, error);
				}
			}
        }catch(Throwable e){
        	// Error got, but couldn't be written on page
			Logger.error(instance, "Can't write Error:", e);
		}
	}
    
	/**
	 * Return current page, null if no page is connected
	 */
	public final PPage getPage()
	{
		return this.page;
	}
        
	/**
	 * Return current page id, null if no page is executed
	 */
    public final Long getPageID()
    {
	   	return (this.page != null) ? this.page.getID() : null;
    }
        
	/**
	 * Return current page code, null if no page is executed
	 */
	public final String getPageCode()
	{
		return (this.page != null) ? this.page.getCode() : null;
	}
    
    /**
     * Returns current object id
     */
    public final Long getObjectID()
    {
    	// This is null when no object context is active, for example before the first push or
    	// after the last pop.
    	return (object == null) ? null : object.getID();
    }
    
    /**
     * Returns current object execution context
     */
    public ObjectExecutionContext getObjectExecutionContext()
    {
    	return object;
    }
    
    public int getCompatible()
    {
        if(object != null){
            int compatible = object.getCompatible();
            // A value of -1 from the object means it has no setting of its own, and the instance
            // level is used instead.
            if(compatible != -1){
                return compatible;
            }
        }
        return instance.getCompatible();
    }    
    
    /**
     * Get object parameters.
     * According to compatibility mode (6007) null can be returned
     */
    public final Object getObjectParam(Long nr)
    {
        if(object == null){
            return null;
        }
        Object[] objectParams = object.getParams();
        // nr must not be null. Values beyond the int range are truncated by intValue.
        int index = nr.intValue();
        if((objectParams != null) && (objectParams.length > index)){
        	return objectParams[index];
        }else{
            // From level 6007 an index out of range gives null. Below that level it throws, as an
            // array access would.
            if(getCompatible() >= 6007){
                return null;
            }else{
                throw new ArrayIndexOutOfBoundsException();
            }
        }
	}
    
    /**
     * Get count of object parameters.
     * @return count of object's parameters
     */
    public final long getObjectParamsCount()
    {
        if(object == null){
            return 0;
        }
        return object.getParamsCount();
    }    
        
	/** 
	 * Set object, which is executed at the moment
	 */
    public void addObjectExecutionContext(ObjectExecutionContext object)
    {
    	this.object = object;
        // Listeners run before the context is pushed, so during the callback
        // getObjectExecutionContext already returns the new context, but the stack does not yet
        // contain it.
        fireWillExecuteObject(object.getObject());
        stack.addLast(this.object);
    }
        
        
	/** 
	 * Remove the executed object, the previous one on the stack becomes current
	 */
    public void removeObjectExecutionContext()
    {
        // Calling this with an empty stack does nothing. After popping the last context, object
        // becomes null, and any later local-param access then throws.
        if(stack.size() > 0){
            this.stack.removeLast();
            // The new top of the stack becomes the current object, which restores the caller's
            // context.
            this.object = (stack.size() > 0) ? stack.getLast() : null;
        }
    }
    
    public final String getClientType()
    {
        return this.clientType;
    }
    
    public final String getClientIP()
    {
    	return this.clientIP;
    }

    public final String getQueryProtocol()
    {
    	return this.queryProtocol;
    }
    
    public final String getQueryHost()
    {
    	return this.queryHost;
    }
    
    public final String getQueryURI()
    {
    	return this.queryURI;
    }
    
    public final String getQueryParams()
    {
    	return this.queryParams;
    }
    
    

    
	/**
	 * No of executions of objects
	 */
	private int iteratorCounter;

	/**
	 * Checks if object is not in infinite loop
     * @exception PalioException thrown after 100000 executions
	 */
	public final void counterCheck()
        throws PalioException
    {
		// Post-increment: the check sees the old value, so with the counter starting at 1 the call
		// that would push it past 100000 throws; a Current built by the copy constructor starts
		// its counter at 0.
		if(iteratorCounter++ >= 100000){
			throw new PalioException(Messages.getLabel("Error.ObjectKink"));
        }
	}
	
	/**
	 * Get data from the module
	 */
	public final Object getModuleData(String key)
	{
		if(moduleData != null){
			return moduleData.get(key);
		}else{
			return null;
		}
	}

	/**
	 * Set data from the module
	 */
	public final void setModuleData(String key, Object data)
	{
		// created lazily
		if(moduleData == null){
			// Module data is created on first set, so getModuleData returns null for every key
			// until then.
			moduleData = new HashMap<String, Object>(32);
		}
		moduleData.put(key, data);
	}

    // -----------------------------------------------------
    
    @Deprecated
	public SQLTransaction transactionGet()
        throws PalioException
	{
        // These only delegate to the static SQLTransaction methods, so they do not depend on this
        // Current's state.
        return SQLTransaction.get();
    }

    @Deprecated
	public SQLTransaction transactionStart()
	{
        return SQLTransaction.start();
	}

    @Deprecated
	public void transactionStop()
        throws PalioException
	{
		SQLTransaction.stop();
	}
    
    // LISTENERS ------------------------------------------------------------------------
    
    private final CopyOnWriteArrayList<CurrentListener> listeners = new CopyOnWriteArrayList<CurrentListener>();
    /**
     * This map is shared across all Currents of all instances, so it is synchronized.
     */
    private static final Map<Instance,CopyOnWriteArrayList<CurrentListener>> staticListenersMap = Collections.synchronizedMap(new HashMap<Instance,CopyOnWriteArrayList<CurrentListener>>());
    
    public void addCurrentListener(CurrentListener listener){
        listeners.add(listener);
    }
    
    public void addCurrentStaticListener(CurrentListener listener){
        if(staticListenersMap.get(instance)!=null){
            staticListenersMap.get(instance).add(listener);
        }else{
            // The first static listener for an instance creates that instance's list. Lists are
            // never removed, even when they become empty.
            staticListenersMap.putIfAbsent(instance,new CopyOnWriteArrayList<CurrentListener>());
            staticListenersMap.get(instance).add(listener);
        }
    }
    
    public void removeCurrentListener(CurrentListener listener){
        listeners.remove(listener);
    }

    public void removeCurrentStaticListener(CurrentListener listener){
        if(staticListenersMap.get(instance)!=null){
            staticListenersMap.get(instance).remove(listener);
        }
    }
    
    public void fireExecutionFinished(){
        for(CurrentListener listener : listeners){
            listener.executionFinished();
        }
        // Per-Current listeners are notified before the instance-wide static listeners, and this
        // ordering is the same in all three fire methods.
        if(staticListenersMap.get(instance)!=null){
            for(CurrentListener listener : staticListenersMap.get(instance)){
                listener.executionFinished();
            }
        }
    }
    
    public void fireWillExecuteObject(PObject object){
        for(CurrentListener listener : listeners){
            listener.willExecuteObject(object);
        }
        if(staticListenersMap.get(instance)!=null){
            for(CurrentListener listener : staticListenersMap.get(instance)){
                listener.willExecuteObject(object);
            }
        }
    }

    public void fireExecutionStarted(){
        for(CurrentListener listener : listeners){
            listener.executionStarted();
        }
        if(staticListenersMap.get(instance)!=null){
            for(CurrentListener listener : staticListenersMap.get(instance)){
                listener.executionStarted();
            }
        }
    }

    
    // TIMED UNIQUE ID ------------------------------------------------------------------
    
    private long uniqueID = 0;
    
    // first call returns the current time, every later call its negation
    public long getUniqueID(){
    	// A stored value of 0 means "not yet taken". The first call stores and returns the clock
    	// time, and every later call returns its negation. Only two distinct values ever come out
    	// of one Current.
    	if(uniqueID==0){
    		uniqueID = System.currentTimeMillis();
    		return uniqueID;
    	}
    	return -uniqueID;        
    }
    
    
}
