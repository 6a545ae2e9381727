/*
 * Unit tests of XPEventData's static parsing and formatting rules and of its auto-event length,
 * with no server running.
 */
package eltabex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import eltabex.config.XPEventsConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XPEventDataRulesTest {
    private static final long HOUR = 3600000L;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parseDuration() {
        // Units can be combined, so 1h30m is 90 minutes; units ignore case (2D), and a bare number
        // counts as hours.
        assertEquals(90 * 60000L, XPEventData.parseDuration("1h30m"));
        assertEquals(2 * 24 * HOUR + 90000L, XPEventData.parseDuration("2D90s"));
        assertEquals(3 * HOUR, XPEventData.parseDuration("3"));
        // A missing number, an unknown unit, a zero length or an empty string all give -1.
        assertEquals(-1, XPEventData.parseDuration("h"));
        assertEquals(-1, XPEventData.parseDuration("5x"));
        assertEquals(-1, XPEventData.parseDuration("0m"));
        assertEquals(-1, XPEventData.parseDuration(""));
    }

    @Test
    public void formatDuration() {
        assertEquals("0s", XPEventData.formatDuration(0));
        // Parts below a second are cut off, so 45999 ms is 45s.
        assertEquals("45s", XPEventData.formatDuration(45999));
        // 61000 ms gives "1m" with no seconds, and 48 hours gives "2d", so zero parts are left
        // out.
        assertEquals("1m", XPEventData.formatDuration(61000));
        assertEquals("1d 1h 1m", XPEventData.formatDuration(25 * HOUR + 61000));
        assertEquals("2d", XPEventData.formatDuration(48 * HOUR));
    }

    @Test
    public void colorPerWordCarriesTheLastCodeAcrossWords() {
        assertEquals("\u00a76[XP \u00a76Event] \u00a7eA \u00a7lbig \u00a7lone",
            XPEventData.colorPerWord("\u00a76[XP Event] \u00a7eA \u00a7lbig one"));
        assertEquals("no codes here", XPEventData.colorPerWord("no codes here"));
        // A run of spaces is kept as it is, and the code is still carried to the next word.
        assertEquals("\u00a7a  \u00a7aend", XPEventData.colorPerWord("\u00a7a  end"));
    }

    @Test
    public void parseDayName() {
        // Names are trimmed, case is ignored, and three-letter forms are accepted.
        assertEquals(Calendar.MONDAY, XPEventData.parseDayName("Mon"));
        assertEquals(Calendar.SUNDAY, XPEventData.parseDayName(" SUNDAY "));
        assertEquals(Calendar.SATURDAY, XPEventData.parseDayName("sat"));
        assertEquals(-1, XPEventData.parseDayName("funday"));
    }

    @Test
    public void autoEventDurationChainsConsecutiveDaysAndStopsAtAGap() {
        // Auto events run from 00:00 for 24 hours, so each enabled day covers its whole date.
        XPEventsConfig.autoEventStartTime = "00:00";
        XPEventsConfig.autoEventDurationHours = 24;
        XPEventData data = new XPEventData(new File(folder.getRoot(), "xpevents_data.json"));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // today % 7 + 1 wraps Saturday (7) to Sunday (1).
        int tomorrow = today % 7 + 1;
        int dayAfter = tomorrow % 7 + 1;
        try {
            data.setAutoDays(new HashSet<Integer>(Arrays.asList(today, dayAfter)));
            // Tomorrow is not enabled, so the event ends at midnight: more than zero and at most
            // 24 hours away.
            long untilMidnight = data.calculateAutoEventDuration();
            assertTrue(untilMidnight > 0 && untilMidnight <= 24 * HOUR);

            data.setAutoDays(new HashSet<Integer>(Arrays.asList(today, tomorrow, dayAfter)));
            // Three days in a row add two full days; the two-hour tolerance allows for a clock
            // change.
            assertEquals(untilMidnight + 48 * HOUR, data.calculateAutoEventDuration(), 2 * HOUR);

            XPEventsConfig.autoEventDurationHours = 12;
            // With a 12-hour window the event ends at noon, so after noon the expected length
            // floors at 0.
            assertEquals(Math.max(0, untilMidnight - 12 * HOUR), data.calculateAutoEventDuration(), 2 * HOUR);
        } finally {
            // Restores the static settings and shuts down the data object, so later tests start
            // clean.
            XPEventsConfig.autoEventDurationHours = 24;
            data.shutdown();
        }
    }
}
