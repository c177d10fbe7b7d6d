/*
 * Checks that JavaDateType stores a date as whole seconds since 1970 in UTC, with 0 standing for
 * no date in both directions. It also checks that a GpsWeekRolloverCorrector, once set as the
 * strategy, moves an early decoded date on by 1024 weeks and reports how many dates it moved.
 */
package eu.alvavan.common.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class JavaDateTypeTest {

    @Test
    public void encodesSecondsSince1970AndBack() {
        JavaDateType type = new JavaDateType();
        Date date = type.ofDateTime(2024, 3, 15, 10, 30, 5);

        // 2024-03-15 is 19797 days after 1970-01-01, and 10:30:05 is 37805 seconds, so 19797 ×
        // 86400 + 37805 gives 1710498605; the fields are read as UTC.
        assertEquals(1710498605, type.encode(date));
        assertEquals(date, type.decode(type.encode(date)));
        assertEquals(0, type.encode(type.ofDateTime(1970, 1, 1, 0, 0, 0)));
        assertEquals(0, type.encode(null));
        // Because 0 means no date, the epoch itself encodes to 0 and decodes to null.
        assertNull(type.decode(0));
        assertEquals(754, type.toMinutes(type.ofMinutes(754)));
    }

    @Test
    public void gpsWeekRolloverMovesEarlyDatesOn1024Weeks() {
        JavaDateType type = new JavaDateType();
        int reported = type.encode(type.ofDateTime(2005, 10, 20, 8, 0, 0));
        int current = type.encode(type.ofDateTime(2024, 6, 1, 8, 0, 0));
        assertEquals("", type.getStrategy().getMessage());

        type.setStrategy(new GpsWeekRolloverCorrector(40762));

        // 1024 weeks are 7168 days, and 2005-10-20 plus 7168 days is 2025-06-05 at the same time
        // of day.
        assertEquals(type.ofDateTime(2025, 6, 5, 8, 0, 0), type.decode(reported));
        assertEquals(type.ofDateTime(2024, 6, 1, 8, 0, 0), type.decode(current));
        // Only the 2005 date was moved, so the message counts 1.
        assertTrue(type.getStrategy().getMessage().contains("1 dates of device code 40762"));
    }
}
