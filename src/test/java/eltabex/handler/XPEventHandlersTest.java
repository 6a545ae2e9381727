/*
 * Tests the tick-driven handlers: clearing an event that has ended, resuming a suspended automatic
 * event, and raising a threshold event as players join. Also covered are starting a scheduled
 * automatic event, broadcasting a running event, and putting back a multiplier changed from
 * outside. The tick counts in the assertions show the checks run on different intervals: a
 * threshold update on tick 200, and the scheduled start, broadcast and multiplier correction on
 * tick 1200, one minute of ticks.
 */
package eltabex.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eltabex.ServerTestBase;

import narutodestination.Mathioks.Config.NarutoEXPConfig;

import org.junit.Test;

public class XPEventHandlersTest extends ServerTestBase {

    @Test
    public void anEndedEventIsClearedAndASuspendedAutomaticEventResumes() throws Exception {
        start("[thresholds]", "enablePlayerThresholds=false");
        run("join Alex", "xpevent now 2 1s");
        // The event lasts one wall-clock second, so the test sleeps past its end before ticking.
        Thread.sleep(1100);
        assertTrue(ticks(20).contains("[to Alex] [XP Event] The XP Event has ended."));
        assertEquals(1.0, NarutoEXPConfig.generalMultiplier, 1e-9);

        // A manual 3x event started while the all-days automatic 1.5x event is running suspends
        // it; when the manual event ends, the automatic one takes over.
        run("xpevent automatic 1.5 " + ALL_DAYS, "xpevent now 3 1s");
        assertEquals(3.0, NarutoEXPConfig.generalMultiplier, 1e-9);
        Thread.sleep(1100);
        String resumed = ticks(20);
        assertTrue(resumed.contains("[to Alex] [XP Event] A 1.50x XP Event has started!"));
        // The handover announces the automatic event's start, not an end.
        assertFalse(resumed.contains("has ended"));
        assertEquals(1.5, NarutoEXPConfig.generalMultiplier, 1e-9);
        assertTrue(run("xpevent status").contains("Type: Automatic"));
    }

    @Test
    public void aThresholdEventRisesAsPlayersJoin() throws Exception {
        start();
        run("xpevent now threshold 1h");
        assertEquals(1.25, NarutoEXPConfig.generalMultiplier, 1e-9);
        run("join Alex", "join Bob", "join Cleo");
        // Joins alone do not change the multiplier; 3 players lift it to the 1.5 step on tick 200.
        ticks(199);
        assertEquals(1.25, NarutoEXPConfig.generalMultiplier, 1e-9);
        ticks(1);
        assertEquals(1.5, NarutoEXPConfig.generalMultiplier, 1e-9);
        assertTrue(run("xpevent status").contains("Effective Multiplier: 1.50x (player threshold)"));
    }

    @Test
    public void aScheduledDayStartsOneAutomaticEventOnTheMinuteCheck() throws Exception {
        // Auto events start disabled, so the automatic command only saves the schedule, and the
        // reload turns them on.
        start("[automatic]", "enableAutoEvents=false", "[thresholds]", "enablePlayerThresholds=false");
        run("join Alex", "xpevent automatic 2 " + ALL_DAYS);
        setConfig("enableAutoEvents", "true");
        run("xpevent reload");
        // The schedule is checked on tick 1200, one minute of ticks.
        assertFalse(ticks(1199).contains("has started"));
        assertTrue(ticks(1).contains("[to Alex] [XP Event] A 2.00x XP Event has started!"));
        assertEquals(2.0, NarutoEXPConfig.generalMultiplier, 1e-9);
        run("xpevent stop");
        // After a stop, the next minute check must not start the same day's event again.
        assertFalse(ticks(1200).contains("has started"));
        assertEquals(1.0, NarutoEXPConfig.generalMultiplier, 1e-9);
    }

    @Test
    public void theRunningEventIsBroadcastPeriodically() throws Exception {
        start("[broadcast]", "broadcastIntervalMinutes=1");
        run("join Alex", "xpevent now 2 1h");
        assertFalse(ticks(1199).contains("is active!"));
        // The interval is one minute, so the broadcast comes on tick 1200, with 59m left of the
        // hour because partial minutes are cut off.
        assertTrue(ticks(1).contains("[to Alex] [XP Event] A 2.00x XP Event is active! Time remaining: 59m"));
    }

    @Test
    public void aMultiplierChangedBehindTheModsBackIsSetRight() throws Exception {
        start();
        run("xpevent now 2 1h");
        // The value is changed from outside the mod; it stays 7.0 until the check on tick 1200
        // puts back the event's 2.0.
        NarutoEXPConfig.generalMultiplier = 7.0;
        ticks(1199);
        assertEquals(7.0, NarutoEXPConfig.generalMultiplier, 1e-9);
        ticks(1);
        assertEquals(2.0, NarutoEXPConfig.generalMultiplier, 1e-9);
    }

    @Test
    public void aPlayerJoiningDuringAnEventIsToldOfIt() throws Exception {
        start();
        // Without an event, a join sends nothing to the player.
        assertFalse(run("join Alex").contains("[to Alex]"));
        run("xpevent now 2 1h");
        assertTrue(run("join Bob").contains("[to Bob] [XP Event] A 2.00x XP Event is currently active! Time remaining: 59m"));
        setConfig("enableJoinNotification", "false");
        run("xpevent reload");
        // With enableJoinNotification off after a reload, a joining player is told nothing.
        assertFalse(run("join Cleo").contains("[to Cleo]"));
    }
}
