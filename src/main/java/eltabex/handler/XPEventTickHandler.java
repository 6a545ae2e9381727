package eltabex.handler;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Calendar;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.TimeZone;

import eltabex.EltaBex;
import eltabex.command.CommandXPEvent;
import eltabex.config.XPEventsConfig;
import eltabex.data.XPEventData;
import eltabex.gui.XPEventGUIManager;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

/**
 * Runs the XP event's periodic jobs from server ticks: expiry, player thresholds, daily auto
 * events, the multiplier self-check, chat broadcasts and GUI refresh.
 */
public class XPEventTickHandler {

    private final XPEventData eventData;
    private int tickCounter = 0;
    private int guiRefreshTickCounter = 0;
    private int thresholdCheckCounter = 0;
    private int autoEventCheckCounter = 0;
    private int broadcastTickCounter = 0;
    private int selfHealTickCounter = 0;

    private static final int CHECK_INTERVAL_TICKS = 20; // 1 second
    private static final int THRESHOLD_CHECK_TICKS = 200; // 10 seconds
    private static final int AUTO_EVENT_CHECK_TICKS = 1200; // 1 minute
    private static final int SELF_HEAL_CHECK_TICKS = 1200; // 1 minute — verify multiplier integrity

    /**
     * -1 matches no real day key, so the first qualifying check after this handler is created can
     * start an event.
     */
    private int lastAutoEventDay = -1;
    private long lastAutoEventStartTime = 0;

    public XPEventTickHandler(XPEventData eventData) {
        this.eventData = eventData;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Both START and END fire every tick, so counting only END keeps every interval at 20
        // counts per second.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Each counter resets only when its own job fires, so broadcastTickCounter keeps growing
        // while broadcasts are disabled and enabling them fires on the next tick.
        this.tickCounter++;
        this.guiRefreshTickCounter++;
        this.thresholdCheckCounter++;
        this.autoEventCheckCounter++;
        this.broadcastTickCounter++;
        this.selfHealTickCounter++;

        // Check for expired events periodically
        if (this.tickCounter >= CHECK_INTERVAL_TICKS) {
            this.tickCounter = 0;
            checkExpiredEvents();
        }

        // Check player thresholds periodically
        if (this.thresholdCheckCounter >= THRESHOLD_CHECK_TICKS) {
            this.thresholdCheckCounter = 0;
            checkPlayerThresholds();
        }

        // Check automatic events periodically
        if (this.autoEventCheckCounter >= AUTO_EVENT_CHECK_TICKS) {
            this.autoEventCheckCounter = 0;
            checkAutoEvents();
        }

        // Self-heal: verify the applied multiplier is still correct
        if (this.selfHealTickCounter >= SELF_HEAL_CHECK_TICKS) {
            this.selfHealTickCounter = 0;
            this.eventData.verifyAndFixMultiplier();
        }

        // Periodic broadcast
        if (XPEventsConfig.enablePeriodicBroadcast && XPEventsConfig.periodicBroadcastIntervalMinutes > 0) {
            // For example, 15 minutes gives 15 * 60 * 20 = 18000 ticks.
            int broadcastTicks = XPEventsConfig.periodicBroadcastIntervalMinutes * 60 * 20;
            if (this.broadcastTickCounter >= broadcastTicks) {
                this.broadcastTickCounter = 0;
                broadcastActiveEvent();
            }
        }

        // Auto-refresh GUIs periodically so timers stay live
        if (XPEventsConfig.guiAutoRefreshSeconds > 0) {
            // For example, 5 seconds gives 100 ticks.
            int refreshTicks = XPEventsConfig.guiAutoRefreshSeconds * 20;
            if (this.guiRefreshTickCounter >= refreshTicks) {
                this.guiRefreshTickCounter = 0;
                XPEventGUIManager.getInstance().refreshAllGuis();
            }
        }
    }

    private void checkExpiredEvents() {
        // Check if manual override just expired and auto event should resume
        boolean hadSuspendedAuto = this.eventData.getSuspendedAutoEvent() != null
            && !this.eventData.getSuspendedAutoEvent().isExpired();

        if (this.eventData.checkAndClearExpired()) {
            EltaBex.LOGGER.info("XP event expired, clearing");
            if (XPEventsConfig.announceEventEnd) {
                CommandXPEvent.broadcastEventEnd();
            }
            XPEventGUIManager.getInstance().refreshAllGuis();
        } else if (hadSuspendedAuto && this.eventData.isEventActive()
                && this.eventData.getSuspendedAutoEvent() == null) {
            // Auto event was restored after manual override
            XPEventData.ActiveXPEvent restored = this.eventData.getActiveEvent();
            EltaBex.LOGGER.info("Auto event restored after manual override expired");
            // The restored event's multiplier is raised to the current player threshold before it
            // is announced.
            checkPlayerThresholds();
            if (XPEventsConfig.announceEventStart) {
                CommandXPEvent.broadcastEventStart(this.eventData.getEffectiveMultiplier(), restored.getTimeRemaining());
            }
            XPEventGUIManager.getInstance().refreshAllGuis();
        }
    }

    private void checkPlayerThresholds() {
        XPEventData.ActiveXPEvent activeEvent = this.eventData.getActiveEvent();
        if (activeEvent == null || activeEvent.isExpired()) {
            return;
        }

        // Only apply thresholds if event was started with threshold mode
        if (!activeEvent.useThresholds) {
            return;
        }

        // Only applies when thresholds are enabled
        if (!XPEventsConfig.enablePlayerThresholds || XPEventsConfig.playerThresholds.isEmpty()) {
            return;
        }

        // Get actual number of players currently connected
        int onlinePlayers = MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.size();
        double newMultiplier = XPEventsConfig.getThresholdMultiplier(onlinePlayers, activeEvent.baseMultiplier);
        double currentEffective = this.eventData.getEffectiveMultiplier();

        // Apply threshold update only if multiplier increases
        if (newMultiplier > currentEffective + 0.001) {
            this.eventData.setEffectiveMultiplier(newMultiplier);
            // The effective value is set before applying and rolled back on failure, so a failed
            // apply leaves the previous value and the next check retries.
            if (!this.eventData.applyMultiplier(newMultiplier)) {
                // Reflection failed — don't advertise an "update" that didn't land.
                this.eventData.setEffectiveMultiplier(currentEffective);
                EltaBex.LOGGER.warn("Player threshold update failed (reflection error), will retry on next check");
            } else {
                EltaBex.LOGGER.info("Player threshold update: " + onlinePlayers +
                    " players online, multiplier increased from " + String.format("%.2f", currentEffective) + "x to " +
                    String.format("%.2f", newMultiplier) + "x");
            }
        }
    }

    public void checkAutoEvents() {
        if (!XPEventsConfig.enableAutoEvents) {
            return;
        }

        // Check if there's already an active event (manual or auto)
        XPEventData.ActiveXPEvent activeEvent = this.eventData.getActiveEvent();
        if (activeEvent != null && !activeEvent.isExpired()) {
            // If there's a manual event, don't start an auto one
            if (!activeEvent.isAutomatic) {
                return;
            }
        }

        // Get current time
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        int currentDay = now.get(Calendar.DAY_OF_WEEK);
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = now.get(Calendar.MINUTE);

        // Check if this day has auto events enabled
        if (!this.eventData.isAutoDayEnabled(currentDay)) {
            return;
        }

        // Parse auto event start time
        int startHour = 0;
        int startMinute = 0;
        try {
            String[] parts = XPEventsConfig.autoEventStartTime.split(":");
            // If the hour fails to parse the start stays 00:00; if only the minute fails, the
            // parsed hour is kept with minute 0.
            startHour = Integer.parseInt(parts[0]);
            if (parts.length > 1) {
                startMinute = Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {
            // Keep the values parsed so far if parse fails
        }

        // Check if current time is at or past the start time
        boolean pastStartTime = (currentHour > startHour) || (currentHour == startHour && currentMinute >= startMinute);
        if (!pastStartTime) {
            return;
        }

        // Check if we've already started today's event (use year+day for uniqueness)
        int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
        int year = now.get(Calendar.YEAR);
        // DAY_OF_YEAR never exceeds 366, so keys never collide; day 45 of year Y gives Y * 1000 +
        // 45.
        int uniqueDay = year * 1000 + dayOfYear; // Unique identifier for each day

        if (uniqueDay == this.lastAutoEventDay) {
            return; // Already started an event today
        }

        // Check if an auto event is currently active
        if (activeEvent != null && !activeEvent.isExpired() && activeEvent.isAutomatic) {
            // Auto event already running, mark as started today
            this.lastAutoEventDay = uniqueDay;
            return;
        }

        // Calculate multiplier and duration for automatic event
        double multiplier = this.eventData.getAutoMultiplier();
        // Only use thresholds if both the config thresholds are enabled AND the auto-event threshold mode is on
        boolean useThresholds = this.eventData.isAutoEventThresholdMode() && XPEventsConfig.enablePlayerThresholds;

        // Calculate threshold-based multiplier if applicable
        if (useThresholds) {
            int onlinePlayers = MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.size();
            multiplier = XPEventsConfig.getThresholdMultiplier(onlinePlayers, multiplier);
        }

        long duration = this.eventData.calculateAutoEventDuration();
        // The day is not marked here, so it is retried at every minute check.
        if (duration <= 0) {
            return;
        }

        // Start the automatic event
        if (this.eventData.startEvent(multiplier, duration, true, useThresholds)) {
            // The day is marked only after a successful start, so a refused start is retried at
            // the next check.
            this.lastAutoEventDay = uniqueDay;
            this.lastAutoEventStartTime = System.currentTimeMillis();

            // Apply initial threshold-based multiplier if needed
            checkPlayerThresholds(); // This will set effectiveMultiplier based on current player count

            EltaBex.LOGGER.info("Started automatic XP event: " +
                String.format("%.2f", this.eventData.getEffectiveMultiplier()) + "x for " +
                XPEventData.formatDuration(duration) + " (day: " + XPEventData.getDayName(currentDay) + ")" +
                (useThresholds ? " [thresholds]" : ""));

            // Notify all players
            if (XPEventsConfig.announceEventStart) {
                // The multiplier is read after the threshold pass, so in threshold mode it
                // reflects the current player count.
                CommandXPEvent.broadcastEventStart(this.eventData.getEffectiveMultiplier(), duration);
            }

            XPEventGUIManager.getInstance().refreshAllGuis();
        }
    }

    private void broadcastActiveEvent() {
        XPEventData.ActiveXPEvent activeEvent = this.eventData.getActiveEvent();
        if (activeEvent == null || activeEvent.isExpired()) {
            return;
        }

        double multiplier = this.eventData.getEffectiveMultiplier();
        String timeRemaining = XPEventData.formatDuration(activeEvent.getTimeRemaining());

        String msg;
        try {
            msg = XPEventsConfig.periodicBroadcastMessage
                .replace("&", "\u00a7");
            msg = String.format(msg, multiplier, timeRemaining);
            // Apply per-word colors before broadcasting
            msg = XPEventData.colorPerWord(msg);
        } catch (IllegalFormatException e) {
            // An invalid pattern is logged on every broadcast, and players get the fixed message
            // instead.
            EltaBex.LOGGER.error("Invalid broadcastMessage format in config: " + e.getMessage());
            msg = "\u00a76[XP Event] \u00a7eA \u00a7b" + String.format("%.2fx", multiplier) + " \u00a7eXP Event is active!";
        }
        List<EntityPlayerMP> players = MinecraftServer.func_71276_C().func_71203_ab().field_72404_b;
        for (EntityPlayerMP player : players) {
            player.func_145747_a(new ChatComponentText(msg));
        }
    }
}
