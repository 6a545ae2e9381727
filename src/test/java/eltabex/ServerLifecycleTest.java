/*
 * Checks what the mod keeps across server restarts: the default XPEvents.cfg written on first
 * start, an event that is still running, and saved data files in older and crashed states. Each
 * test sets NarutoEXPConfig.generalMultiplier before a start, as the value the server would begin
 * with. After a start or restart it reads the multiplier back to see what the mod applied. The
 * expected values show a boost multiplied onto the saved original, applied once and never stacked.
 */
package eltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import narutodestination.Mathioks.Config.NarutoEXPConfig;

import org.junit.Test;

public class ServerLifecycleTest extends ServerTestBase {

    @Test
    public void startWritesDefaultsAndARunningEventSurvivesARestartBoostedOnce() throws Exception {
        // The defaultMultiplier assertion below expects the written default to follow this
        // starting value of 1.5.
        NarutoEXPConfig.generalMultiplier = 1.5;
        start();
        String config = read(configFile());
        assertTrue(config.contains("[automatic]\n# Enable the automatic event system."));
        assertTrue(config.contains("defaultMultiplier=1.5\n"));
        assertTrue(config.contains("thresholdList=0=1.25,3=1.5,10=1.75,15=2.0,20=2.5,30=3.0\n"));
        assertTrue(config.contains("autoRefreshSeconds=10"));

        // With no event running, a restart must leave the 1.5 untouched.
        restart();
        assertEquals(1.5, NarutoEXPConfig.generalMultiplier, 1e-9);

        // The boost multiplies the starting value: 1.5 × 2 = 3.0.
        run("xpevent now 2 1h");
        assertEquals(3.0, NarutoEXPConfig.generalMultiplier, 1e-9);
        // Still 3.0 after the restart, not 3.0 × 2 = 6.0, so the event is re-applied to the saved
        // original rather than to the boosted value.
        restart();
        assertEquals(3.0, NarutoEXPConfig.generalMultiplier, 1e-9);
        String status = run("xpevent status");
        assertTrue(status.contains("Active Event: 2.00x XP"));
        assertTrue(status.contains("General Multiplier: 3.0000 (boosted)"));
    }

    @Test
    public void loadingSavedDataMigratesRecoversAndResumes() throws Exception {
        // The event's startTime is now and its duration one hour, so the event is still running
        // when the file is loaded.
        long now = System.currentTimeMillis();
        // v1 file: the original multiplier under originalRankMultipliers, the boost left applied
        write(dataFile(), "{\"activeEvent\": {\"baseMultiplier\": 2.0, \"startTime\": " + now + ", \"duration\": 3600000},"
            + " \"originalRankMultipliers\": {\"generalMultiplier\": 1.5}, \"effectiveMultiplier\": 2.0}");
        // The starting value of 5.0 is ignored: the expected 3.0 is the saved original 1.5 times
        // the base 2.0.
        NarutoEXPConfig.generalMultiplier = 5.0;
        start();
        assertEquals(3.0, NarutoEXPConfig.generalMultiplier, 1e-9);
        stop();
        // Stopping writes the file back, now marked as version 2 with the original under its new
        // key.
        assertTrue(read(dataFile()).contains("\"dataVersion\": 2"));
        assertTrue(read(dataFile()).contains("\"originalGeneralMultiplier\": 1.5"));

        // Crash: an original multiplier saved with no event
        write(dataFile(), "{\"dataVersion\": 2, \"activeEvent\": null, \"originalGeneralMultiplier\": 1.25}");
        // The leftover 4.0 is expected to be replaced by the saved original 1.25, because no event
        // exists to justify a boost.
        NarutoEXPConfig.generalMultiplier = 4.0;
        start();
        assertEquals(1.25, NarutoEXPConfig.generalMultiplier, 1e-9);
        assertTrue(run("xpevent status").contains("No active XP event."));
        stop();

        // A manual event that ended during downtime hands back to the automatic event it suspended
        write(dataFile(), "{\"dataVersion\": 2,"
            + " \"activeEvent\": {\"baseMultiplier\": 3.0, \"startTime\": " + (now - 7200000) + ", \"duration\": 3600000},"
            + " \"suspendedAutoEvent\": {\"baseMultiplier\": 1.5, \"startTime\": " + now + ", \"duration\": 3600000, \"isAutomatic\": true},"
            + " \"originalGeneralMultiplier\": 1.0, \"effectiveMultiplier\": 3.0}");
        // The manual event started two hours ago and lasted one hour, so it is over at load time,
        // and the expected 1.5 is the suspended event's 1.5 × the original 1.0.
        NarutoEXPConfig.generalMultiplier = 3.0;
        start();
        assertEquals(1.5, NarutoEXPConfig.generalMultiplier, 1e-9);
        String status = run("xpevent status");
        assertTrue(status.contains("Active Event: 1.50x XP"));
        assertTrue(status.contains("Type: Automatic"));
    }
}
