package palio.config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import palio.PalioException;

/**
 * The server configuration: one XML file (see WEB-INF/palio.xml for the format). The root
 * element {@code <palio>} holds the server settings as attributes (name, charset, baseDir,
 * contextName) and the elements admin, restrict, instance. Attribute values may use ${name}: a
 * system property, or palio.baseDir for the base directory. This class keeps the server-wide
 * values and reads attributes and name/value lists for PalioServer.
 */
public final class PalioConfig {

    /**
     * ${name} with no '}' inside: "${a}b${c}" holds two variables.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private static String charset = "UTF-8";

    /**
     * The temp directory until load reads a configured base dir.
     */
    private static String baseDir = System.getProperty("java.io.tmpdir");

    private PalioConfig() {
    }

    /** Reads the file and returns its root element; the charset and base dir take its values. */
    public static synchronized Element load(File file) throws PalioException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            // baseDir itself is expanded with the previous base dir; later reads use the new one.
            // A relative path is resolved against the working directory.
            baseDir = new File(get(root, "baseDir", System.getProperty("java.io.tmpdir"))).getAbsolutePath();
            charset = get(root, "charset", "UTF-8");
            return root;
        } catch (Exception ex) {
            // Parse errors and unknown variables alike are wrapped here.
            throw new PalioException("Cannot read the configuration " + file, ex);
        }
    }

    /** The charset of requests, responses and texts (UTF-8 unless configured). */
    public static String getCharset() {
        return charset;
    }

    /** The directory of the server's files. */
    public static String getBaseDir() {
        return baseDir;
    }

    /** The attribute with its ${...} variables replaced, or the default when it is absent or empty. */
    public static String get(Element element, String attribute, String defaultValue) {
        String value = element.getAttribute(attribute);
        // getAttribute returns "" for a missing attribute, so missing and empty both give the
        // default.
        if (value.isEmpty())
            return defaultValue;
        Matcher m = VARIABLE.matcher(value);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            // palio.baseDir takes the configured base dir, not a system property of that name.
            String replacement = name.equals("palio.baseDir") ? baseDir : System.getProperty(name);
            // An unknown variable throws rather than being kept literally.
            if (replacement == null)
                throw new IllegalArgumentException("Unknown variable ${" + name + "} in " + element.getTagName() + "/@" + attribute);
            // Quoted so a '$' or '\' in the value, as in Windows paths, is taken literally.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        return m.appendTail(out).toString();
    }

    public static boolean getBoolean(Element element, String attribute, boolean defaultValue) {
        String value = get(element, attribute, null);
        return value == null ? defaultValue : ConfigurationUtils.parseBoolean(value);
    }

    public static int getInt(Element element, String attribute, int defaultValue) {
        String value = get(element, attribute, null);
        // Trimmed; anything but an int throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static Long getLong(Element element, String attribute, Long defaultValue) {
        String value = get(element, attribute, null);
        return value == null ? defaultValue : Long.valueOf(value.trim());
    }

    /** The {@code <tag key=".." value=".."/>} children as an ordered map (no value: ""). */
    public static Map<String, String> getMap(Element element, String tag, String key, String value) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Element e : ConfigurationUtils.getElements(element, tag))
            map.put(get(e, key, null), get(e, value, ""));
        return map;
    }

    /** The {@code <property name=".." value=".."/>} children. */
    public static Properties getProperties(Element element) {
        Properties properties = new Properties();
        // Properties rejects null keys, so a property with no name throws NullPointerException;
        // the order of the map is lost.
        properties.putAll(getMap(element, "property", "name", "value"));
        return properties;
    }
}
