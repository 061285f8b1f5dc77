package palio.modules;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.krysalis.barcode4j.BaselineAlignment;
import org.krysalis.barcode4j.ChecksumMode;
import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.impl.codabar.CodabarBean;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import org.krysalis.barcode4j.impl.postnet.POSTNETBean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.impl.upcean.EAN8Bean;
import org.krysalis.barcode4j.impl.upcean.UPCABean;
import org.krysalis.barcode4j.impl.upcean.UPCEBean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;
import palio.pelements.buffered.PBufferedImage;

/**
 *
 *  Bar module used to generate barcodes of various types.<p>
 *  
 *  Module implements most popular barcode symbologies at the moment: 
 *  Code 39, Code 128, Interleaved 2 of 5, Codabar, POSTNET, EAN-8 
 *  and EAN-13, UCP-A and UPC-E.<p>
 *  
 *  Functions of this module may use optional map of properties to customize the 
 *	barcodes. Properties are: <p>
 *  
 *	<table border><tr><th>Name<th>Description<th>Used 
 *		for</span><tr><td valign=top>AntiAlias<td valign=top> Anti-alias 
 *		mode<span style="width=20px;">(Boolean - optional, default: false)
 *		</span>
 *		<td valign=top>all barcodes
 *	<tr><td valign=top>Resolution<td valign=top> The resolution of the 
 *		generated barcode image in DPI<span style="width=20px;">
 *		(Number - optional, default: 150)</span>
 *		<td valign=top>all barcodes
 *	<tr><td valign=top>Orientation<td valign=top> The rotational
 *		orientation<span style="width=20px;">
 *		(Number - optional, default: 0)</span>
 *		<td valign=top>all barcodes
 *	<tr><td valign=top>ChecksumMode<td valign=top> The checksum mode<span 
 *		style="width=20px;">
 *		(String - optional, one of: "Auto", "Ignore", "Add", "Check")</span>
 *		<td valign=top>Code39, Interleaved2_Of_5, Codabar, POSTNET
 *	<tr><td valign=top>DisplayChecksum<td valign=top> Value indicating
 *		if the checksum should be displayed in the HRI or not<span style="width=20px;">
 *		(Boolean - optional)</span>
 *		<td valign=top>Code39, Interleaved2_Of_5, POSTNET
 *	<tr><td valign=top>DisplayStartStop<td valign=top> Value indicating 
 *		whether to show the start/stop characters in the human readable part of the barcode<span style="width=20px;">
 *		(Boolean - optional)</span>
 *		<td valign=top>Code39
 *	<tr><td valign=top>IntercharGapWidth<td valign=top> The ratio of the
 *		width of an intercharacter gap to the width of the narrow bar<span style="width=20px;">
 *		(Number - optional)</span>
 *		<td valign=top>Code39, POSTNET
 *	<tr><td valign=top>WideFactor<td valign=top> The ratio of the width 
 *		of a wide bar to the width of the narrow bar<span style="width=20px;">
 *		(Number - optional)</span>
 *		<td valign=top>Code39, Interleaved2_Of_5, Codabar
 *	<tr><td valign=top>BarHeight<td valign=top> The height of the actual bar code<span style="width=20px;">
 *		(Number - optional, default: (depends on the implementation))</span>
 *		<td valign=top>Code39, Code128, Interleaved2_Of_5, Codabar, 
 *			POSTNET, EAN-8, EAN-13, UCP-A, UPC-E
 *	<tr><td valign=top>BaselinePosition<td valign=top> The vertical 
 *		position on the base line for the bar code as first parameter
 *		(one of: "Top", "Bottom")
 *		<td valign=top>POSTNET
 *	<tr><td valign=top>ShortBarHeight<td valign=top>The height of small 
 *		bars in millimeters<span style="width=20px;">
 *		(Number - optional)</span>
 *		<td valign=top>POSTNET
 *	<tr><td valign=top>QuietZone<td valign=top> If larger than 0, 
 *		additionally to the white space added by the left/right margin, 
 *		a left and right quiet zone is added<span style="width=20px;">
 *		(Number - optional, default: (depends on the implementation))</span>
 *		<td valign=top>all barcodes
 *	<tr><td valign=top>FontSize<td valign=top> The font size of the 
 *		human readable text<span style="width=20px;">
 *		(Number - optional, default: (depends on the implementation))</span>
 *		<td valign=top>all barcodes
 *	<tr><td valign=top>Height<td valign=top>The height of the resulting 
 *		bar code<span style="width=20px;">
 *		(Number - optional, default: (depends on the implementation))</span>
 *		<td valign=top>all barcodes
 *	<tr><td valign=top>ModuleWidth<td valign=top> The width of a narrow 
 *		bar in millimeters<span style="width=20px;">
 *		(Number - optional, default: (depends on the implementation))</span>
 *		<td valign=top>all barcodes
 *	<tr><td valign=top>FontName<td valign=top> The font name of the 
 *		human readable text<span style="width=20px;">
 *		(String - optional, default: (depends on the implementation))</span>
 *		<td valign=top>all barcodes
 *	<tr><td valign=top>MsgPosition<td valign=top> The position of the human 
 *		readable text<span style="width=20px;">
 *		(String - optional, one of: "Top", "Bottom", "None")</span>
 *		<td valign=top>all barcodes
 *	</table><p>
 *	
 */
public class Bar extends Module
{
	private static final String VERSION = "1.1.0";

	/**
	 * Also used by pix2mm, so pixel sizes convert back correctly only when images were rendered at
	 * this default.
	 */
	private static final int DEFAULT_RESOLUTION_DPI = 150;
	private static final int DEFAULT_ORIENTATION = 0;

	private static final boolean DEFAULT_ANTI_ALIAS = false;

	static {
		// Registers the module under the name "bar" when the class is loaded.
		ModuleManager.registerModule("bar",Bar.class,2);
	}

	public Bar(Instance instance, Properties parameters){
		super(instance,parameters);
	}

	/**
	 * Returns version number of the module.
	 *
	 * @return  String, signature of the server version
	 */
	public String getVersion() {
		return VERSION;
	}

	/**
	 * Generates Code 39 that encodes alphanumerical characters (09, AZ, and a few punctuation marks). An optional checksum character can be generated. From all currently defined barcode symbologies Code 39 is one of the easiest to deploy in applications because of its superior level of data security and minimal hardware requirements to read this symbology. Code 39 is used for inventory control, marking and labeling applications. See documentation for detailed function options.
	 * 
	 * @param	code, mandatory bar contents, allowed content: alphanumeric characters and few special characters
	 * @param	params, options, nullable
	 * 
	 * @return	byte[], a barcode in PNG format	 
	 */
	public byte[] code39Bar(String code, Map params) throws IOException {
		// Option keys are matched case-sensitively. A key that is present must hold a non-null
		// value of the documented type, or a ClassCastException or NullPointerException is thrown.
		Code39Bean bean = new Code39Bean();

		if (params != null) {
			// Generic options go first; the symbology-specific ones below then apply on top of
			// them.
			setGenericParams(bean,params);

			if(params.containsKey("DisplayChecksum"))
				bean.setDisplayChecksum((Boolean)params.get("DisplayChecksum"));

			if(params.containsKey("WideFactor"))
				bean.setWideFactor(((Number)params.get("WideFactor")).doubleValue());

			if(params.containsKey("DisplayStartStop"))
				bean.setDisplayStartStop((Boolean)params.get("DisplayStartStop"));

			if(params.containsKey("IntercharGapWidth"))
				bean.setIntercharGapWidth(((Number)params.get("IntercharGapWidth")).doubleValue());

			if(params.containsKey("ChecksumMode")){
				String mode = (String)params.get("ChecksumMode");
				// Mode names are case-sensitive; any other value throws IllegalArgumentException
				// naming the option.
				if("Auto".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_AUTO);
				else if("Ignore".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_IGNORE);
				else if("Add".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_ADD);
				else if("Check".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_CHECK);
				else throw new IllegalArgumentException("ChecksumMode");
			}
		}

		// Params are passed again so AntiAlias, Resolution and Orientation are read during
		// rendering.
		return barContent(bean,code,params);
	}

	/**
	 * Generates Code 128 that is a high-density symbology which encodes numbers, upper and lower case characters. Reading Code 128 requires more advanced scanner technology. This symbology is used to print shipping and dispatch notes. See documentation for detailed function options.
	 * 
	 * @param	code, mandatory bar contents, allowed content: alphanumeric characters and few special characters
	 * @param	params, options, nullable
	 * 
	 * @return	byte[], a barcode in PNG format	 
	 */
	public byte[] code128Bar(String code, Map params) throws IOException {
		// Only generic options apply; symbology-specific keys such as ChecksumMode are ignored
		// here.
		Code128Bean bean = new Code128Bean();

		if(params != null)
			setGenericParams(bean,params);

		return barContent(bean,code,params);
	}

	/**
	 * Generates Interleaved 2 of 5 symbology that encodes only numbers but is twice as compact as Code 39 symbologies. This symbology is used in printing in applications requiring high density encoding (shipping and warehouse logistics). See documentation for detailed function options.
	 * 
	 * @param	code, mandatory bar contents, allowed content: numbers
	 * @param	params, options, nullable
	 * 
	 * @return	byte[], a barcode in PNG format	 
	 */
	public byte[] inter25Bar(String code, Map params) throws IOException {
		Interleaved2Of5Bean bean = new Interleaved2Of5Bean();

		if(params != null){
			setGenericParams(bean,params);

			if(params.containsKey("DisplayChecksum"))
				bean.setDisplayChecksum((Boolean)params.get("DisplayChecksum"));

			if(params.containsKey("WideFactor"))
				bean.setWideFactor(((Number)params.get("WideFactor")).doubleValue());

			if(params.containsKey("ChecksumMode")){
				String mode = (String)params.get("ChecksumMode");
				if("Auto".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_AUTO);
				else if("Ignore".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_IGNORE);
				else if("Add".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_ADD);
				else if("Check".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_CHECK);
				else throw new IllegalArgumentException("ChecksumMode");
			}
		}

		return barContent(bean,code,params);
	}

	/**
	 * Generates Codabar barcodes that can encode strings containing numerals and spaces and are formed from stop/start characters.  See documentation for detailed function options.
	 * 
	 * @param	code, mandatory bar contents, allowed content: numbers and spaces
	 * @param	params, options, nullable
	 * 
	 * @return	byte[], a barcode in PNG format	 
	 */
	public byte[] codaBar(String code, Map params) throws IOException {
		// DisplayChecksum and IntercharGapWidth are not read for Codabar, even if present.
		CodabarBean bean = new CodabarBean();

		if(params != null){
			setGenericParams(bean,params);

			if(params.containsKey("WideFactor"))
				bean.setWideFactor(((Number)params.get("WideFactor")).doubleValue());

			if(params.containsKey("ChecksumMode")){
				String mode = (String)params.get("ChecksumMode");
				if("Auto".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_AUTO);
				else if("Ignore".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_IGNORE);
				else if("Add".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_ADD);
				else if("Check".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_CHECK);
				else throw new IllegalArgumentException("ChecksumMode");
			}
		}

		return barContent(bean,code,params);
	}
	
	/**
	 * Generates POSTNET barcodes used by U.S. Postal Service. See documentation for detailed function options.
	 * 
	 * @param	code, mandatory bar contents, allowed content: 5-digit zip code, with an optional 4-digit
	 * @param	params, options, nullable
	 * 
	 * @return	byte[], a barcode in PNG format	 
	 */
	public byte[] postnetBar(String code, Map params) throws IOException {
		POSTNETBean bean = new POSTNETBean();

		if (params != null) {
			setGenericParams(bean,params);

			if(params.containsKey("DisplayChecksum"))
				bean.setDisplayChecksum((Boolean)params.get("DisplayChecksum"));

			if(params.containsKey("ShortBarHeight"))
				bean.setShortBarHeight(((Number)params.get("ShortBarHeight")).doubleValue());

			if(params.containsKey("IntercharGapWidth"))
				bean.setIntercharGapWidth(((Number)params.get("IntercharGapWidth")).doubleValue());

			// Only "Top" and "Bottom" are accepted; anything else throws IllegalArgumentException.
			if(params.containsKey("BaselinePosition")){
				String pos = (String)params.get("BaselinePosition");
				if ("Top".equals(pos)) bean.setBaselinePosition(BaselineAlignment.ALIGN_TOP);
				else if ("Bottom".equals(pos)) bean.setBaselinePosition(BaselineAlignment.ALIGN_BOTTOM);
				else throw new IllegalArgumentException("BaselinePosition");
			}

			if(params.containsKey("ChecksumMode")){
				String mode = (String)params.get("ChecksumMode");
				if("Auto".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_AUTO);
				else if("Ignore".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_IGNORE);
				else if("Add".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_ADD);
				else if("Check".equals(mode)) bean.setChecksumMode(ChecksumMode.CP_CHECK);
				else throw new IllegalArgumentException("ChecksumMode");
			}
		}

		return barContent(bean,code,params);
	}

	/**
	 * Generates EAN-8 barcodes. See documentation for detailed function options.
	 * 
	 * @param	code, mandatory bar contents, allowed content: numbers
	 * @param	params, options, nullable
	 * 
	 * @return	byte[], a barcode in PNG format	 
	 */
	public byte[] ean8Bar(String code, Map params) throws IOException {
		// Only generic options apply to EAN-8; symbology-specific keys are ignored.
		EAN8Bean bean = new EAN8Bean();

		if(params != null)
			setGenericParams(bean,params);

		return barContent(bean,code,params);
	}

	/**
	 * Generates EAN-13 barcodes. See documentation for detailed function options.
	 * 
	 * @param	code, mandatory bar contents, allowed content: numbers
	 * @param	params, options, nullable
	 * 
	 * @return	byte[], a barcode in PNG format	 
	 */
	public byte[] ean13Bar(String code, Map params) throws IOException {
		EAN13Bean bean = new EAN13Bean();

		if(params != null)
			setGenericParams(bean,params);

		return barContent(bean,code,params);
	}
	
	/**
	 * Generates UCP-A barcodes. See documentation for detailed function options.
	 * 
	 * @param	code, mandatory bar contents, allowed content: numbers
	 * @param	params, options, nullable
	 * 
	 * @return	byte[], a barcode in PNG format	 
	 */
	public byte[] upcaBar(String code, Map params) throws IOException {
		UPCABean bean = new UPCABean();

		if(params != null)
			setGenericParams(bean,params);

		return barContent(bean,code,params);
	}

	/**
	 * Generates UCP-E barcodes. See documentation for detailed function options.
	 * 
	 * @param	code, mandatory bar contents, allowed content: numbers
	 * @param	params, options, nullable
	 * 
	 * @return	byte[], a barcode in PNG format	 
	 */
	public byte[] upceBar(String code, Map params) throws IOException {
		UPCEBean bean = new UPCEBean();

		if(params != null)
			setGenericParams(bean,params);

		return barContent(bean,code,params);
	}

	/*
     * Same as the corresponding Bar method but returns URL to generated PNG file.
     */
	public String code39BarURL(String code, Map params) throws IOException {
		// A null code yields null here, because the byte-array method returns null and barURL
		// passes it on.
		return barURL(code39Bar(code,params));
	}

	/*
     * Same as the corresponding Bar method but returns URL to generated PNG file.
     */
	public String code128BarURL(String code, Map params) throws IOException {
		return barURL(code128Bar(code,params));
	}

	/*
     * Same as the corresponding Bar method but returns URL to generated PNG file.
     */
	public String inter25BarURL(String code, Map params) throws IOException {
		return barURL(inter25Bar(code,params));
	}

	/*
     * Same as the corresponding Bar method but returns URL to generated PNG file.
     */
	public String codaBarURL(String code, Map params) throws IOException {
		return barURL(codaBar(code,params));
	}
	
	/*
     * Same as the corresponding Bar method but returns URL to generated PNG file.
     */
	public String postnetBarURL(String code, Map params) throws IOException {
		return barURL(postnetBar(code,params));
	}

	/*
     * Same as the corresponding Bar method but returns URL to generated PNG file.
     */
	public String ean8BarURL(String code, Map params) throws IOException {
		return barURL(ean8Bar(code,params));
	}

	/*
     * Same as the corresponding Bar method but returns URL to generated PNG file.
     */
	public String ean13BarURL(String code, Map params) throws IOException {
		return barURL(ean13Bar(code,params));
	}

	/*
     * Same as the corresponding Bar method but returns URL to generated PNG file.
     */	
	public String upcaBarURL(String code, Map params) throws IOException {
		return barURL(upcaBar(code,params));
	}

	/*
     * Same as the corresponding Bar method but returns URL to generated PNG file.
     */
	public String upceBarURL(String code, Map params) throws IOException {
		return barURL(upceBar(code,params));
	}

    /*
     * Converts value of measurement from pixels to millimetres according to resolution in DPI. 
     * Field 'resolution' is optional and should indicate resolution of displaying medium to convert correctly. 
     * If omitted resolution is assumed to ne 150 DPI. Resolution should be the same as defined in Bar module functions.
     */
	public BigDecimal pix2mm(Long pixels, Long resolution) {
		// Null pixels give null. Example: 300 pixels at the default 150 DPI give 300 * 25.4 / 150
		// = 50.8 mm.
		if(pixels == null) return null;
		double res = (resolution != null) ? resolution.doubleValue() : DEFAULT_RESOLUTION_DPI;
		// BigDecimal built from a double holds that double's exact binary value, so the result may
		// show many decimal digits.
		return new BigDecimal(pixels.doubleValue() * 25.4 / res);
	}


	/**
	 * Each option is set only when its key is present; absent keys keep the bean's own defaults.
	 */
	private void setGenericParams(AbstractBarcodeBean b, Map p){
		if(p.containsKey("BarHeight"))
			b.setBarHeight(((Number)p.get("BarHeight")).doubleValue());
		if(p.containsKey("QuietZone"))
			b.setQuietZone(((Number)p.get("QuietZone")).doubleValue());
		if(p.containsKey("FontSize"))
			b.setFontSize(((Number)p.get("FontSize")).doubleValue());
		if(p.containsKey("Height"))
			b.setHeight(((Number)p.get("Height")).doubleValue());
		if(p.containsKey("ModuleWidth"))
			b.setModuleWidth(((Number)p.get("ModuleWidth")).doubleValue());
		if(p.containsKey("FontName"))
			b.setFontName((String)p.get("FontName"));

		// Only "None", "Top" and "Bottom" are accepted, case-sensitively.
		if(p.containsKey("MsgPosition")){
			String pos = (String)p.get("MsgPosition");
			if ("None".equals(pos)) b.setMsgPosition(HumanReadablePlacement.HRP_NONE);
			else if("Top".equals(pos)) b.setMsgPosition(HumanReadablePlacement.HRP_TOP);
			else if("Bottom".equals(pos)) b.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
			else throw new IllegalArgumentException("MsgPosition");
		}
	}

	private byte[] barContent(AbstractBarcodeBean bean,
			String code, Map p) throws IOException {

		// A null code produces no image at all, not an empty byte array.
		if(code == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int resolution = DEFAULT_RESOLUTION_DPI;
		int orientation = DEFAULT_ORIENTATION;

		boolean antiAlias = DEFAULT_ANTI_ALIAS;

		if(p != null){
			if(p.containsKey("AntiAlias"))
				antiAlias = (Boolean)p.get("AntiAlias");
			if(p.containsKey("Resolution"))
				resolution = ((Number)p.get("Resolution")).intValue();
			if(p.containsKey("Orientation"))
				orientation = ((Number)p.get("Orientation")).intValue();
		}

		try {
			String codec = "image/png";
			// The image is rendered as a 1-bit black-and-white PNG.
			BitmapCanvasProvider canvas = new BitmapCanvasProvider(out,codec,resolution,
				 BufferedImage.TYPE_BYTE_BINARY,antiAlias,orientation);

			bean.generateBarcode(canvas, code);
			// The PNG is written to the stream by finish, so the bytes are complete only after
			// this call.
			canvas.finish();
		}
		finally { out.close(); }

		// Closing a ByteArrayOutputStream has no effect, so its bytes stay readable here.
		return out.toByteArray();
	}

    private String barURL(byte[] barContent) throws IOException {
    	if(barContent == null) return null;
		// The PNG is decoded back into an image so it can be stored in the instance's page buffer;
		// the URL points to that buffer entry.
		PBufferedImage img = new PBufferedImage(1,
			null,ImageIO.read(new ByteArrayInputStream(barContent)));
		String id = instance.getPBuffer().put(img);
		return Page.bufURL(id);
	}	
}
