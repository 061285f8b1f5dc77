package palio.modules;

import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.pelements.PMedia;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

// <editor-fold defaultstate="collapsed" desc="comment">
/**
 * This class gives ability to create URL to media file
 * basing on media element code. Also gives ability to get mime type name based
 * on mime type ID.
 *
 * <p>Media <code>code</code> and <code>url</code> are always related with element
 * <code>code</code> not with file <code>name</code></p>
 */
// </editor-fold>
public final class Media extends Module implements Constants
{

	private static final String VERSION="1.1.2";
	static {
		ModuleManager.registerModule(
			"media",
			Media.class,
			2
		);
	}

	public String getVersion()
	{
		return VERSION;
	}

	public Media(Instance instance,Properties parameters)
	{
		super(instance,parameters);
	}

	private static String escapeAttribute(String value)
	{
		// Null passes through unchanged, so callers that concatenate the result get the text
		// "null".
		if (value==null) {
			return null;
		}
		// Double and single quotes and angle brackets become entities, so the value cannot end a
		// quoted attribute or open a tag. Other characters, ampersand included, are copied as is.
		StringBuilder out=new StringBuilder(value.length()+16);
		for (int i=0;i<value.length();i++) {
			char c=value.charAt(i);
			switch (c) {
				case '"':
					out.append("&quot;");
					break;
				case '\'':
					out.append("&#39;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				default:
					out.append(c);
			}
		}
		return out.toString();
	}

	// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * returns url to media file.
	 *
	 * @param code       media code
	 * @param simpleForm <code>true</code> for the path form of the url
	 * @return           url to media
	 * @throws PalioException in case of problems creating the url
	 */
	// </editor-fold>
	public static String url(
		@PalioParam(meaning=PalioParamMeaning.MEDIA_CODE)
		String code,
		Boolean simpleForm) throws PalioException
	{
		// A null simpleForm throws NullPointerException on unboxing, not a fallback to the query
		// form.
		return simpleForm.booleanValue()?simpleUrl(code):url(code);
	}

	public static String url(
		@PalioParam(meaning=PalioParamMeaning.MEDIA_CODE)
		String code) throws PalioException
	{
		Current current=Instance.getCurrent();
		Instance instance=current.getInstance();

		StringBuilder buf=new StringBuilder(640);
		// Only html and scheduler clients get a link. Every other client type gets null, so
		// callers must allow for a null URL.
		if (!"html".equals(current.getClientType())&&
			!"scheduler".equals(current.getClientType()))
		{
			return null;
		}

		Page._hostURL(
			buf,
			current,
			instance.mediaSecure(),
			instance.mediaHost(),
			null
		);

		// Holds the length of the host URL before its last three characters are cut.
		int offset=buf.length();
		buf.delete(offset-3,offset);

		buf.append("media?");
		// The buffer is now offset-3 long, and appending "media?" adds 6, so offset+3 points just
		// past the "?". For example, 40 becomes 37, then 43. The checksum therefore covers only
		// the query parameters.
		offset+=3;
		buf.append("_Instance=")
			.append(instance.getName());
		buf.append("&_Option=Palio");
		buf.append("&_ID=")
			.append(instance.getElementByCodeCache().getMedia(code));

		// The checksum is computed before encodeURL, so any session data the container appends is
		// outside the checked range.
		String out=Utils.HTTPaddCheckSum(instance.getSID(),buf,offset);
		HttpServletResponse response=current.getResponse();
		// Outside a servlet response, such as a scheduler run, the URL is returned without session
		// encoding.
		return response!=null
			?response.encodeURL(out)
			:out
		;
	}

	public static String simpleUrl(
		@PalioParam(meaning=PalioParamMeaning.MEDIA_CODE)
		String code) throws PalioException
	{
		final String MAIN_DISPATCHER_SERVLET="html.run";
		final String MEDIA_SERVLET="media";
		Current current=Instance.getCurrent();
		Instance instance=current.getInstance();

		StringBuilder buff=new StringBuilder(640);
		// Same client rule as url(code): other client types get null.
		if (!"html".equals(current.getClientType())&&
			!"scheduler".equals(current.getClientType()))
		{
			return null;
		}

		Page._hostURL(
			buff,
			current,
			instance.mediaSecure(),
			instance.mediaHost(),
			null
		);

		// replace the dispatcher servlet name with the media servlet path
		int offset=buff.length();
		// The host URL is expected to end with the dispatcher name. Cutting its 8 characters and
		// appending "media" puts the media servlet in its place.
		buff.delete(
			offset-MAIN_DISPATCHER_SERVLET.length(),
			offset
		);
		buff.append(MEDIA_SERVLET)
			.append("/");
		buff
			.append(instance.getName())
			.append("/");

		// The code's dots become path separators, and the last dot stays as the extension dot. For
		// example, "a.b.logo.png" becomes "a/b/logo.png". A code without a dot makes the index
		// length-2 negative and throws.
		String[] splittedCode=code.split("\\.");
		for (int i=0;i<splittedCode.length-2;i++) {
			buff.append(splittedCode[i]).append("/");
		}
		buff.append(
			splittedCode[splittedCode.length-2])
			.append(".")
			.append(splittedCode[splittedCode.length-1]);

		// The media element is looked up by the same code only to read its no-checksum flag.
		PMedia media=instance.getMedia(
			instance.getElementByCodeCache().getMedia(code)
		);
		// The checksum starts where "media" ends. With a host URL 50 long, the cut leaves 42 and
		// "media" ends at 47, so everything from "/instance/..." on is checked.
		if (!media.getNoChecksum()) {
			return Utils.HTTPaddCheckSum(
				instance.getSID(),
				buff,
				offset-MAIN_DISPATCHER_SERVLET.length()+MEDIA_SERVLET.length()
			);
		} else {
			return buff.toString();
		}
	}

// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * method returns the mime type id by mime type name.
	 * If mime type with this name doesn't exist then it is
	 * created if <code>insertIfNotExists</code> is <code>true</code>.
	 * Otherwise <code>null</code> is returned.
	 *
	 * @param mimeTypeName      the name of the mime type
	 * @param insertIfNotExists the flag determining if the new mime type should be inserted
	 *
	 * @return the id of found or just inserted mime type
	 *
	 * @throws PalioException in case of problems getting id of mimetype
	 */
// </editor-fold>
	public Long getMimeTypeId(
		@PalioParam(meaning=PalioParamMeaning.MIME_TYPE)
		String mimeTypeName,
		Boolean insertIfNotExists) throws PalioException
	{
		// The lookup and the insert are separate statements and do not lock the row.
		SQLConnectable conn=instance.getPalioConnector();
		Object[] rslt=conn.readLine(
			"select ID from P_MIME_TYPES where VALUE=?",
			new Object[] { mimeTypeName }
		);
		if (rslt==null) {
			// A null insertIfNotExists throws NullPointerException on unboxing when the type is
			// missing.
			if (insertIfNotExists) {
				// A new type gets its ID from the P_MIME_TYPES_S sequence and stores the given
				// name in both NAME and VALUE.
				Long mimeTypeId=conn.getSequence("P_MIME_TYPES_S");

				conn.write(
					"insert into P_MIME_TYPES (ID, NAME, VALUE)values(?, ?, ?)",
					new Object[]{mimeTypeId,mimeTypeName,mimeTypeName}
				);
				return mimeTypeId;
			} else {
				return null;
			}
		} else {
			// The ID column must map to Long, or this cast fails.
			return (Long)rslt[0];
		}
	}

	// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * method returns the mime type name by id. If mimetype is not found
	 * then <code>null</code> is returned.
	 *
	 * @param mimeTypeId  id of mimetype
	 *
	 * @return mimetype name or <code>null</code> if hasn't been found
	 *
	 * @throws PalioException in case of problems recognizing mimetype
	 */
	// </editor-fold>
	@PalioMethod(predictable=true)
	public String getMimeTypeValue(Long mimeTypeId) throws PalioException
	{
		Object[] rslt=instance.getPalioConnector().readLine(
			"select VALUE from P_MIME_TYPES where ID=?",
			new Object[] { mimeTypeId }
		);
		// A missing row gives null, not an exception.
		return (String)(rslt!=null?rslt[0]:null);
	}
// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * Method returns flash object embedded with FlashFLV
	 * video player, rendering video of default size: 320x240.
	 *
	 * @param mediaUrl      url to video streaming media
	 *
	 * @return flash object in HTML code for rendering video
	 */
// </editor-fold>
	public String videoFlash(String mediaUrl) throws PalioException
	{
		// This fixed-size form uses the player at a fixed address and a 320x240 frame. All
		// controls are on, autoload and autoplay are off, and the title is a fixed text.
		String text=
			"<object type=\"application/x-shockwave-flash\" " +
				"data=\"http://flv-player.net/medias/player_flv_multi.swf\" " +
				"width=\"320\" " +
				"height=\"240\">";
			text+="<param name=\"movie\" value=\"http://flv-player.net/medias/player_flv_multi.swf\" />";
			text+="<param name=\"allowFullScreen\" value=\"true\" />";
			text+="<param name=\"wmode\" value=\"opaque\" />";
			// mediaUrl is treated as a path on the current host: the query protocol and host are
			// put in front of it.
			text+="<param name=\"FlashVars\" " +
				"value=\"flv="+
					Instance.getCurrent().getQueryProtocol()+
					"://"+
					Instance.getCurrent().getQueryHost()+
					escapeAttribute(mediaUrl.replace("?","%3F").replace("&","%26").replace("=","%3D"))+"%20&amp;" +
					"width="+320+"&amp;" +
					"height="+240+"&amp;" +
					"showstop="+1+"&amp;" +
					"showvolume="+1+"&amp;" +
					"showtime="+1+"&amp;" +
					"autoload="+0+"&amp;" +
					"autoplay="+0+"&amp;" +
					"title="+"Tytu\u0142 filmu"+"&amp;" +
					"buffer="+"5"+"&amp;" +
					"debug="+"console"+"&amp;" +
					"showfullscreen="+1+"&amp;" +
					"type=http" +
				"\" " +
			"/>";
		text+="</object>";
		return text;
	}

// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * Method returns flash object embedded with FlashFLV
	 * video player.
	 *
	 * @param mediaUrl  url to video streaming media
	 * @param width     width of video on the screen
	 * @param height    height of video on the screen
	 * @param title     title of video
	 *
	 * @return flash object in HTML code for rendering video
	 */
// </editor-fold>
	public String videoFlash(
		String mediaUrl,
		Long width,
		Long height,
		String title) throws PalioException
	{
		// Defaults are a 5-second buffer, stop, volume, time and fullscreen controls on, autoload
		// and autoplay off, and no extra parameters.
		return videoFlash(mediaUrl,width,height,title,new Long(5),true,true,true,true,false,false,null);
	}

// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * Method returns flash object embedded with FlashFLV
	 * video player.
	 *
	 * @param mediaUrl  url to video streaming media
	 * @param width     width of video on the screen
	 * @param height    height of video on the screen
	 * @param title     title of video
	 * @param buffer    buffer in seconds, default: 5
	 *
	 * @return flash object in HTML code for rendering video
	 */
// </editor-fold>
	public String videoFlash(
		String mediaUrl,
		Long width,
		Long height,
		String title,
		Long buffer) throws PalioException
	{
		// Same defaults as the four-argument form, with the buffer given.
		return videoFlash(mediaUrl,width,height,title,buffer,true,true,true,true,false,false,null);
	}

// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * Method returns flash object embedded with FlashFLV
	 * video player.
	 *
	 * @param mediaUrl  url to video streaming media
	 * @param width     width of video on the screen
	 * @param height    height of video on the screen
	 * @param title     title of video
	 * @param buffer    buffer in seconds, default: 5
	 * @param showstop  disable/enable stop button, true - on
	 * @param showvolume    disable/enable volume bar, true - on
	 * @param showtime  disable/enable time display, true - on
	 * @param showfullscreen    disable/enable full screen button
	 *
	 * @return flash object in HTML code for rendering video
	 */
// </editor-fold>
	public String videoFlash(
		String mediaUrl,
		Long width,
		Long height,
		String title,
		Long buffer,
		Boolean showstop,
		Boolean showvolume,
		Boolean showtime,
		Boolean showfullscreen) throws PalioException
	{
		// Autoload and autoplay are off, and no extra parameters are added.
		return videoFlash(mediaUrl,width,height,title,buffer,showstop,showvolume,showtime,showfullscreen,false,false,null);
	}

// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * Method returns flash object embedded with FlashFLV
	 * video player.
	 *
	 * @param mediaUrl  url to video streaming media
	 * @param width     width of video on the screen
	 * @param height    height of video on the screen
	 * @param title     title of video
	 * @param buffer    buffer in seconds
	 * @param showstop  disable/enable stop button, true - on
	 * @param showvolume    disable/enable volume bar, true - on
	 * @param showtime  disable/enable time display, true - on
	 * @param showfullscreen    disable/enable full screen button
	 * @param autoload  load video before playing
	 * @param autoplay  play video automatically
	 * @param additionalParams  further FlashVars parameters, appended as given
	 *
	 * @return flash object in HTML code for rendering video
	 */
// </editor-fold>
	public String videoFlash(
		String mediaUrl,
		Long width,
		Long height,
		String title,
		Long buffer,
		Boolean showstop,
		Boolean showvolume,
		Boolean showtime,
		Boolean showfullscreen,
		Boolean autoload,
		Boolean autoplay,
		String additionalParams) throws PalioException
	{
		// A null width or height is written as the text "null". Null Boolean flags throw
		// NullPointerException when unboxed.
		String text=
			"<object type=\"application/x-shockwave-flash\" " +
				"data=\"http://flv-player.net/medias/player_flv_multi.swf\" " +
				"width=\""+width+"\" " +
				"height=\""+height+"\">";
			text+="<param name=\"movie\" value=\"http://flv-player.net/medias/player_flv_multi.swf\" />";
			text+="<param name=\"allowFullScreen\" value=\"true\" />";
			text+="<param name=\"wmode\" value=\"opaque\" />";
			text+="<param name=\"FlashVars\" " +
				"value=\"flv="+
					Instance.getCurrent().getQueryProtocol()+
					"://"+
					Instance.getCurrent().getQueryHost()+
					escapeAttribute(mediaUrl.replace("?","%3F").replace("&","%26").replace("=","%3D"))+"%20&amp;" +
					"width="+width+"&amp;" +
					"height="+height+"&amp;" +
					"title="+escapeAttribute(title)+"&amp;" +
					"buffer="+buffer+"&amp;" +
					"showstop="+(showstop?1:0)+"&amp;" +
					"showvolume="+(showvolume?1:0)+"&amp;" +
					"showtime="+(showtime?1:0)+"&amp;" +
					"showfullscreen="+(showfullscreen?1:0)+"&amp;" +
					"autoload="+(autoload?1:0)+"&amp;" +
					"autoplay="+(autoplay?1:0)+
					(additionalParams!=null?escapeAttribute(additionalParams):"")+"&amp;" +
					"type=http" +
				"\" " +
			"/>";
		text+="</object>";
		return text;
	}

// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * Method returns flash object embedded with FlashFLV
	 * video player, rendering video of default size: 320x240.
	 *
	 * @param mediaUrl      url to video streaming media
	 * @param sourceUrl     url to location of the player
	 *
	 * @return flash object in HTML code for rendering video
	 */
// </editor-fold>
	public String videoFlash(
		String mediaUrl,
		String sourceUrl) throws PalioException
	{

		// With a player URL given, mediaUrl is used as passed, with no host prefix, so it must be
		// a URL the player can reach by itself.
		String text=
			"<object type=\"application/x-shockwave-flash\" " +
				"data=\""+escapeAttribute(sourceUrl)+"\" " +
				"width=\"320\" " +
				"height=\"240\">";
		// The same escaped player URL feeds both the object data and the movie parameter, and the
		// two must match.
		text+="<param name=\"movie\" value=\""+escapeAttribute(sourceUrl)+"\" />";
			text+="<param name=\"allowFullScreen\" value=\"true\" />";
			text+="<param name=\"wmode\" value=\"opaque\" />";
			text+="<param name=\"FlashVars\" " +
				"value=\"flv="+
					escapeAttribute(mediaUrl.replace("?","%3F").replace("&","%26").replace("=","%3D"))+"%20&amp;" +
					"width="+320+"&amp;" +
					"height="+240+"&amp;" +
					"showstop="+1+"&amp;" +
					"showvolume="+1+"&amp;" +
					"showtime="+1+"&amp;" +
					"autoload=0&amp;" +
					"autoplay=0&amp;" +
					"title="+"Tytu\u0142 filmu"+"&amp;" +
					"buffer="+"5"+"&amp;" +
					"debug="+"console"+"&amp;" +
					"showfullscreen="+1+"&amp;" +
					"type=http" +
			"\" />";
			text+="</object>";
		return text;
	}

// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * Method returns flash object embedded with FlashFLV
	 * video player.
	 *
	 * @param mediaUrl  url to video streaming media
	 * @param sourceURL url to location of the player
	 * @param width     width of video on the screen
	 * @param height    height of video on the screen
	 * @param title     title of video
	 *
	 * @return flash object in HTML code for rendering video
	 */
// </editor-fold>
	public String videoFlash(
		String mediaUrl,
		String sourceURL,
		Long width,
		Long height,
		String title) throws PalioException
	{
		// Defaults are a 5-second buffer, all controls on, autoload and autoplay off, and no extra
		// parameters.
		return videoFlash(mediaUrl,sourceURL,width,height,title,new Long(5),true,true,true,true,false,false,null);
	}

// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * Method returns flash object embedded with FlashFLV
	 * video player.
	 *
	 * @param mediaUrl  url to video streaming media
	 * @param sourceURL url to location of the player
	 * @param width     width of video on the screen
	 * @param height    height of video on the screen
	 * @param title     title of video
	 * @param buffer    buffer in seconds, default: 5
	 *
	 * @return flash object in HTML code for rendering video
	 */
// </editor-fold>
	public String videoFlash(
		String mediaUrl,
		String sourceURL,
		Long width,
		Long height,
		String title,
		Long buffer) throws PalioException
	{
		// Same defaults as the five-argument form, with the buffer given.
		return videoFlash(mediaUrl,sourceURL,width,height,title,buffer,true,true,true,true,false,false,null);
	}

// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * Method returns flash object embedded with FlashFLV
	 * video player.
	 *
	 * @param mediaUrl  url to video streaming media
	 * @param sourceURL url to location of the player
	 * @param width     width of video on the screen
	 * @param height    height of video on the screen
	 * @param title     title of video
	 * @param buffer    buffer in seconds, default: 5
	 * @param showstop  disable/enable stop button, true - on
	 * @param showvolume    disable/enable volume bar, true - on
	 * @param showtime  disable/enable time display, true - on
	 * @param showfullscreen    disable/enable full screen button
	 *
	 * @return flash object in HTML code for rendering video
	 */
// </editor-fold>
	public String videoFlash(
		String mediaUrl,
		String sourceURL,
		Long width,
		Long height,
		String title,
		Long buffer,
		Boolean showstop,
		Boolean showvolume,
		Boolean showtime,
		Boolean showfullscreen) throws PalioException
	{
		// Autoload and autoplay are off, and no extra parameters are added.
		return videoFlash(mediaUrl,sourceURL,width,height,title,buffer,showstop,showvolume,showtime,showfullscreen,false,false,null);
	}

	// <editor-fold defaultstate="collapsed" desc="comment">
	/**
	 * Method returns flash object embedded with FlashFLV
	 * video player.
	 *
	 * @param mediaUrl      url to video streaming media
	 * @param sourceUrl     url to location of the player
	 * @param width         width of video on the screen
	 * @param height        height of video on the screen
	 * @param title         title of video
	 * @param buffer        buffer in seconds
	 * @param showstop      disable/enable stop button, true - on
	 * @param showvolume    disable/enable volume bar, true - on
	 * @param showtime      disable/enable time display, true - on
	 * @param showfullscreen    disable/enable full screen button
	 * @param autoload      load video before playing
	 * @param autoplay      play video automatically
	 * @param additionalParams  further FlashVars parameters, appended as given
	 *
	 * @return flash object in HTML code for rendering video
	 */
// </editor-fold>
	public String videoFlash(
		String mediaUrl,
		String sourceUrl,
		Long width,
		Long height,
		String title,
		Long buffer,
		Boolean showstop,
		Boolean showvolume,
		Boolean showtime,
		Boolean showfullscreen,
		Boolean autoload,
		Boolean autoplay,
		String additionalParams) throws PalioException
	{
		// A null width or height is written as the text "null". Null Boolean flags throw
		// NullPointerException when unboxed.
		String text =
			"<object " +
				"type=\"application/x-shockwave-flash\" " +
				"data=\""+escapeAttribute(sourceUrl)+"\" "+
				"width=\""+width+"\" "+
				"height=\""+height+"\">";
		text+="<param name=\"movie\" value=\""+escapeAttribute(sourceUrl)+"\" />";
		text+="<param name=\"allowFullScreen\" value=\"true\" />";
		text+="<param name=\"wmode\" value=\"opaque\" />";
		text+="<param name=\"FlashVars\" " +
			"value=\"flv="+
				escapeAttribute(mediaUrl.replace("?","%3F").replace("&","%26").replace("=","%3D"))+"%20&amp;" +
				"width="+width+"&amp;" +
				"height="+height+"&amp;" +
				"title="+escapeAttribute(title)+"&amp;" +
				"buffer="+buffer+"&amp;" +
				"showstop="+(showstop?1:0)+"&amp;" +
				"showvolume="+(showvolume?1:0)+"&amp;" +
				"showtime="+(showtime?1:0)+"&amp;" +
				"showfullscreen="+(showfullscreen?1:0)+"&amp;" +
				"autoload="+(autoload?1:0)+"&amp;" +
				"autoplay="+(autoplay?1:0)+
				(additionalParams!=null?escapeAttribute(additionalParams):"")+"&amp;" +
				"type=http" +
			"\" " +
		"/>";
		text+="</object>";
		return text;
	}

}
