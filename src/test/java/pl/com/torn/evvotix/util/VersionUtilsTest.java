/*
 * Checks both version encodings: two parts give major*1000+minor (6.8 is 6008, so 6.13 is 6013 and
 * stays below 7.0's 7000), three parts give major*10000+minor*100+patch (7.3.30 is 70330, above
 * 7000), and encoding turns them back. compareVersions compares dotted parts as numbers, so 10.2
 * is above 8.0 and 8.0 equals 8.0.0.
 */
package pl.com.torn.evvotix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionUtilsTest {

    @Test
    public void bothVersionStylesKeepTheirOrder() {
        assertEquals(6008, VersionUtils.decodePalioVersion("6.8"));
        assertEquals(7000, VersionUtils.decodePalioVersion("7.0"));
        assertEquals(70330, VersionUtils.decodePalioVersion("7.3.30"));
        // An empty string decodes to 0.
        assertEquals(0, VersionUtils.decodePalioVersion(""));
        assertTrue(VersionUtils.decodePalioVersion("6.13") < VersionUtils.decodePalioVersion("7.0"));
        assertTrue(VersionUtils.decodePalioVersion("7.0") < VersionUtils.decodePalioVersion("7.2.36"));
        assertEquals("7.4.0", VersionUtils.encodePalioVersion(70400));
        assertEquals("6.8", VersionUtils.encodePalioVersion(6008));
    }

    @Test
    public void dottedVersionsCompareAsNumbers() {
        assertTrue(VersionUtils.compareVersions("10.2", "8.0") > 0);
        assertTrue(VersionUtils.compareVersions("7.4", "8.0") < 0);
        assertEquals(0, VersionUtils.compareVersions("8.0", "8.0.0"));
        // A part with letters must still compare, here as greater than 8.0.
        assertTrue(VersionUtils.compareVersions("16beta1", "8.0") > 0);
    }
}
