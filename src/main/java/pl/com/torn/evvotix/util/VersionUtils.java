package pl.com.torn.evvotix.util;

/**
 * Version strings and their int codes. A two-part version "M.m" (the 6.x line up to 7.0) is coded
 * M*1000+m, so "6.8" is 6008; a three-part version "M.m.p" is coded M*10000+m*100+p, so "7.4.0" is
 * 70400. Every three-part code is above every two-part one, which keeps the order of the releases.
 */
public class VersionUtils {

    public static int decodePalioVersion(String version) {
        // Null or blank gives 0.
        if (version == null || version.trim().length() == 0)
            return 0;
        String[] parts = version.trim().split("\\.");
        switch (parts.length) {
            case 1:
                // A single part is taken as is: "7" gives 7.
                return Integer.parseInt(parts[0]);
            case 2:
                return Integer.parseInt(parts[0]) * 1000 + Integer.parseInt(parts[1]);
            default:
                // Parts beyond the third are ignored; a non-numeric part throws
                // NumberFormatException.
                return Integer.parseInt(parts[0]) * 10000 + Integer.parseInt(parts[1]) * 100 + Integer.parseInt(parts[2]);
        }
    }

    public static String encodePalioVersion(int version) {
        // Codes from 10000 up are three-part: 70400 gives "7.4.0".
        if (version >= 10000)
            return version / 10000 + "." + version / 100 % 100 + "." + version % 100;
        // 6008 gives "6.8", and 6010 gives "6.10".
        return version / 1000 + "." + version % 1000;
    }

    /** The code of a module's version, coded as the palio versions are. */
    public static int decodeVersion(String version) {
        return decodePalioVersion(version);
    }

    /** The number that a part such as "16beta1" starts with. */
    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end)))
            end++;
        // A part with no leading digits, such as "beta", counts as 0.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    /** Compares two dotted versions part by part as numbers: "8.0" is below "8.0.1" and "10.2". */
    public static int compareVersions(String first, String second) {
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        // Missing parts count as 0, so "8", "8.0" and "8.0.0" compare equal.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0;
            int y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y)
                return x < y ? -1 : 1;
        }
        return 0;
    }
}
