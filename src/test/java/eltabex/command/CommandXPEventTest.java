/*
 * Exercises every /xpevent subcommand through console lines and through "as <player>" lines. Each
 * test checks the text sent to the console and to players, and the resulting
 * NarutoEXPConfig.generalMultiplier. Refusals are expected to leave the multiplier unchanged.
 * Lines addressed to a player appear as "[to Name]", which is why most tests first make a player
 * join.
 */
package eltabex.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eltabex.ServerTestBase;

import narutodestination.Mathioks.Config.NarutoEXPConfig;

import org.junit.Test;

public class CommandXPEventTest extends ServerTestBase {

    /**
     * Alex joins first so the start broadcast can be seen as "[to Alex]".
     */
    @Test
    public void nowStartsAnEventAndBroadcastsIt() throws Exception {
        start();
        run("join Alex");
        String out = run("xpevent now 2 1h");
        assertTrue(out.contains("[XP Event] Started 2.00x XP event for 1h"));
        assertTrue(out.contains("[to Alex] [XP Event] A 2.00x XP Event has started! Duration: 1h"));
        assertEquals(2.0, NarutoEXPConfig.generalMultiplier, 1e-9);
    }

    /**
     * With three players online, the default list 0=1.25,3=1.5,10=1.75,... gives 1.5, the highest
     * entry whose count of 3 is met.
     */
    @Test
    public void nowThresholdTakesTheHighestThresholdMet() throws Exception {
        start();
        run("join Alex", "join Bob", "join Cleo");
        assertTrue(run("xpevent now threshold 1h").contains("Started 1.50x XP event"));
        assertEquals(1.5, NarutoEXPConfig.generalMultiplier, 1e-9);
    }

    @Test
    public void automaticSavesTheScheduleAndStartsTodaysEvent() throws Exception {
        // Player thresholds are turned off, so the event started for today is expected at exactly
        // the given 2.00x.
        start("[thresholds]", "enablePlayerThresholds=false");
        String out = run("xpevent automatic 2 " + ALL_DAYS);
        assertTrue(out.contains("[XP Event] Automatic events configured:"));
        assertTrue(out.contains("Today is active! Auto event started: 2.00x"));
        assertEquals(2.0, NarutoEXPConfig.generalMultiplier, 1e-9);
        stop();
        // Whitespace is stripped so the assertions do not depend on how the JSON is laid out.
        String saved = read(dataFile()).replaceAll("\\s", "");
        assertTrue(saved.contains("\"autoMultiplier\":2.0"));
        // Days are stored as Calendar numbers, SUNDAY = 1 through SATURDAY = 7, in ascending
        // order.
        assertTrue(saved.contains("\"autoDays\":[1,2,3,4,5,6,7]"));
    }

    /**
     * A second stop with nothing running gives the "no active event" reply instead of failing.
     */
    @Test
    public void stopRestoresTheMultiplierAndAnnouncesTheEnd() throws Exception {
        start();
        run("join Alex", "xpevent now 2 1h");
        String out = run("xpevent stop");
        assertTrue(out.contains("[XP Event] Active event stopped."));
        assertTrue(out.contains("[to Alex] [XP Event] The XP Event has ended. Multiplier is back to normal."));
        assertEquals(1.0, NarutoEXPConfig.generalMultiplier, 1e-9);
        assertTrue(run("xpevent stop").contains("[XP Event] No active event to stop."));
    }

    /**
     * setmultiplier replaces the running event's effective value; status then labels it "(player
     * threshold)".
     */
    @Test
    public void setMultiplierChangesTheRunningEvent() throws Exception {
        start();
        run("xpevent now 2 1h");
        assertTrue(run("xpevent setmultiplier 3").contains("Effective multiplier set from 2.00x to 3.00x"));
        assertEquals(3.0, NarutoEXPConfig.generalMultiplier, 1e-9);
        assertTrue(run("xpevent status").contains("Effective Multiplier: 3.00x (player threshold)"));
    }

    /**
     * The default list has six steps, 1.25, 1.5, 1.75, 2.0, 2.5 and 3.0, so a 2.0 event sits on
     * step 4.
     */
    @Test
    public void thresholdMovesBetweenSteps() throws Exception {
        start();
        run("xpevent now 2 1h");
        assertTrue(run("xpevent threshold list").contains("> Step 4: 2.00x (15+ players) (current)"));
        assertTrue(run("xpevent threshold increase").contains("Threshold set to step 5 (2.50x, 20+ players) from 2.00x"));
        assertEquals(2.5, NarutoEXPConfig.generalMultiplier, 1e-9);
        assertTrue(run("xpevent threshold decrease 2").contains("Threshold set to step 3 (1.75x, 10+ players)"));
        assertTrue(run("xpevent threshold set 1").contains("Threshold set to step 1 (1.25x, 0+ players)"));
        assertEquals(1.25, NarutoEXPConfig.generalMultiplier, 1e-9);
        // Step 1 is the floor, so moving down is refused with a message instead of wrapping
        // around.
        assertTrue(run("xpevent threshold down").contains("Already at the lowest threshold step."));
        // A count of 9 from step 1 is clamped to the top step, 6.
        assertTrue(run("xpevent threshold up 9").contains("Threshold set to step 6 (3.00x, 30+ players)"));
        assertTrue(run("xpevent threshold increase").contains("Already at the highest threshold step."));
        // A negative count moves the other way: increase -9 from step 6 clamps to step 1, and
        // decrease -9 clamps back to step 6.
        assertTrue(run("xpevent threshold increase -9").contains("Threshold set to step 1 (1.25x, 0+ players)"));
        assertTrue(run("xpevent threshold decrease -9").contains("Threshold set to step 6 (3.00x, 30+ players)"));
    }

    /**
     * defaultMultiplier=3.0 is expected to appear as the auto multiplier in the admin status.
     */
    @Test
    public void statusShowsAdminLinesToAdminsOnly() throws Exception {
        start("[automatic]", "defaultMultiplier=3.0");
        run("join Bob", "xpevent now 2 1h");
        String admin = run("xpevent status");
        assertTrue(admin.contains("Active Event: 2.00x XP"));
        assertTrue(admin.contains("Type: Manual"));
        assertTrue(admin.contains("General Multiplier: 2.0000 (boosted)"));
        assertTrue(admin.contains("Auto multiplier: 3.00x"));
        // Bob is not an operator, so he gets the event lines but none of the admin lines.
        String player = run("as Bob /xpevent status");
        assertTrue(player.contains("[to Bob] Active Event: 2.00x XP"));
        assertFalse(player.contains("General Multiplier"));
        assertFalse(player.contains("Automatic Settings"));
        // The saved auto multiplier of 2.0 is expected to replace the configured 3.0 after the
        // restart.
        run("xpevent automatic 2 monday");
        restart();
        assertTrue(run("xpevent status").contains("Auto multiplier: 2.00x"));
    }

    @Test
    public void reloadReadsAHandEditOfTheConfig() throws Exception {
        start();
        run("join Alex");
        // The message is a format string: %.1f takes the multiplier and %s the duration text,
        // giving "Boost 2.0x for 1h".
        setConfig("eventStartMessage", "&aBoost %.1fx for %s");
        assertTrue(run("xpevent reload").contains("[XP Event] Configuration reloaded!"));
        assertTrue(run("xpevent now 2 1h").contains("[to Alex] Boost 2.0x for 1h"));
    }

    @Test
    public void helpAndBareCommand() throws Exception {
        start();
        run("join Bob");
        String help = run("xpevent help");
        assertTrue(help.contains("=== XP Event Commands ==="));
        assertTrue(help.contains("/xpevent reload - Reload configuration"));
        // From the console a bare /xpevent prints exactly the help text.
        assertEquals(help, run("xpevent"));
        String playerHelp = run("as Bob /xpevent help");
        assertTrue(playerHelp.contains("[to Bob] /xpevent status - View current event status"));
        assertFalse(playerHelp.contains("Admin Commands"));
        // From a player who is not an operator, a bare /xpevent shows the status instead.
        assertTrue(run("as Bob /xpevent").contains("[to Bob] === XP Event Status ==="));
    }

    @Test
    public void tabCompletesSubcommandsAndTheirArguments() throws Exception {
        start();
        // With an empty last argument, every subcommand is offered in this fixed order.
        assertEquals("[now, automatic, stop, status, setmultiplier, threshold, reload, help, gui]\n", run("tab console xpevent "));
        // Only subcommands starting with the typed prefix are kept: "s" gives stop, status and
        // setmultiplier.
        assertEquals("[stop, status, setmultiplier]\n", run("tab console xpevent s"));
        // "T" still matches threshold, so the prefix test ignores case.
        assertEquals("[threshold]\n", run("tab console xpevent now T"));
        assertEquals("[today, thisweek, thismonth]\n", run("tab console xpevent now 2 t"));
        // "auto" and "setmult" stand for automatic and setmultiplier here, and day completion also
        // offers the run from Saturday to Sunday.
        assertEquals("[saturday, saturday,sunday]\n", run("tab console xpevent auto 2 sa"));
        assertEquals("[1.15, 1.5, 1.75]\n", run("tab console xpevent setmult 1"));
        assertEquals("[set, increase, decrease, list]\n", run("tab console xpevent threshold "));
        assertEquals("[1, 2, 3, 4, 5, 6]\n", run("tab console xpevent threshold set "));
        // stop takes no arguments, so it completes to an empty list.
        assertEquals("[]\n", run("tab console xpevent stop "));
    }

    @Test
    public void argumentsAreRefused() throws Exception {
        start();
        // setmultiplier and threshold need a running event; without one both are refused.
        assertTrue(run("xpevent setmultiplier 2").contains("[XP Event] No active event to modify."));
        assertTrue(run("xpevent threshold list").contains("[XP Event] No active event to modify."));
        assertTrue(run("xpevent now 2").contains("Usage: /xpevent now <multiplier|threshold> <duration>"));
        assertTrue(run("xpevent now abc 1h").contains("Invalid multiplier: abc"));
        // The accepted range is 1.0 to 10.0 inclusive, so 10.5 and 0.5 are both out.
        assertTrue(run("xpevent now 10.5 1h").contains("Multiplier must be between 1.0 and 10.0"));
        assertTrue(run("xpevent now 0.5 1h").contains("Multiplier must be between 1.0 and 10.0"));
        assertTrue(run("xpevent now 2 5x").contains("Invalid duration: 5x"));
        assertTrue(run("xpevent automatic 11 monday").contains("Multiplier must be between 1.0 and 10.0"));
        assertTrue(run("xpevent automatic 2 monday,funday").contains("Unknown day: funday"));
        // Every refusal above left the multiplier at 1.0.
        assertEquals(1.0, NarutoEXPConfig.generalMultiplier, 1e-9);

        run("xpevent now 2 1h");
        assertTrue(run("xpevent setmultiplier x").contains("Invalid multiplier: x"));
        assertTrue(run("xpevent setmultiplier 11").contains("Multiplier must be between 1.0 and 10.0"));
        // The default list has six steps, so 7 is out of range.
        assertTrue(run("xpevent threshold set 7").contains("Step must be between 1 and 6"));
        assertTrue(run("xpevent threshold set one").contains("Invalid step number: one"));
        assertTrue(run("xpevent threshold up x").contains("Invalid step count: x"));
        // The refusals during the event left its 2.0 in place.
        assertEquals(2.0, NarutoEXPConfig.generalMultiplier, 1e-9);
    }

    @Test
    public void permissionsAndDisabledThresholdsAreRefused() throws Exception {
        start();
        run("join Bob");
        // Every admin subcommand, gui included, gets exactly one "No permission." line and nothing
        // else.
        for (String subcommand : new String[] {"now 2 1h", "automatic 2 monday", "stop", "setmultiplier 2", "threshold list", "reload", "gui"}) {
            assertEquals("[to Bob] No permission.\n", run("as Bob /xpevent " + subcommand));
        }
        // The GUI needs a player, so the console is refused.
        assertTrue(run("xpevent gui").contains("Only players can use the GUI."));
        setConfig("enablePlayerThresholds", "false");
        run("xpevent reload");
        // With thresholds disabled after a reload, a threshold event is refused and the multiplier
        // stays 1.0.
        assertTrue(run("xpevent now threshold 1h").contains("Player thresholds are disabled in config."));
        assertEquals(1.0, NarutoEXPConfig.generalMultiplier, 1e-9);
    }
}
