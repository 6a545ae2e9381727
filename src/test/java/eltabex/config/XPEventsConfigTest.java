/*
 * Checks how XPEventsConfig reads thresholdList and picks a multiplier from the player count.
 */
package eltabex.config;

import static org.junit.Assert.assertEquals;

import eltabex.ServerTestBase;

import org.junit.Test;

public class XPEventsConfigTest extends ServerTestBase {

    @Test
    public void thresholdsSkipBadEntriesAndTheHighestMetWins() throws Exception {
        // Only "5=2.0" and " 2 = 1.5 " parse, with spaces trimmed; abc, 7=x, 1=2=3 and 9= are
        // skipped.
        start("[thresholds]", "thresholdList=abc,5=2.0,7=x,1=2=3, 2 = 1.5 ,9=");
        assertEquals(2, XPEventsConfig.playerThresholds.size());
        // One player meets no threshold, so the fallback 1.1 is returned.
        assertEquals(1.1, XPEventsConfig.getThresholdMultiplier(1, 1.1), 1e-9);
        assertEquals(1.5, XPEventsConfig.getThresholdMultiplier(2, 1.1), 1e-9);
        assertEquals(2.0, XPEventsConfig.getThresholdMultiplier(100, 1.1), 1e-9);
        setConfig("enablePlayerThresholds", "false");
        run("xpevent reload");
        // Once thresholds are disabled, even 100 players get the fallback.
        assertEquals(1.1, XPEventsConfig.getThresholdMultiplier(100, 1.1), 1e-9);
    }
}
