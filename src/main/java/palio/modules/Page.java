/*
 * Page builds links to pages, media, scripts and resources, and handles the HTTP request and
 * response of the current call; all state comes from Instance.getCurrent(). The URL builders share
 * one path: _hostURL writes an optional scheme and host plus the request URI, and the builder then
 * either appends '?' or replaces the URI's last three characters with an endpoint name. Each
 * builder then appends query parameters in a fixed order and passes the offset of "_Instance" to
 * Utils.HTTPaddCheckSum, which returns the checksummed link. Page links all end in _pageURL,
 * whether they come from pageURL, url, login or logout; the overloads that take page or media
 * codes first turn them into IDs through the instance's element-by-code cache. Other methods send
 * redirects, read and set headers and cookies, write binary output and fetch the content of a
 * remote URL.
 */
package palio.modules;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.pelements.PSession;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Module that provides functionality to interact with browser
 */

public final class Page extends Module implements Constants {
    
    static {
	// Registers this class with ModuleManager under the name "page" when the class is loaded, so
	// scripts can reach its static methods by that name.
	ModuleManager.registerModule("page",Page.class,2);
    }

    /**
     * Per-module version.
     */
    private final static String VERSION ="1.3.3";
    public String getVersion () {return VERSION;};
   
    public Page(Instance instance,Properties parameters) {
	super(instance,parameters);
    }
    
    static void _hostURL(StringBuilder buf,Current current, int secure, String host, String protocol) {
	if (host!=null || secure!=0 || protocol != null) {
	    if (protocol != null) {
		buf.append(protocol);
	    } else {
		// The secure value -1 forces http and 1 forces https; 0 or any other value keeps the
		// protocol of the current request.
		switch (secure) {
		case -1:
		    buf.append("http"); break;
		case 1:
		    buf.append("https"); break;
		default:
		    buf.append(current.getQueryProtocol()); break;
		}
	    }
	    buf.append("://");
	    if (host!=null)
		buf.append(host);
	    else
		buf.append(current.getQueryHost()); // don't add port if host forced
	}

	// When the request has no URI, "html.run" is used, so the builders below always have a tail
	// whose last three characters they can replace.
	if (current.getQueryURI()!=null)
	    buf.append(current.getQueryURI());
	else
	    buf.append("html.run");
    }

    /**
     * Same layout as the Current-based overload, but takes the protocol, host and URI as arguments
     * and has no protocol override, so it can be called without a Current object.
     */
    public static void _hostURL(StringBuilder buf,
				String queryProtocol, 
				String queryHost,
				String queryURI,
				int secure, 
				String host) {
	if (host!=null || secure!=0) {
	    switch (secure) {
	    case -1:
		buf.append("http"); break;
	    case 1:
		buf.append("https"); break;
	    default:
		buf.append(queryProtocol); break;
	    }
	    buf.append("://");
	    if (host!=null)
		buf.append(host);
	    else
		buf.append(queryHost); // don't add port if host forced
	}

	if (queryURI!=null)
	    buf.append(queryURI);
	else
	    buf.append("html.run");
    }

    /**
     * Builds a checksummed "script" link for fileName on the media host. It returns null for
     * client types other than html and scheduler, and it adds session ID and key when a session
     * exists.
     */
    static String _jsURL(Object fileName) {
	Current current=Instance.getCurrent();
	Instance instance=current.getInstance();
	StringBuilder buf=new StringBuilder(640);
	if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
	    return null;
	_hostURL(buf,current, instance.mediaSecure(), instance.mediaHost(), null);

	// offset is the length before the last three characters are deleted. After "script?" (7
	// characters) is appended, the length is offset-3+7, so offset+4 points just after '?'. For
	// example, "html.run" becomes "html.script?", and the checksum then covers the query from
	// "_Instance" on.
	int offset=buf.length();
	buf.delete(offset-3,offset);
	buf.append("script?"); offset+=4;
	buf.append("_Instance=").append(instance.getName());
	buf.append("&_fileName=").append(fileName);
	PSession session=current.getSession();
	if (session!=null) {
	    buf.append("&_SessionID=").append(session.getID());
	    buf.append("&_SessionKey=").append(session.getKey());
	}
	// The instance SID and the offset of "_Instance" go to Utils.HTTPaddCheckSum, which builds the
	// returned string; the parameters appended above are all part of that checksummed range.
	return Utils.HTTPaddCheckSum(instance.getSID(),buf,offset);
    }

    /**
     * Builds an "imgbuff" link for a row on the run host. With forceAbsoluteURL the current query
     * host replaces the run host, so a scheme and host are always written, even when no run host
     * is configured.
     */
    @Deprecated
    public static String bufURL(String rowID, boolean forceAbsoluteURL) {
	Current current=Instance.getCurrent();
	Instance instance=current.getInstance();
	StringBuilder buf=new StringBuilder(640);
	if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
	    return null;
	String host = instance.runHost();
	if (forceAbsoluteURL) {
	    host = current.getQueryHost();
	}
	_hostURL(buf,current, instance.runSecure(), host, null);
	int offset=buf.length();
	buf.delete(offset-3,offset);
	// "imgbuff?" is 8 characters, so after deleting 3 the query begins at offset+5.
	buf.append("imgbuff?"); offset+=5;
	buf.append("_Instance=").append(instance.getName());
	buf.append("&_RowID=").append(rowID);
	PSession session=current.getSession();
	if (session!=null) {
	    buf.append("&_SessionID=").append(session.getID());
	    buf.append("&_SessionKey=").append(session.getKey());
	}
	return Utils.HTTPaddCheckSum(instance.getSID(),buf,offset);
    }

    /**
     * Builds a checksummed "resource" link on the media host. It returns null when there is no
     * current request context, when that context has no instance, or when the client type is
     * neither html nor scheduler.
     */
    private static String _resourceURL(String fileName, String mimeType) {
	Current current=Instance.getCurrent();
	if (current==null) {
		return null;
	} else {
		Instance instance = current.getInstance();
		if (instance==null) {
			return null;
		}
	}
	Instance instance=current.getInstance();
	StringBuilder buf=new StringBuilder(640);
	if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
	    return null;
	_hostURL(buf,current, instance.mediaSecure(), instance.mediaHost(), null);

	int offset=buf.length();
	buf.delete(offset-3,offset);
	// "resource?" is 9 characters, so after deleting 3 the query begins at offset+6.
	buf.append("resource?"); offset+=6;
	buf.append("_Instance=").append(instance.getName());
	buf.append("&_fileName=").append(fileName);
	// The _mimeType parameter is added only when a type is given; the evvoTixLogo methods always
	// pass one.
	if (mimeType!=null)
	    buf.append("&_mimeType=").append(mimeType);
	PSession session=current.getSession();
	if (session!=null) {
	    buf.append("&_SessionID=").append(session.getID());
	    buf.append("&_SessionKey=").append(session.getKey());
	}
	return Utils.HTTPaddCheckSum(instance.getSID(),buf,offset);
    }

    /**
     * Shortcut that passes Boolean.FALSE for uniqueID, so the _UniqueID decision falls to the
     * page's own reqUniqueID setting.
     */
    static String _pageURL(Object ID,Object rowID,String action,PSession session,Object loginPageID,
			   String additionalParams, String protocol) {
	return _pageURL(ID,rowID,action,Boolean.FALSE,session,loginPageID,additionalParams,protocol);
    }

    /**
     * Builds a checksummed link to a page. ID must be a Number or a String holding a number; a
     * non-numeric string throws NumberFormatException. Parameter
     * order matters, because the checksum is computed over the whole query from "_Instance"
     * onward. Returns null for client types other than html and scheduler.
     */
    static String _pageURL(Object ID,Object rowID,String action, Boolean uniqueID,
			   PSession session,Object loginPageID,String additionalParams,
			   String protocol) {
	Current current=Instance.getCurrent();
	Instance instance=current.getInstance();
	StringBuilder buf=new StringBuilder(640);
	if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
	    return null;
	
	_hostURL(buf,current, instance.runSecure(),instance.runHost(), protocol);
	// Unlike the media and script builders, page links keep the whole URI and only add '?'; the
	// checksum starts right after it.
	buf.append('?');
	int offset=buf.length();
	buf.append("_Instance=").append(instance.getName());
	if (ID!=null) // no ID: the instance's default page
	    buf.append("&_PageID=").append(ID);
	if (action!=null)
	    buf.append("&_Action=").append(action);

	// Turns ID into a Long for the page lookup. An Integer 7 becomes 7L, the String "42" becomes
	// 42L, null stays null, and a String such as "home" throws NumberFormatException.
	Long pageID = ID instanceof Number ? Long.valueOf(((Number)ID).longValue()) : ID != null ? Long.valueOf(ID.toString()) : null;
	// An explicit TRUE always adds a fresh unique ID. FALSE or null leaves the choice to the page
	// definition.
	if (uniqueID != null && uniqueID)
	    buf.append("&_UniqueID=").append(instance.getUniqueID());
	else {
	    // A PalioException from the page lookup is ignored, and the link is then built without
	    // _UniqueID.
	    try {
		if (instance.getPage(pageID).reqUniqueID())
		    buf.append("&_UniqueID=").append(instance.getUniqueID());
	    } catch (PalioException e) {	}
	}

	if (session!=null) {
	    buf.append("&_SessionID=").append(session.getID());
	    buf.append("&_SessionKey=").append(session.getKey());
	}
	if (loginPageID!=null)
	    buf.append("&_LoginID=").append(loginPageID);
	if (rowID!=null)
	    buf.append("&_RowID=").append(rowID);
	// Each sticky parameter carries its current value into the link (the request value, else the
	// configured default). When neither exists, the parameter is left out. For example, a sticky
	// "lang" with request value "pl" adds "&lang=pl".
	LinkedList<String> stickyParams = instance.getStickyParams();
	HashMap<String,String> stickyParamDefaultValues = instance.getStickyParamDefaultValues();
	if (stickyParams != null) {
	    for (String stickyParam: stickyParams) {
		Object param=current.getUniversalParam(stickyParam);
		if (param!=null) {
		    buf.append("&").append(stickyParam).append("=").append(Palio.toString(param));
		    continue;
		}
		String defaultValue = stickyParamDefaultValues.get(stickyParam);
		if (defaultValue!=null) {
		    buf.append("&").append(stickyParam).append("=").append(Palio.toString(defaultValue));
		    continue;
		}

	    }
	}
	// additionalParams is appended verbatim and still falls inside the checksum, so it must bring
	// its own leading '&', as toURLParams produces.
	if (additionalParams!=null)
	    buf.append(additionalParams);
	String out = Utils.HTTPaddCheckSum(instance.getSID(),buf,offset);
	HttpServletResponse response=current.getResponse();
	// HttpServletResponse.encodeURL may add the servlet session ID when cookies are not in use. It
	// runs after the checksum is computed, and without a response (for example in the scheduler)
	// the plain link is returned.
	return response!=null ? response.encodeURL(out) : out;
    }

    /**
     * Generates URL pointing to media objects.
     * @param connector connector, null if default
     * @param option option (Palio,Other,Thumbnail)
     * @param tableName parameters for Other option
     * @param ID parameter for Palio option, or id for Other and Thumbnail option
     */
    private static String _mediaURL(Current current,Instance instance,
				    String connector,String option,
				    String tableName,String colID,String colFileName,String colMimeType,String colLastUpdated,String colSize,String colContent,
				    Object ID,Boolean asAttachment,
				    StringBuilder additionalText) {
	// Serves all three options. "Palio" passes only ID, "Other" passes a table and its column
	// names, and "Thumbnail" adds size settings through additionalText.
	StringBuilder buf=new StringBuilder(1024);
	if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
	    return null;
	_hostURL(buf,current, instance.mediaSecure(),instance.mediaHost(), null);
	int offset=buf.length();
	buf.delete(offset-3,offset);
	// "media?" is 6 characters, so after deleting 3 the query begins at offset+3.
	buf.append("media?"); offset+=3;
	buf.append("_Instance=").append(instance.getName());
	buf.append("&_Option=").append(option);
	if (connector!=null)
	    buf.append("&_Connector=").append(connector);
	// A table name always brings _colID and _colContent, even if they are null, in which case the
	// text "null" is appended. The other columns are added one by one only when they are set.
	if (tableName!=null) {
	    buf.append("&_tableName=").append(tableName);
	    buf.append("&_colID=").append(colID);
	    buf.append("&_colContent=").append(colContent);
	}
	if (colFileName!=null)
	    buf.append("&_colFileName=").append(colFileName);
	if (colMimeType!=null)
	    buf.append("&_colMimeType=").append(colMimeType);
	if (colLastUpdated!=null)
	    buf.append("&_colLastUpdated=").append(colLastUpdated);
	if (colSize!=null)
	    buf.append("&_colSize=").append(colSize);
	// _ID is written for every option, so a null ID ends up in the link as the text "null".
	buf.append("&_ID=").append(ID);
	if (asAttachment!=null)
	    buf.append("&_AsAttachment=").append(asAttachment);
	// Extra text such as the thumbnail size parameters goes before the checksum, so changing the
	// size invalidates the link.
	if (additionalText!=null)
	    buf.append(additionalText);
	String out= Utils.HTTPaddCheckSum(instance.getSID(),buf,offset);
	HttpServletResponse response=current.getResponse();
	return response!=null ? response.encodeURL(out) : out;
    }

    static String _mediaURL(String connector,String option,Object ID) throws PalioException {
	return _mediaURL(connector,option,ID,null);
    }

    /**
     * Resolves ID before building a "Palio" media link. Numbers and numeric strings are used as
     * they are, and any other value is treated as a media code and looked up in the
     * element-by-code cache. ID is dereferenced, so it must not be null.
     */
    static String _mediaURL(String connector,String option,Object ID,Boolean asAttachment) throws PalioException {
	Current current=Instance.getCurrent();
	Instance instance=current.getInstance();
	if (!(ID instanceof Number)) {
	    try {
		Long.parseLong(ID.toString());
	    } catch (NumberFormatException e) {
		ID=instance.getElementByCodeCache().getMedia(ID.toString());
	    }
	}
	return _mediaURL(current,instance,
			 connector,option,
			 null,null,null,null,null,null,null,ID,asAttachment,
			 null);
    }

    /**
     * Same "imgbuff" link as the deprecated overload, but always uses the configured run host, so
     * the link is relative unless a run host or secure mode is set.
     */
    public static String bufURL(Object rowID) {
	Current current=Instance.getCurrent();
	Instance instance=current.getInstance();
	StringBuilder buf=new StringBuilder(640);
	if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType()))
	    return null;
	_hostURL(buf,current, instance.runSecure(), instance.runHost(), null);
	int offset=buf.length();
	buf.delete(offset-3,offset);
	buf.append("imgbuff?"); offset+=5;
	buf.append("_Instance=").append(instance.getName());
	buf.append("&_RowID=").append(rowID);
	PSession session=current.getSession();
	if (session!=null) {
	    buf.append("&_SessionID=").append(session.getID());
	    buf.append("&_SessionKey=").append(session.getKey());
	}
	return Utils.HTTPaddCheckSum(instance.getSID(),buf,offset);
    }
    
    /**
     * "Other" media link that reads a file from any table through the given connector, with the
     * caller naming each column.
     */
    public static String mediaURL(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
				  String tableName,String colID,String colFileName,
				  String colMimeType,String colLastUpdated,String colSize,
				  String colContent,
				  Object ID) {
	Current current=Instance.getCurrent();
	Instance instance=current.getInstance();
	return _mediaURL(current,instance,
			 connector,"Other",
			 tableName,colID,colFileName,colMimeType,colLastUpdated,colSize,colContent,
			 ID,null,null);
    }
    
    public static String mediaURL(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
				  String tableName,String colID,String colFileName,
				  String colMimeType,String colLastUpdated,String colSize,
				  String colContent,
				  Object ID,
				  Boolean asAttachment) {
	Current current=Instance.getCurrent();
	Instance instance=current.getInstance();
	return _mediaURL(current,instance,
			 connector,"Other",
			 tableName,colID,colFileName,colMimeType,colLastUpdated,colSize,colContent,
			 ID,asAttachment,
			 null);
    }

    /**
     * Thumbnail link. Width and height are required, and a missing one throws
     * IllegalArgumentException carrying the parameter name.
     */
    public static String mediaURL(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
				  String tableName,String colID,String colFileName,
				  String colMimeType,String colLastUpdated,String colSize,
				  String colContent,
				  Object ID,
				  Long width,Long height,Long quality,Long interpolationType) {
	Current current=Instance.getCurrent();
	Instance instance=current.getInstance();
	StringBuilder buf=new StringBuilder(256);
	if (width==null)
	    throw new IllegalArgumentException("width");
	buf.append("&_width=").append(width);
	if (height==null)
	    throw new IllegalArgumentException("height");
	buf.append("&_height=").append(height);

	// A missing quality defaults to 100 and a missing interpolationType to 2; both are narrowed to
	// int before they are written.
	buf.append("&_quality=").append(quality==null?100:quality.intValue());
	buf.append("&_interpolationType=").append(interpolationType==null?2:interpolationType.intValue());
	
	return _mediaURL(current,instance,
			 connector,"Thumbnail",
			 tableName,colID,colFileName,colMimeType,colLastUpdated,colSize,colContent,
			 ID,null,
			 buf);
    }

    /**
     * Fills in the standard upper-case column names, and leaves the MIME type column unset so that
     * _colMimeType is omitted.
     */
    public static String mediaURL(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
				  String tableName,Object ID) {
	return mediaURL(connector,tableName,
			"ID","FILE_NAME",
			null,"LAST_UPDATED","DOC_SIZE","CONTENT",
			ID);
    }

    public static String mediaURL(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
				  String tableName,Object ID,
				  Boolean asAttachment) {
	return mediaURL(connector,tableName,
			"ID","FILE_NAME",
			null,"LAST_UPDATED","DOC_SIZE","CONTENT",
			ID,asAttachment);
    }

    public static String mediaURL(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector,
				  String tableName,Object ID,
				  Long width,Long height,Long quality,Long interpolationType) {
	return mediaURL(connector,tableName,
			"ID","FILE_NAME",
			null,"LAST_UPDATED","DOC_SIZE","CONTENT",
			ID,width,height,quality,interpolationType);
    }

    /**
     * Thumbnail of an entry in the built-in "p_media" table with lower-case column names on the
     * default connector, passed as null.
     */
    public static String mediaURL(@PalioParam(meaning=PalioParamMeaning.MEDIA_ID) Object ID,
				  Long width,Long height,Long quality,Long interpolationType) {
	return mediaURL(null,"p_media",
			"id","file_name",
			null,"last_updated","doc_size","content",
			ID,width,height,quality,interpolationType);
    }

    /**
     * "Palio" media link by numeric ID or media code, with no _AsAttachment parameter.
     */
    public static String mediaURL(@PalioParam(meaning=PalioParamMeaning.MEDIA_ID) Object ID) throws PalioException {
	return _mediaURL(null,"Palio",ID,null);
    }
    
    public static String mediaURL(@PalioParam(meaning=PalioParamMeaning.MEDIA_ID) Object ID,
				  Boolean asAttachment) throws PalioException {
	return _mediaURL(null,"Palio",ID,asAttachment);
    }

    public static String jsURL(Object fileName) {
	return _jsURL(fileName);
    }

    public static String resourceURL(String fileName) {
	return _resourceURL(fileName,null);
    }

    public static String resourceURL(String fileName,@PalioParam(meaning=PalioParamMeaning.MIME_TYPE) String mimeType) {
	return _resourceURL(fileName,mimeType);
    }

    @PalioMethod(predictable=true)
    public static String evvoTixLogo() {
	return _resourceURL("smedia/logo127x22.gif","image/gif");
    }

    /**
     * Picks a logo image by variant: null or 1 gives the 127x22 image, 2 the 63x22 image and 3 the
     * 16x16 image. Any other number returns null.
     */
    @PalioMethod(predictable=true)
    public static String evvoTixLogo(Long version) {
	int v=version!=null?version.intValue():1;
	switch (v) {
	case 1:
	    return _resourceURL("smedia/logo127x22.gif","image/gif");
	case 2:
	    return _resourceURL("smedia/logo63x22.gif","image/gif");
	case 3:
	    return _resourceURL("smedia/logo16x16.gif","image/gif");
	default:
	    return null;
	}
    }

    /**
     * Looks up a page ID by code through the element-by-code cache; a failed lookup surfaces as
     * PalioException.
     */
    @Deprecated
    @PalioMethod(meaning = PalioParamMeaning.PAGE_ID)
    public static Long pageID(@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code) throws PalioException{
	return Instance.getCurrent().getInstance().getElementByCodeCache().getPage(code);
    }

    /**
     * With includeSessionInfo TRUE, the link carries the current session and the request's
     * "_LoginID" parameter; with FALSE it carries neither. A null includeSessionInfo is unboxed by
     * the comparison and throws NullPointerException.
     */
    public static String pageURL(String protocol,
				 @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID,
				 Object rowID,Boolean uniqueID,
				 String additionalParams,
				 Boolean includeSessionInfo) {
	return _pageURL(ID,rowID,null,uniqueID,
			includeSessionInfo==true?Instance.getCurrent().getSession():null,
			includeSessionInfo==true?Palio.getParam("_LoginID"):null,
			additionalParams,
			protocol);
    }

    public static String pageURL(String protocol,
				 @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID,
				 Object rowID,
				 String additionalParams,
				 Boolean includeSessionInfo) {
	return _pageURL(ID,rowID,null,null,
			includeSessionInfo==true?Instance.getCurrent().getSession():null,
			includeSessionInfo==true?Palio.getParam("_LoginID"):null,
			additionalParams,
			protocol);
    }

    /**
     * The overloads without includeSessionInfo always add the current session and the request's
     * "_LoginID" parameter.
     */
    public static String pageURL(String protocol,
				 @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID,
				 Object rowID,Boolean uniqueID,
				 String additionalParams) {
	return _pageURL(ID,rowID,null,uniqueID,
			Instance.getCurrent().getSession(),
			Palio.getParam("_LoginID"),additionalParams,
			protocol);
    }
	
    public static String pageURL(String protocol,
				 @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID,
				 Object rowID,
				 String additionalParams) {
	return _pageURL(ID,rowID,null,null,
			Instance.getCurrent().getSession(),
			Palio.getParam("_LoginID"),additionalParams,
			protocol);
    }

    /**
     * ID is not restricted to a number here either: a non-numeric string still throws
     * NumberFormatException inside _pageURL.
     */
    public static String pageURL(String protocol,
				 Object ID,
				 String additionalParams) {
	return _pageURL(ID,null,null,null,
			Instance.getCurrent().getSession(),
			Palio.getParam("_LoginID"),additionalParams,
			protocol);
    }

    public static String pageURL(String protocol,
				 @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID,
				 Object rowID) {
	return _pageURL(ID,rowID,null,null,
			Instance.getCurrent().getSession(),
			Palio.getParam("_LoginID"),null,
			protocol);
    }
	
    public static String pageURL(String protocol,
				 @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID) {
	return _pageURL(ID,null,null,null,
			Instance.getCurrent().getSession(),
			Palio.getParam("_LoginID"),null,
			protocol);
    }

    public static String pageURL(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID,
				 Object rowID,Boolean uniqueID,
				 String additionalParams,
				 Boolean includeSessionInfo) {
	return _pageURL(ID,rowID,null,uniqueID,
			includeSessionInfo==true?Instance.getCurrent().getSession():null,
			includeSessionInfo==true?Palio.getParam("_LoginID"):null,
			additionalParams,null);
    }

    public static String pageURL(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID,
				 Object rowID,String additionalParams,
				 Boolean includeSessionInfo) {
	return _pageURL(ID,rowID,null,null,
			includeSessionInfo==true?Instance.getCurrent().getSession():null,
			includeSessionInfo==true?Palio.getParam("_LoginID"):null,
			additionalParams,null);
    }

    public static String pageURL(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID,
				 Object rowID,Boolean uniqueID,
				 String additionalParams) {
	return _pageURL(ID,rowID,null,uniqueID,
			Instance.getCurrent().getSession(),
			Palio.getParam("_LoginID"),additionalParams,null);
    }
	
    public static String pageURL(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID,
				 Object rowID,String additionalParams) {
	return _pageURL(ID,rowID,null,null,
			Instance.getCurrent().getSession(),
			Palio.getParam("_LoginID"),additionalParams,null);
    }

    public static String pageURL(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID,
				 String additionalParams) {
	return _pageURL(ID,null,null,null,
			Instance.getCurrent().getSession(),
			Palio.getParam("_LoginID"),additionalParams,null);
    }

    public static String pageURL(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID,
				 Object rowID,Boolean uniqueID) {
	return _pageURL(ID,rowID,null,uniqueID,
			Instance.getCurrent().getSession(),
			Palio.getParam("_LoginID"),null,null);
    }
	
    public static String pageURL(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID,
				 Object rowID) {
	return _pageURL(ID,rowID,null,null,
			Instance.getCurrent().getSession(),
			Palio.getParam("_LoginID"),null,null);
    }

    /**
     * Link back to the page that is being served, with the current session and login ID.
     */
    public static String pageURL() {
	return _pageURL(Instance.getCurrent().getPageID(),null,null,
			null,
			Instance.getCurrent().getSession(),
			Palio.getParam("_LoginID"),null,null);
    }

    public static String pageURL(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object ID) {
	return _pageURL(ID,null,null,
			null,
			Instance.getCurrent().getSession(),
			Palio.getParam("_LoginID"),null,null);
    }

    /**
     * Writes a complete HTML page whose meta refresh with 0 delay sends the browser to URL. The
     * title and URL are printed as given.
     */
    private static void redirectObject(PrintWriter out, String URL,String title,@PalioParam(language=PalioParamLanguage.HTML) PalioCode code) 
	throws PalioException {

	out.print("<html><head>");
	if (title!=null) {
	    out.print("<title>"); out.print(title); out.print("</title>");
	}
	out.print("<meta http-equiv=\"refresh\" content=\"0; url="); out.print(URL);out.print("\"/></head>");
	if (code!=null) {
	    out.print("<body>");
	    // Runs the optional Palio code between the body tags, so its output appears on the page
	    // while the refresh is pending.
	    PalioCompiler.execute(code.code);
	    out.print("</body>");
	}
	out.print("</html>");
    }

    /**
     * Sends the browser to URL. If the instance has isRedirectHTML set, it writes the meta-refresh
     * page to the response writer; otherwise it uses HttpServletResponse.sendRedirect.
     */
    public static void redirectHeader(String URL) throws IOException,PalioException {
	Current curr=Instance.getCurrent();
	if (curr.getInstance().isRedirectHTML()) {
	    PrintWriter out=curr.getResponse().getWriter();
	    redirectObject(out,URL,null,null);
	    // Closing the writer ends the response body, so nothing written later in this request
	    // reaches the client.
	    out.close();
	} else {
	    Instance.getCurrent().getResponse().sendRedirect(URL);
	}
    }

    /**
     * Writes the redirect page to the current writer without closing it, so further output can
     * still follow.
     */
    public static void redirectObject(String URL,String title,PalioCode code) throws PalioException {
	redirectObject(Instance.getCurrent().getWriter(),URL,title,code);
    }

    public static void redirectObject(String URL,String title) throws PalioException {
	redirectObject(URL,title,null);
    }
    
    public static void redirectObject(String URL) throws PalioException {
	redirectObject(URL,null,null);
    }

    // ------------------ deprecated methods
    
    /** @deprecated */
    @Deprecated
    public static void redirect(String URL,String title,PalioCode code) throws PalioException {
	redirectObject(URL,title,code);
    }

    /** @deprecated */
    @Deprecated
    public static void redirect(String URL,String title) throws PalioException {
	redirectObject(URL,title,null);
    }
    
    /** @deprecated */
    @Deprecated
    public static void redirect(String URL) throws PalioException {
	redirectObject(URL,null,null);
    }

    // ------------------

    public static void flush() throws IOException {
	// Flushes the character writer when one exists and only otherwise the raw output stream. If
	// neither exists, the call does nothing.
	Current current=Instance.getCurrent();
	PrintWriter writer=current.getWriter();
	if (writer!=null) {
	    writer.flush();
	} else {
	    OutputStream ostream=current.getOutputStream();
	    if (ostream!=null)
		ostream.flush();
	}
    }

    public static String getHeader(String name) {  
	return Instance.getCurrent().getRequest().getHeader(name);
    }

    public static Enumeration getHeaders(String name) {
	return Instance.getCurrent().getRequest().getHeaders(name);
    }

    public static void setHeader(String name,String value) {
	Instance.getCurrent().getResponse().setHeader(name,value);
    }

    /**
     * The header value is the Date's millisecond time, which the servlet container formats as an
     * HTTP date.
     */
    public static void setDateHeader(String name,Date value) {
	Instance.getCurrent().getResponse().setDateHeader(name,value.getTime());
    }

    /**
     * The Long is narrowed with intValue(), so values beyond the int range wrap; for example
     * 4294967297 is sent as 1.
     */
    public static void setLongHeader(String name,Long value) {
	Instance.getCurrent().getResponse().setIntHeader(name,value.intValue());
    }

    public static void addHeader(String name,String value) {
	Instance.getCurrent().getResponse().addHeader(name,value);
    }

    public static void addDateHeader(String name,Date value) {
	Instance.getCurrent().getResponse().addDateHeader(name,value.getTime());
    }

    public static void addLongHeader(String name,Long value) {
	Instance.getCurrent().getResponse().addIntHeader(name,value.intValue());
    }

    // login,logout

    public static String login(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID,
			       Object rowID,
			       String additionalParams) throws PalioException {
	// Login links set action "Login" and record the page being served as the login page ID, so the
	// link carries "_LoginID" pointing back here.
	return _login(pageID,rowID,"Login",Instance.getCurrent().getPageID(),additionalParams,null);
    }
	
    public static String login(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID,
			       String additionalParams) throws PalioException {
	return _login(pageID,null,"Login",Instance.getCurrent().getPageID(),additionalParams,null);
    }

    public static String login(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID,
			       Object rowID) throws PalioException {
	return _login(pageID,rowID,"Login",Instance.getCurrent().getPageID(),null,null);
    }

    public static String login(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID) throws PalioException {
	return _login(pageID,null,"Login",Instance.getCurrent().getPageID(),null,null);
    }

    public static String loginProtocol(String protocol,
				       @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID,
				       Object rowID,
				       String additionalParams) throws PalioException {
	return _login(pageID,rowID,"Login",Instance.getCurrent().getPageID(),additionalParams,protocol);
    }
	
    public static String loginProtocol(String protocol,
				       @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID,
				       String additionalParams) throws PalioException {
	return _login(pageID,null,"Login",Instance.getCurrent().getPageID(),additionalParams,protocol);
    }

    public static String loginProtocol(String protocol,
				       @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID,
				       Object rowID) throws PalioException {
	return _login(pageID,rowID,"Login",Instance.getCurrent().getPageID(),null,protocol);
    }

    public static String loginProtocol(String protocol,
				       @PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID) throws PalioException {
	return _login(pageID,null,"Login",Instance.getCurrent().getPageID(),null,protocol);
    }

    /**
     * Common path for the login and logout links. A Number or numeric string is used directly as
     * the page ID, and any other value is looked up as a page code. For example, "42" yields
     * _PageID=42, while "home" is first resolved through the element-by-code cache.
     */
    private static String _login(Object ID,Object rowID,String action,Object loginPageID,String additionalParams, String protocol) throws PalioException {
	if (ID instanceof Number) {
	    return _pageURL(ID,rowID,action,null,
			    Instance.getCurrent().getSession(),loginPageID,additionalParams, protocol);
	} else {
	    try {
		// This parse only tests the format; a NumberFormatException skips to the code lookup
		// below.
		Long.parseLong(ID.toString());
		return _pageURL(ID,rowID,action,null,
				Instance.getCurrent().getSession(),loginPageID,additionalParams, protocol);
	    } catch (NumberFormatException e) { }
	    return _pageURL(Instance.getCurrent().getInstance().getElementByCodeCache().getPage(ID.toString()),
			    rowID,action,null,
			    Instance.getCurrent().getSession(),loginPageID,additionalParams, protocol);
	}
    }
    
    public static String logout(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID,
				Object rowID,String additionalParams) throws PalioException {
	// Logout links pass no login page ID, so "_LoginID" is not added to them.
	return _login(pageID,rowID,"Logout",null,additionalParams,null);
    }
	
    public static String logout(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID,
				String additionalParams) throws PalioException {
	return _login(pageID,null,"Logout",null,additionalParams,null);
    }
	
    public static String logout(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID,
				Object rowID) throws PalioException {
	return _login(pageID,rowID,"Logout",null,null,null);
    }
	
    public static String logout(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID) throws PalioException {
	return _login(pageID,null,"Logout",null,null,null);
    }
	
    /**
     * Logout link to the page stored in the "_LoginPageID" global parameter (a number or numeric
     * text), or to the current page when it is not set.
     */
    public static String logout() {
	Object param=Instance.getCurrent().getGlobalParam("_LoginPageID");
	return _pageURL(param!=null?param:Instance.getCurrent().getPageID(),null,
			"Logout",null,Instance.getCurrent().getSession(),null,
			null,null);
    }

    public static String logoutProtocol(String protocol,
					@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID,
					Object rowID,String additionalParams) throws PalioException {
	return _login(pageID,rowID,"Logout",null,additionalParams,protocol);
    }
	
    public static String logoutProtocol(String protocol,
					@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID,
					String additionalParams) throws PalioException {
	return _login(pageID,null,"Logout",null,additionalParams,protocol);
    }
	
    public static String logoutProtocol(String protocol,
					@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID,
					Object rowID) throws PalioException {
	return _login(pageID,rowID,"Logout",null,null,protocol);
    }
	
    public static String logoutProtocol(String protocol,@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Object pageID) throws PalioException {
	return _login(pageID,null,"Logout",null,null,protocol);
    }
	
    /**
     * Same target choice as logout(): the "_LoginPageID" global parameter, else the current page.
     * The given protocol is written as the link's scheme.
     */
    public static String logoutProtocol(String protocol) {
	Object param=Instance.getCurrent().getGlobalParam("_LoginPageID");
	return _pageURL(param!=null?param:Instance.getCurrent().getPageID(),null,"Logout",null,
			Instance.getCurrent().getSession(),null,null,protocol);
    }

    /** 
     * Writes binary data directly to the response output stream.
     * It will be completely sent, no transforming includes.
     *
     * @param data Binary data
     */
    public static void writeBinary(byte[] data) throws IOException {
	// A null array writes nothing. Otherwise the bytes go to the current output stream without
	// passing through the writer.
	if (data==null) return;
	Instance.getCurrent().getOutputStream().write(data);
    }

    /** 
     * Copies binary data directly to the response output stream.
     * It will be completely sent, no transforming includes.
     *
     * @param data Binary data
     */
    public static void writeBinary(InputStream data) throws IOException {
	if (data==null) return;
	OutputStream out=Instance.getCurrent().getOutputStream();
	// Copies in chunks of 10240 bytes until read returns -1. Neither stream is closed, and the
	// output is not flushed here.
	byte[] buf=new byte[10240];
	int result;
	while (true) {
	    result=data.read(buf);
	    if (result==-1) return;
	    out.write(buf,0,result);
	}
    }

    /**
     * True when the current request has multipart content, as judged by Commons FileUpload's
     * ServletFileUpload.isMultipartContent.
     */
    public static Boolean isUploadRequest() {
	return ServletFileUpload.isMultipartContent(Instance.getCurrent().getRequest());
    }

    public static String urlContent(String url) throws PalioException {
        return urlContent(url, null, null, null, null);
    }

    public static String urlContent(String url, String charset) throws PalioException {
        return urlContent(url, null, null, charset, null);
    }

    public static String urlContent(String url, String user, String password) throws PalioException {
        return urlContent(url, user, password, null, null);
    }

    public static String urlContent(String url, String user, String password, String charset) throws PalioException {
        return urlContent(url, user, password, charset, null);
    }

    /**
     * Fetches url and returns its body as text. When headerProperties is given, its entries are
     * sent as request headers, and afterwards the map is refilled with the response headers, so it
     * must be a mutable map.
     */
    public static String urlContent(String url, String user, String password, String charset, Map headerProperties) throws PalioException {
        StringBuffer content = new StringBuffer();
        BufferedReader in = null;
        try {
            URL _url = new URL(url);
            URLConnection urlConnection = _url.openConnection();
            // Basic authentication is added only for a non-empty user. The "user:password" text is
            // converted with the platform default charset before Base64 encoding.
            if ( user != null && !"".equals(user) ) {
                String authorizationString = user + ":" + password;
                String encoding = java.util.Base64.getEncoder().encodeToString(authorizationString.getBytes());
                urlConnection.setRequestProperty("Authorization", "Basic "+encoding);
            }
            if ( headerProperties != null ) {
                for ( Iterator it = headerProperties.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry entry = (Map.Entry)it.next();
                    String key = (String)entry.getKey();
                    String value = (String)entry.getValue();
                    // Entries with a null or empty key are skipped rather than sent.
                    if ( key == null || "".equals(key) ) {
                        continue;
                    }
                    urlConnection.setRequestProperty(key, value);
                }
            }
            String line;
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset == null ? "ISO-8859-2" : charset));
            while ( (line = in.readLine()) != null ) {
                // readLine drops the original line endings, so every line, including the last,
                // ends with "\n"; CRLF content therefore comes back with LF endings only.
                content.append(line).append("\n");
            }
            // the map passed in is replaced with the response headers
            if ( headerProperties != null ) {
                // Request headers are cleared before the response headers are stored. Values are
                // List<String>, and for HTTP connections the status line appears under a null key.
                headerProperties.clear();
                for ( Iterator it = urlConnection.getHeaderFields().entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String,List<String>> entry = (Map.Entry<String,List<String>>)it.next();
                    headerProperties.put(entry.getKey(), entry.getValue());
                }
            }
            return content.toString();
        } catch ( IOException ex ) {
            // Connection, read and charset failures are all wrapped in PalioException.
            throw new PalioException(ex);
        } finally {
            // The reader is closed on every path, and errors while closing are ignored so they
            // cannot hide the result or the original exception.
            try {
                if ( in != null ) {
                    in.close();
                }
            } catch ( IOException ex ) {}
        }
    }
    
    /**
     * Reads the is_protected flag for a page through the module's data connector. Only the value
     * "Y" gives TRUE; any other value, including null, gives FALSE.
     */
    public Boolean isProtected(@PalioParam(meaning=PalioParamMeaning.PAGE_ID) Long pageId) throws PalioException {
   	Object [] row = instance.getDataConnector().readLine("select is_protected from p_pages where id = ?",new Object[]{pageId});
   	return "Y".equals(row[0])?Boolean.TRUE:Boolean.FALSE;		
    }

    /**
     * Adds a cookie with container defaults for path, age and domain; only the name and value are
     * set.
     */
    public static void addCookie(String name, String value) {
	Instance.getCurrent().getResponse().addCookie(new Cookie(name, value));
    }

    /**
     * Returns the request cookies as a name-to-value map, or null (not an empty map) when there is
     * no request or the request has no cookies.
     */
    public static HashMap<String,String> getCookies() {
	Current current=Instance.getCurrent();
	if (current.getRequest()==null) {return null;}
	Cookie[] cookiesArray = current.getRequest().getCookies();
	if (cookiesArray==null || cookiesArray.length==0) {return null;}

	HashMap<String,String> cookies = new HashMap<String,String>(cookiesArray.length);
	for (Cookie cookie:cookiesArray) {
	    // When two cookies share a name, the one later in the request array overwrites the earlier
	    // one.
	    cookies.put(cookie.getName(),cookie.getValue());
	}
	return cookies;
    }

    /**
     * Returns null both when the cookie is absent and when the request has no cookies.
     */
    public static String getCookie(String name) {
	HashMap<String,String> cookies = getCookies();
	if (cookies!=null) {
	    return cookies.get(name);
	}
	return null;
    }

    // methods with code as first param
    static  String _url(@PalioParam(meaning = PalioParamMeaning.PAGE_CODE)  String code,Object rowID,String action,Boolean uniqueID,
			    PSession session,Object loginPageID,
			    String additionalParams) throws PalioException{
 	// Resolves a page code to its ID through the element-by-code cache before building the link; a
 	// failed lookup surfaces as PalioException.
 	return _pageURL(Instance.getCurrent().getInstance().getElementByCodeCache().getPage(code),rowID,action,uniqueID,session,loginPageID,additionalParams,null);
     }
 
     /**
      * Code-based counterpart of pageURL. includeSessionInfo decides whether the session and
      * "_LoginID" are added, and the same unboxing rule applies.
      */
     public static String url(@PalioParam(meaning = PalioParamMeaning.PAGE_CODE)  String code,
			      Object rowID,
			      String additionalParams,
			      Boolean includeSessionInfo) throws PalioException{
 	return _url(code,rowID,null,null,
 			  includeSessionInfo==true?Instance.getCurrent().getSession():null,
 			  includeSessionInfo==true?Palio.getParam("_LoginID"):null,
 			  additionalParams);
     }
	 
     public static String url(@PalioParam(meaning = PalioParamMeaning.PAGE_CODE)  String code,Object rowID,String additionalParams) throws PalioException{
 	return _url(code,rowID,null,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),additionalParams);
     }

     public static String url(@PalioParam(meaning = PalioParamMeaning.PAGE_CODE)  String code,Object rowID,Boolean uniqueID,String additionalParams) throws PalioException{
 	return _url(code,rowID,null,uniqueID,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),additionalParams);
     }
	
     public static String url(@PalioParam(meaning = PalioParamMeaning.PAGE_CODE)  String code,String additionalParams) throws PalioException{
 	return _url(code,null,null,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),additionalParams);
     }
 

     public static String url(@PalioParam(meaning = PalioParamMeaning.PAGE_CODE)  String code,Object rowID) throws PalioException{
 	return _url(code,rowID,null,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),null);
     }
	
     public static String url(@PalioParam(meaning = PalioParamMeaning.PAGE_CODE)  String code) throws PalioException{
 	return _url(code,null,null,null,Instance.getCurrent().getSession(),Palio.getParam("_LoginID"),null);
     }

     /**
      * Turns parameter names into a query fragment holding their current request values. For
      * example, {"a","b"} with a=1 and b=2 gives "&a=1&b=2". A null array gives null, so nothing
      * is appended.
      */
     private static String toURLParams(Object[] params) {
	if (params!=null) {
	    StringBuilder buf=new StringBuilder(1024);
	    for(
		Object param:params) {
		// Each name is cast to String for the lookup. Values are appended as they are, and a null
		// value appears as the text "null".
		buf.append('&').append(param).append('=').append(Palio.getParam((String) param));
	    }
	    return buf.toString();
	}
	return null;
    }

    // custom params
     public static String url(@PalioParam(meaning = PalioParamMeaning.PAGE_CODE)  String code,Object[] params,Boolean uniqueID,Boolean includeSessionInfo) throws PalioException{
 	// Links to a page by code and copies the named request parameters into the link, inside the
 	// checksummed range.
 	return _pageURL(Instance.getCurrent().getInstance().getElementByCodeCache().getPage(code),
				     null,null,uniqueID,
				     includeSessionInfo==true?Instance.getCurrent().getSession():null,
				     includeSessionInfo==true?Palio.getParam("_LoginID"):null,
				     toURLParams(params),null);
     }

     public static String url(@PalioParam(meaning = PalioParamMeaning.PAGE_CODE)  String code,Object[] params,Boolean uniqueID) throws PalioException{
 	return _pageURL(Instance.getCurrent().getInstance().getElementByCodeCache().getPage(code),
				     null,null,uniqueID,
				     Instance.getCurrent().getSession(),
				     Palio.getParam("_LoginID"),toURLParams(params),null);
     }

     public static String url(@PalioParam(meaning = PalioParamMeaning.PAGE_CODE)  String code,Object[] params) throws PalioException{
 	return _pageURL(Instance.getCurrent().getInstance().getElementByCodeCache().getPage(code),
				     null,null,null,
				     Instance.getCurrent().getSession(),
				     Palio.getParam("_LoginID"),toURLParams(params),null);
     }

 
    /**
     * Checks the "_UniqueID" request parameter against the instance. A missing value, or one that
     * is not a number, gives FALSE.
     */
    public Boolean checkUniqueID() {
	String uniqueIDString=(String)Palio.getParam("_UniqueID");
	if (uniqueIDString!=null) {
	    try {	    
		Long uniqueID=Long.parseLong(uniqueIDString);
		// Any exception from the parse or from the instance check is caught, and the method then
		// returns FALSE.
		return instance.checkUniqueID(uniqueID);
	    } catch (Exception e) {}
	}
	return Boolean.FALSE;
    }

    public Boolean checkUniqueID(Long uniqueID) {
	// A null uniqueID returns false without asking the instance.
	return uniqueID!=null && instance.checkUniqueID(uniqueID);
    }
}
