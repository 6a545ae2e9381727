/*
 * Drives the chest GUI with "click <player> <slot>" lines and reads the printed window contents,
 * each item shown as "slot: name". Alex is made an operator so that a bare /xpevent opens the
 * manager window. Each click moves through the menus: mode, multiplier, duration or days. The
 * tests check the chat replies, the resulting multiplier and the saved data. The last test calls
 * calculateTimeUntilEndOf directly.
 */
package eltabex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import eltabex.ServerTestBase;
import eltabex.config.XPEventsConfig;

import narutodestination.Mathioks.Config.NarutoEXPConfig;

import org.junit.Test;

public class XPEventGuiTest extends ServerTestBase {

    /**
     * Shared opening step: the 54-slot main menu, with Start Event Now in slot 20 and Automatic
     * Events in slot 24.
     */
    private void openAsOp() throws Exception {
        start();
        run("join Alex", "op Alex");
        String opened = run("as Alex /xpevent");
        assertTrue(opened.contains("[packet to Alex] open window 1: XP Event Manager (54 slots)"));
        assertTrue(opened.contains("20: Start Event Now"));
        assertTrue(opened.contains("24: Automatic Events"));
    }

    @Test
    public void startNowWithAChosenMultiplierAndDuration() throws Exception {
        openAsOp();
        // Slot 20 opens the mode menu; slot 23 there is Normal Mode, and choosing it shows the
        // multiplier menu, where 23 is 2x.
        assertTrue(run("click Alex 20").contains("23: Normal Mode"));
        String normal = run("click Alex 23");
        assertTrue(normal.contains("[to Alex] [XP Event] Normal mode selected."));
        assertTrue(normal.contains("23: 2x XP"));
        // Slot 47 goes back to mode selection, so the next two clicks on 23 pick normal mode and
        // 2x again to reach the durations.
        assertTrue(run("click Alex 47").contains("4: Start Event - Select Mode"));
        run("click Alex 23");
        assertTrue(run("click Alex 23").contains("19: 1 Hour"));
        String started = run("click Alex 19");
        assertTrue(started.contains("[to Alex] [XP Event] Started 2.00x XP event for 1 Hour"));
        assertTrue(started.contains("[to Alex] [XP Event] A 2.00x XP Event has started! Duration: 1h"));
        // After starting, the main menu comes back with the stop button in slot 31.
        assertTrue(started.contains("31: Stop Event"));
        assertTrue(started.contains("| Event Active | Base: 2.00x"));
        assertEquals(2.0, NarutoEXPConfig.generalMultiplier, 1e-9);
        // Slot 51 refreshes the window and plays a click sound.
        String refreshed = run("click Alex 51");
        assertTrue(refreshed.contains("[sound] random.click"));
        assertTrue(refreshed.contains("13: Active XP Event"));
    }

    @Test
    public void startNowInThresholdModeUntilEndOfToday() throws Exception {
        openAsOp();
        // Three players are online, so the threshold event starts at the 1.5 step of the default
        // list.
        run("join Bob", "join Cleo", "click Alex 20");
        String threshold = run("click Alex 21");
        assertTrue(threshold.contains("[to Alex] [XP Event] Threshold mode selected."));
        assertTrue(threshold.contains("30: Until End of Today"));
        assertTrue(run("click Alex 30").contains("[to Alex] [XP Event] Started threshold XP event for Until End of Today (current: 1.50x)"));
        assertEquals(1.5, NarutoEXPConfig.generalMultiplier, 1e-9);
    }

    @Test
    public void automaticEventsModeMultiplierAndDays() throws Exception {
        openAsOp();
        run("click Alex 24");
        assertTrue(run("click Alex 23").contains("[to Alex] [XP Event] Normal mode selected."));
        String days = run("click Alex 23");
        assertTrue(days.contains("[to Alex] [XP Event] Auto multiplier set to 2.00x"));
        assertTrue(days.contains("19: Monday"));
        // Slots 19 to 25 toggle Monday to Sunday; with every day on, today is active and the auto
        // event starts.
        String toggled = run("click Alex 19", "click Alex 20", "click Alex 21", "click Alex 22", "click Alex 23", "click Alex 24", "click Alex 25");
        assertTrue(toggled.contains("[to Alex] [XP Event] Sunday enabled for auto events."));
        assertTrue(toggled.contains("Auto event started: 2.00x"));
        assertTrue(toggled.contains("[to Alex] [XP Event] A 2.00x XP Event has started!"));
        assertEquals(2.0, NarutoEXPConfig.generalMultiplier, 1e-9);
        // Clicking Monday again turns it off, so the saved days below lack 2, Calendar.MONDAY.
        assertTrue(run("click Alex 19").contains("[to Alex] [XP Event] Monday disabled for auto events."));
        stop();
        String saved = read(dataFile()).replaceAll("\\s", "");
        assertTrue(saved.contains("\"autoMultiplier\":2.0"));
        assertTrue(saved.contains("\"autoDays\":[1,3,4,5,6,7]"));
        assertTrue(saved.contains("\"autoEventThresholdMode\":false"));
    }

    @Test
    public void stopButtonEndsTheEvent() throws Exception {
        openAsOp();
        // With no event running, slot 31 only plays a bass note.
        assertTrue(run("click Alex 31").contains("[sound] note.bass"));
        // The event is started from the console, and the window is reopened so that it shows the
        // stop button.
        run("xpevent now 2 1h", "as Alex /xpevent");
        String stopped = run("click Alex 31");
        assertTrue(stopped.contains("[to Alex] [XP Event] Active event stopped."));
        assertTrue(stopped.contains("[to Alex] [XP Event] The XP Event has ended."));
        assertTrue(stopped.contains("13: No Active Event"));
        assertFalse(stopped.contains("31: Stop Event"));
        assertEquals(1.0, NarutoEXPConfig.generalMultiplier, 1e-9);
    }

    @Test
    public void openGuisRefreshEveryAutoRefreshSeconds() throws Exception {
        openAsOp();
        // 200 ticks are 10 seconds at 20 ticks per second, matching the autoRefreshSeconds=10
        // written by default, so tick 200 is the first refresh.
        assertFalse(ticks(199).contains("[chest of Alex]"));
        assertTrue(ticks(1).contains("[chest of Alex]"));
        // After the window is closed, no refresh is printed.
        run("close Alex");
        assertFalse(ticks(200).contains("[chest of Alex]"));
    }

    @Test
    public void timeUntilEndOfEndsWithTheDayWeekOrMonth() {
        XPEventsConfig.autoEventStartTime = "00:00";
        XPEventsConfig.autoEventDurationHours = 24;
        long now = System.currentTimeMillis();
        long today = XPEventInventory.calculateTimeUntilEndOf("today");
        // One second before the returned end still falls on today, in hour 23.
        Calendar lastSecondOfDay = at(now + today - 1000);
        assertEquals(at(now).get(Calendar.DAY_OF_YEAR), lastSecondOfDay.get(Calendar.DAY_OF_YEAR));
        assertEquals(23, lastSecondOfDay.get(Calendar.HOUR_OF_DAY));
        // The week is expected to end on Sunday, less than seven days from now.
        assertEquals(Calendar.SUNDAY, at(now + XPEventInventory.calculateTimeUntilEndOf("thisweek") - 1000).get(Calendar.DAY_OF_WEEK));
        assertTrue(XPEventInventory.calculateTimeUntilEndOf("thisweek") < 7 * 86400000L);
        Calendar endOfMonth = at(now + XPEventInventory.calculateTimeUntilEndOf("thismonth") - 1000);
        assertEquals(endOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH), endOfMonth.get(Calendar.DAY_OF_MONTH));
        assertEquals(at(now).get(Calendar.MONTH), endOfMonth.get(Calendar.MONTH));
        // Unknown period names give -1.
        assertEquals(-1, XPEventInventory.calculateTimeUntilEndOf("nextyear"));
    }

    private static Calendar at(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }
}
