/*
 * Sorts one-column rows with RowsComparator on column 0 and checks the order; going by the
 * expectations, the second argument chooses the direction, the third whether null goes last or
 * first in either direction, and the fourth whether case counts.
 */
package palio.modules.util;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RowsComparatorTest {

    private static Object[] sortedKeys(RowsComparator comparator) {
        // "A" sorts before "b" with or without case, so only the direction and the null place
        // change the result.
        List<Object[]> rows = Arrays.asList(new Object[] {"b"}, new Object[] {null}, new Object[] {"A"}, new Object[] {"c"});
        rows.sort(comparator);
        return rows.stream().map(row -> row[0]).toArray();
    }

    @Test
    public void nullsGoLastOrFirstInBothDirections() {
        assertArrayEquals(new Object[] {"A", "b", "c", null}, sortedKeys(new RowsComparator(0L, true, true, true)));
        assertArrayEquals(new Object[] {"c", "b", "A", null}, sortedKeys(new RowsComparator(0L, false, true, true)));
        assertArrayEquals(new Object[] {null, "A", "b", "c"}, sortedKeys(new RowsComparator(0L, true, false, true)));
        assertArrayEquals(new Object[] {null, "c", "b", "A"}, sortedKeys(new RowsComparator(0L, false, false, true)));
    }

    @Test
    public void caseInsensitiveSortIgnoresCase() {
        List<Object[]> rows = Arrays.asList(new Object[] {"b"}, new Object[] {"C"}, new Object[] {"a"});
        // With case counted, "C" would come before "a" and "b"; the expected order shows it
        // ignored.
        rows.sort(new RowsComparator(0L, true, true, false));
        assertArrayEquals(new Object[] {"a", "b", "C"}, rows.stream().map(row -> row[0]).toArray());
    }
}
