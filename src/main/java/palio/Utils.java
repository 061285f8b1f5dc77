package palio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;

/**
 * Small shared helpers: the URL checksum that the Page and Media modules add and the servlets
 * verify, the text response header, the default date formats and the 'Y'/'N' flag reader.
 */
public final class Utils {

    /** The name of the checksum parameter, always the last one of a signed URL. */
    public static final String CHECKSUM = "_CheckSum";

    /** The default date format of an instance (dd-MM-yyyy). */
    public static final DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

    /** The time stamp format used in the logs. */
    public static final DateFormat timeStampFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private Utils() {
    }

    /** True for "Y" (the flag columns of the P_* tables hold 'Y' or 'N'). */
    public static boolean getBoolean(String flag) {
        // Null, "N" and a lowercase "y" all give false.
        return "Y".equals(flag);
    }

    /** An HTML page in the configured charset that no one caches. */
    public static void HttpTextHeader(HttpServletResponse response) {
        response.setContentType("text/html; charset=" + PalioConfig.getCharset());
        response.setHeader("Cache-Control", "no-cache, no-store");
        response.setHeader("Pragma", "no-cache");
        // An expiry time of 0 is already past, so the page counts as expired at once.
        response.setDateHeader("Expires", 0);
    }

    /**
     * Signs the part of url from offset on (the query after '?') with the SID and the message
     * digest of the current instance (MD5 without one), and returns the url with the checksum
     * parameter appended.
     */
    public static String HTTPaddCheckSum(String SID, StringBuilder url, int offset) {
        Current current = Instance.getCurrent();
        // The sum covers url from offset on and is taken before the checksum parameter is
        // appended.
        String sum = checkSum(current != null ? current.getInstance().getMessageDigest() : null, SID, url.substring(offset));
        // The checksum is always appended last, which HTTPverifyCheckSum relies on; '?' starts the
        // query when there is none yet.
        return url.append(url.indexOf("?") < 0 ? '?' : '&').append(CHECKSUM).append('=').append(sum).toString();
    }

    /** Throws unless the query ends with the checksum that HTTPaddCheckSum gives for the rest of it. */
    public static void HTTPverifyCheckSum(Instance instance, String query) throws PalioException {
        if (query != null) {
            // The last occurrence is used, and it must start the query or follow '&', so a value
            // that merely contains the name does not count.
            int at = query.lastIndexOf(CHECKSUM + "=");
            if (at == 0 || (at > 0 && query.charAt(at - 1) == '&')) {
                // The signed part is everything before the '&', or empty when the checksum is the
                // whole query. Example: "a=1&_CheckSum=ff" gives "a=1" and the sum "ff".
                String signed = query.substring(0, Math.max(at - 1, 0));
                // The sum must be the whole rest of the query, so anything appended after it fails
                // the check.
                if (checkSum(instance.getMessageDigest(), instance.getSID(), signed).equals(query.substring(at + CHECKSUM.length() + 1)))
                    return;
            }
        }
        throw new PalioException(403, "Wrong checksum");
    }

    /**
     * Hex digest of SID and text. The text is taken with its %XX escapes decoded (as UTF-8), so a
     * URL signed as built and the same URL escaped by a browser give one sum.
     */
    private static String checkSum(MessageDigest digest, String SID, String text) {
        try {
            // Without a digest of the instance, a new MD5 digest is made for this call.
            if (digest == null)
                digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
        // The SID goes in first, then the unescaped text; digest() resets the digest for its next
        // use.
        digest.update(SID.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(unescape(text)))
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return hex.toString();
    }

    private static byte[] unescape(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int hi, lo;
            // Only '%' followed by two hex digits is decoded ("%2F" becomes the byte 47); a lone
            // or malformed '%' and '+' are kept as they are.
            if (bytes[i] == '%' && i + 2 < bytes.length && (hi = Character.digit(bytes[i + 1], 16)) >= 0 && (lo = Character.digit(bytes[i + 2], 16)) >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else
                out.write(bytes[i]);
        }
        return out.toByteArray();
    }
}
