package eltabex.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import eltabex.config.XPEventsConfig;

import static eltabex.EltaBex.LOGGER;

/**
 * Persisted data model for XP events.
 *
 * Stores active events, automatic schedule settings, and manages
 * multiplier application via NarutoEXPConfig static field.
 *
 * Multiplier strategy: generalMultiplier = originalGeneralMultiplier * eventMultiplier
 *
 * Uses debounced, asynchronous saving to prevent tick thread stalls.
 * All synchronized methods use reentrant locking consistently.
 */
public class XPEventData {

    private final File dataFile;
    private final Gson gson;
    /**
     * A single worker thread runs saves one at a time, and save() also takes the instance lock, so
     * a save never overlaps a synchronized state change.
     */
    private final ScheduledExecutorService saveExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pendingSaveFuture = null;
    /**
     * This is the debounce window. Each scheduleSave cancels the previous pending save, so a burst
     * of changes less than 2000 ms apart produces one write, 2000 ms after the last change.
     */
    private static final long SAVE_DELAY_MS = 2000; // 2 second debounce

    // --- Active Event State (lock: synchronized) ---
    private volatile ActiveXPEvent activeEvent = null;
    /**
     * This holds an automatic event that a manual forceStartEvent pushed aside.
     * checkAndClearExpired and load put it back once the manual event has expired, and stopEvent
     * discards it.
     */
    private volatile ActiveXPEvent suspendedAutoEvent = null;

    // --- Automatic Event State (volatile for cross-thread visibility) ---
    private volatile double autoMultiplier = XPEventsConfig.autoEventDefaultMultiplier;
    /**
     * The set holds Calendar DAY_OF_WEEK values (SUNDAY=1 … SATURDAY=7), which
     * calculateAutoEventDuration compares against. A concurrent-map-backed set lets readers
     * iterate while commands toggle days.
     */
    private Set<Integer> autoDays = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<Integer, Boolean>());

    // --- Effective multiplier applied on top of the original generalMultiplier ---
    private volatile double effectiveMultiplier = 1.0;

    // --- Multiplier backup for restoring original NarutoDestination values ---
    // Only field that needs to persist: the generalMultiplier in NarutoDestination config
    private volatile double originalGeneralMultiplier = -1.0;
    /**
     * This is true only after a successful write of the boosted value. restoreMultiplier does
     * nothing unless this is set and an original has been captured.
     */
    private volatile boolean multiplierApplied = false;

    /**
     * A save file without this key overrides the default with
     * XPEventsConfig.enablePlayerThresholds at load.
     */
    private volatile boolean autoEventThresholdMode = true;

    // --- Reflection cache for NarutoDestination classes ---
    private static Class<?> expConfigClass = null;
    /**
     * The cache is static, so every instance shares one resolved field and one retry counter.
     */
    private static Field generalMultiplierField = null;
    // Whether the NarutoRank class was found (used for compatibility logging)
    private static boolean narutoRankAvailable = false;

    // Max number of times we'll attempt reflection before giving up
    private static int reflectionAttempts = 0;
    /**
     * A failed lookup is retried at most 5 times. load() and applyMultiplier reset the counter
     * while the field is still unresolved, so the cap only limits retries between those calls.
     */
    private static final int MAX_REFLECTION_ATTEMPTS = 5;

    // Data schema version for migration support
    // v1: flat structure (effectiveMultiplier stored as top-level field)
    // v2: same structure (originalRankMultipliers no longer used but retained for migration)
    private static final int CURRENT_DATA_VERSION = 2;

    /**
     * The constructor does no I/O. State stays at its defaults until load() is called.
     */
    public XPEventData(File dataFile) {
        this.dataFile = dataFile;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    /** Lazily resolve the NarutoEXPConfig generalMultiplier field via reflection. */
    private static Field getGeneralMultiplierField() {
        // A cached hit returns at once and does not count as an attempt.
        if (generalMultiplierField != null) return generalMultiplierField;
        // Limit retries to prevent permanent failure after transient issues
        if (reflectionAttempts >= MAX_REFLECTION_ATTEMPTS) return null;
        reflectionAttempts++;
        try {
            if (expConfigClass == null) {
                // The class is cached separately, so a later attempt after a getField failure does
                // not repeat Class.forName.
                expConfigClass = Class.forName("narutodestination.Mathioks.Config.NarutoEXPConfig");
            }
            // getField only finds public fields, including inherited ones. The field is static, so
            // reads and writes pass a null receiver.
            generalMultiplierField = expConfigClass.getField("generalMultiplier");
            LOGGER.info("Successfully accessed NarutoEXPConfig.generalMultiplier (attempt " + reflectionAttempts + ")");

            // Check if NarutoRank class is accessible for compatibility logging
            if (!narutoRankAvailable) {
                try {
                    // This probe only sets a flag for logging. Its result never changes how the
                    // multiplier is read or written.
                    Class.forName("narutodestination.Mathioks.Ranks.NarutoRank");
                    narutoRankAvailable = true;
                    LOGGER.info("NarutoRank system detected (string-based ranks)");
                } catch (ClassNotFoundException ex) {
                    LOGGER.warn("NarutoRank class not found - running with legacy NarutoDestination version");
                }
            }
            return generalMultiplierField;
        } catch (Exception e) {
            LOGGER.error("Could not access NarutoEXPConfig.generalMultiplier (attempt " + reflectionAttempts + "/" + MAX_REFLECTION_ATTEMPTS + "): " + e.getMessage());
            return null;
        }
    }

    /** Whether the NarutoRank class was found (for compatibility warnings). */
    public static boolean isNarutoRankAvailable() {
        return narutoRankAvailable;
    }

    /** Read the current generalMultiplier from NarutoDestination. */
    public static double readGeneralMultiplier() {
        Field f = getGeneralMultiplierField();
        // -1.0 is the "unreadable" sentinel. Callers test for < 0, so a real negative
        // generalMultiplier would be treated the same way.
        if (f == null) return -1.0;
        try {
            return f.getDouble(null);
        } catch (Exception e) {
            LOGGER.error("Failed to read generalMultiplier: " + e.getMessage());
            return -1.0;
        }
    }

    /** Write the generalMultiplier in NarutoDestination. */
    private static boolean writeGeneralMultiplier(double value) {
        Field f = getGeneralMultiplierField();
        if (f == null) return false;
        try {
            // setDouble throws if the field is final or its type cannot take a double, such as an
            // int field. Both cases return false here.
            f.setDouble(null, value);
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to write generalMultiplier: " + e.getMessage());
            return false;
        }
    }

    /**
     * Apply the event multiplier by boosting generalMultiplier.
     * Reads the current generalMultiplier (captures original on first call),
     * then sets generalMultiplier = originalGeneralMultiplier * eventMultiplier.
     * @return true if the multiplier was successfully applied
     */
    public synchronized boolean applyMultiplier(double eventMultiplier) {
        // Reset reflection attempts if field was never resolved (allow retry)
        if (generalMultiplierField == null && reflectionAttempts >= MAX_REFLECTION_ATTEMPTS) {
            // Without this reset, an apply after five early failures would never try reflection
            // again until the next load().
            reflectionAttempts = 0;
            LOGGER.info("Resetting reflection attempts for generalMultiplier retry");
        }

        // Capture original generalMultiplier on first apply
        if (originalGeneralMultiplier < 0) {
            double current = readGeneralMultiplier();
            if (current < 0) {
                LOGGER.error("Failed to read generalMultiplier, cannot apply event boost");
                return false;
            }
            originalGeneralMultiplier = current;
            LOGGER.info("Captured original generalMultiplier: " + current);
        }

        // For example, original 1.2 × event 2.5 = 3.0.
        double newMultiplier = originalGeneralMultiplier * eventMultiplier;

        if (writeGeneralMultiplier(newMultiplier)) {
            multiplierApplied = true;
            LOGGER.info("Applied XP event multiplier: generalMultiplier " +
                    String.format("%.4f", originalGeneralMultiplier) + " -> " +
                    String.format("%.4f", newMultiplier) + " (event: " +
                    String.format("%.2f", eventMultiplier) + "x)");
            scheduleSave();
            return true;
        }

        LOGGER.error("Failed to write generalMultiplier for event boost " +
                String.format("%.2f", eventMultiplier) + "x — multiplier NOT applied");
        return false;
    }

    /**
     * Restore original multiplier.
     */
    public synchronized void restoreMultiplier() {
        // Without a captured original there is no value to write back, so this returns without
        // changing state.
        if (!multiplierApplied || originalGeneralMultiplier < 0) return;

        if (writeGeneralMultiplier(originalGeneralMultiplier)) {
            LOGGER.info("Restored generalMultiplier to original value: " +
                    String.format("%.4f", originalGeneralMultiplier));
        }

        // Clearing the backup makes the next applyMultiplier re-read the live value and treat it
        // as the new original.
        multiplierApplied = false;
        originalGeneralMultiplier = -1.0;
        scheduleSave();
    }

    /** Whether multiplier is currently applied to NarutoDestination config. */
    public boolean isMultiplierApplied() {
        return multiplierApplied;
    }

    /**
     * Self-healing: verify that the actual generalMultiplier in NarutoDestination matches expectations.
     * Handles edge cases where original multiplier was -1.0 or multiplierApplied flag was wrong.
     */
    public synchronized void verifyAndFixMultiplier() {
        // This compares the live value with originalGeneralMultiplier × effectiveMultiplier and
        // rewrites it when they differ. Callers that change effectiveMultiplier directly rely on
        // this to reach the live config.
        double current = readGeneralMultiplier();
        if (current < 0) return; // reflection failed, nothing we can do

        // If we have an active event, verify the multiplier matches
        if (activeEvent == null || activeEvent.isExpired()) {
            // No active event — multiplier should be original (or -1 meaning never boosted)
            if (multiplierApplied && originalGeneralMultiplier >= 0) {
                // Edge case: we think it's applied but no active event — restore
                LOGGER.warn("[Self-heal] No active event but multiplier still marked as applied. Restoring...");
                // The monitor is reentrant, so calling another synchronized method while holding
                // the lock is allowed.
                restoreMultiplier();
            }
            return;
        }

        // We have an active event — ensure originalGeneralMultiplier was captured
        if (originalGeneralMultiplier < 0) {
            // Edge case: should have captured on first apply but didn't (reflection failed at that time)
            originalGeneralMultiplier = current;
            // Whatever value is live at this moment becomes the base for all later multiplications
            // during this event.
            LOGGER.warn("[Self-heal] Captured original generalMultiplier late: " +
                    String.format("%.4f", originalGeneralMultiplier));
        }

        // Verify the actual multiplier matches what we expect
        double expected = originalGeneralMultiplier * effectiveMultiplier;
        // The tolerance absorbs floating-point rounding from the multiplication. Example: original
        // 1.5, effective 2.0, so 3.0 is expected, and anything within 0.0001 of it is left alone.
        if (Math.abs(current - expected) > 0.0001) {
            LOGGER.warn("[Self-heal] generalMultiplier mismatch! actual=" +
                    String.format("%.4f", current) + " expected=" +
                    String.format("%.4f", expected) + " (original=" +
                    String.format("%.4f", originalGeneralMultiplier) + " effective=" +
                    String.format("%.2f", effectiveMultiplier) + "x). Fixing...");
            // Setting the flag here lets a later restoreMultiplier undo the corrected boost.
            if (writeGeneralMultiplier(expected)) {
                multiplierApplied = true;
                LOGGER.info("[Self-heal] Fixed generalMultiplier to " +
                        String.format("%.4f", expected));
            } else {
                LOGGER.error("[Self-heal] Failed to fix generalMultiplier");
            }
        }
    }

    // ====================================================================
    // ACTIVE XP EVENT DATA CLASS
    // ====================================================================

    /**
     * Represents an active XP event (manual or automatic).
     */
    public static class ActiveXPEvent {
        /**
         * Instances are immutable. A change of multiplier or duration means replacing the whole
         * object.
         */
        public final double baseMultiplier;   // Pure event boost (e.g. 2.0x)
        public final long startTime;          // System.currentTimeMillis
        public final long duration;           // Duration in milliseconds
        public final boolean isAutomatic;     // true = auto-scheduled
        public final boolean useThresholds;   // true = uses player thresholds

        public ActiveXPEvent(double baseMultiplier, long startTime, long duration,
                             boolean isAutomatic, boolean useThresholds) {
            this.baseMultiplier = baseMultiplier;
            this.startTime = startTime;
            this.duration = duration;
            this.isAutomatic = isAutomatic;
            this.useThresholds = useThresholds;
        }

        /**
         * A zero or negative duration makes the end time ≤ start, so the event counts as expired
         * immediately.
         */
        public long getEndTime() { return startTime + duration; }

        public long getTimeRemaining() {
            return Math.max(0, getEndTime() - System.currentTimeMillis());
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= getEndTime();
        }

        public double getProgress() {
            // Zero or negative duration reports complete and avoids dividing by zero.
            if (duration <= 0) return 1.0;
            long elapsed = System.currentTimeMillis() - startTime;
            // The result is capped at 1.0. If the clock is earlier than startTime, elapsed is
            // negative and so is the progress.
            return Math.min(1.0, (double) elapsed / duration);
        }

        public JsonObject toJson() {
            JsonObject obj = new JsonObject();
            obj.addProperty("baseMultiplier", baseMultiplier);
            obj.addProperty("startTime", startTime);
            obj.addProperty("duration", duration);
            obj.addProperty("isAutomatic", isAutomatic);
            obj.addProperty("useThresholds", useThresholds);
            return obj;
        }

        /**
         * baseMultiplier, startTime and duration must be present, otherwise get() returns null and
         * this throws. The two flags default to false for data written without them.
         */
        public static ActiveXPEvent fromJson(JsonObject obj) {
            return new ActiveXPEvent(
                obj.get("baseMultiplier").getAsDouble(),
                obj.get("startTime").getAsLong(),
                obj.get("duration").getAsLong(),
                obj.has("isAutomatic") && obj.get("isAutomatic").getAsBoolean(),
                obj.has("useThresholds") && obj.get("useThresholds").getAsBoolean()
            );
        }
    }

    // ====================================================================
    // ACTIVE EVENT MANAGEMENT (synchronized for thread safety)
    // ====================================================================

    /**
     * Start an XP event if none is running and apply its multiplier to NarutoDestination.
     */
    public synchronized boolean startEvent(double multiplier, long durationMs, boolean isAutomatic,
                                           boolean useThresholds) {
        // An expired event that checkAndClearExpired has not cleared yet does not block a new
        // start. applyMultiplier reuses the captured original, so the replacement does not stack.
        if (activeEvent != null && !activeEvent.isExpired()) return false;

        activeEvent = new ActiveXPEvent(multiplier, System.currentTimeMillis(),
                                        durationMs, isAutomatic, useThresholds);
        // The event and effectiveMultiplier are recorded even if the write below fails.
        // verifyAndFixMultiplier can later bring the live value to original × effectiveMultiplier.
        effectiveMultiplier = multiplier;

        // Apply multiplier to NarutoDestination
        applyMultiplier(multiplier);

        scheduleSave();
        LOGGER.info("Started XP event: " + multiplier + "x for " + formatDuration(durationMs) +
                    (isAutomatic ? " (automatic)" : " (manual)") +
                    (useThresholds ? " [thresholds]" : ""));
        return true;
    }

    /**
     * Force start an event, even if one is already running.
     * If a manual event is already active, a new manual event replaces it
     * and the existing one is permanently destroyed (no restore).
     */
    public synchronized void forceStartEvent(double multiplier, long durationMs, boolean isAutomatic,
                                              boolean useThresholds) {
        // A manual event over a running automatic one suspends it. A manual event over another
        // manual one simply drops it. A new automatic event clears any suspension, so only one
        // auto event is ever pending.
        if (!isAutomatic && activeEvent != null && !activeEvent.isExpired()) {
            // If this is an AUTO event being replaced, suspend it so it can restore after
            if (activeEvent.isAutomatic) {
                suspendedAutoEvent = activeEvent;
                LOGGER.info("Suspended auto event (" + String.format("%.2f", activeEvent.baseMultiplier) +
                            "x, " + formatDuration(activeEvent.getTimeRemaining()) + " remaining) for manual override");
            }
        } else if (isAutomatic) {
            // Starting an auto event — clear any previously suspended auto event
            suspendedAutoEvent = null;
        }

        // Restore the original multiplier first so the new event's multiplier is not stacked on the old one
        if (multiplierApplied) {
            // restoreMultiplier resets the captured original to -1, so applyMultiplier below
            // re-reads the restored base value instead of the boosted one.
            restoreMultiplier();
        }

        activeEvent = new ActiveXPEvent(multiplier, System.currentTimeMillis(),
                                        durationMs, isAutomatic, useThresholds);
        effectiveMultiplier = multiplier;
        applyMultiplier(multiplier);

        scheduleSave();
        LOGGER.info("Force-started XP event: " + multiplier + "x for " + formatDuration(durationMs) +
                    (isAutomatic ? " (automatic)" : " (manual)") +
                    (useThresholds ? " [thresholds]" : ""));
    }

    public synchronized boolean stopEvent() {
        // Only a null event returns false. An expired but not yet cleared event is still stopped
        // and restored.
        if (activeEvent == null) return false;

        activeEvent = null;
        suspendedAutoEvent = null; // Prevent restore for intentionally stopped events
        effectiveMultiplier = 1.0;

        // Restore original multiplier
        restoreMultiplier();

        scheduleSave();
        LOGGER.info("Stopped active XP event");
        return true;
    }

    public synchronized boolean checkAndClearExpired() {
        if (activeEvent != null && activeEvent.isExpired()) {
            // Only a manual event can hand over to a suspended automatic event. An expiring
            // automatic event always clears fully.
            boolean wasManual = !activeEvent.isAutomatic;

            // Before clearing a manual event, check if an auto event was suspended
            if (wasManual && suspendedAutoEvent != null && !suspendedAutoEvent.isExpired()) {
                // Restore the suspended auto event
                ActiveXPEvent restored = suspendedAutoEvent;
                suspendedAutoEvent = null;
                activeEvent = restored;
                effectiveMultiplier = restored.baseMultiplier;
                // Re-apply the auto event's multiplier on top of the original value.
                // If reflection fails, keep activeEvent set but log that the
                // auto-event multiplier wasn't applied.
                if (!applyMultiplier(restored.baseMultiplier)) {
                    LOGGER.error("Failed to apply restored auto event multiplier — will retry on next sync");
                }
                scheduleSave();
                LOGGER.info("Manual event expired, restored suspended auto event (" +
                            String.format("%.2f", restored.baseMultiplier) + "x, " +
                            formatDuration(restored.getTimeRemaining()) + " remaining)");
                // false means an event is still running, so callers should not announce that the
                // event ended.
                return false; // Not fully expired — auto event is running
            }

            // The order is: clear the event, reset the effective multiplier, then restore the
            // config value, so no path leaves a boost applied with no event.
            activeEvent = null;
            effectiveMultiplier = 1.0;
            restoreMultiplier();
            suspendedAutoEvent = null;
            scheduleSave();
            return true;
        }
        return false;
    }

    /**
     * This may return an event that has expired but is not yet cleared. Use isEventActive for a
     * live check.
     */
    public ActiveXPEvent getActiveEvent() { return activeEvent; }

    public boolean isEventActive() {
        return activeEvent != null && !activeEvent.isExpired();
    }

    public double getEffectiveMultiplier() { return effectiveMultiplier; }

    /**
     * This neither writes generalMultiplier nor schedules a save. The new value reaches the config
     * only through verifyAndFixMultiplier or a later apply, and reaches disk with the next save.
     */
    public void setEffectiveMultiplier(double mult) {
        this.effectiveMultiplier = mult;
    }

    public ActiveXPEvent getSuspendedAutoEvent() { return suspendedAutoEvent; }

    // ====================================================================
    // AUTOMATIC EVENT MANAGEMENT
    // ====================================================================

    public double getAutoMultiplier() { return autoMultiplier; }

    public void setAutoMultiplier(double mult) {
        autoMultiplier = mult;
        scheduleSave();
    }

    /**
     * The returned set is a read-only live view, so it reflects later toggles.
     */
    public Set<Integer> getAutoDays() { return Collections.unmodifiableSet(autoDays); }

    /**
     * Returns the new state of the day: true if it is now enabled.
     */
    public boolean toggleAutoDay(int dayOfWeek) {
        if (autoDays.contains(dayOfWeek)) {
            autoDays.remove(dayOfWeek);
            scheduleSave();
            return false; // disabled
        } else {
            autoDays.add(dayOfWeek);
            scheduleSave();
            return true; // enabled
        }
    }

    public boolean isAutoDayEnabled(int dayOfWeek) {
        return autoDays.contains(dayOfWeek);
    }

    /**
     * Clear then addAll is not atomic, so a concurrent reader can briefly see an empty set.
     */
    public void setAutoDays(Set<Integer> days) {
        autoDays.clear();
        autoDays.addAll(days);
        scheduleSave();
    }

    public boolean isAutoEventThresholdMode() { return autoEventThresholdMode; }

    public void setAutoEventThresholdMode(boolean enabled) {
        autoEventThresholdMode = enabled;
        scheduleSave();
    }

    // ====================================================================
    // PERSISTENCE
    // ====================================================================

    public synchronized void load() {
        // Reset reflection attempts on every load so if the field wasn't found earlier, we retry fresh.
        if (generalMultiplierField == null) {
            // Each load gives the reflection lookup a fresh set of attempts if it has not
            // succeeded yet.
            reflectionAttempts = 0;
        }

        // With no file, every field keeps its constructor default and nothing is written until a
        // change schedules a save.
        if (!dataFile.exists()) {
            LOGGER.info("No XP event data file found, starting fresh");
            return;
        }

        try (FileReader reader = new FileReader(dataFile)) {
            // Any parse or type error is caught below. Fields already assigned before the error
            // keep their loaded values.
            JsonObject root = new com.google.gson.JsonParser().parse(reader).getAsJsonObject();

            // ---- Schema Migration: detect v1 vs v2 ----
            int dataVersion = root.has("dataVersion") ? root.get("dataVersion").getAsInt() : 1;

            // Load original multiplier (v1 had it as originalGeneralMultiplier or originalRankMultipliers)
            double savedOriginalGeneral = -1.0;
            // A saved -1.0 means no boost was applied when the file was written.
            if (root.has("originalGeneralMultiplier")) {
                savedOriginalGeneral = root.get("originalGeneralMultiplier").getAsDouble();
            }
            // v1 format: effectiveMultiplier was stored as a flat double at root level
            // v2 format: same (we don't use originalRankMultipliers anymore but keep reading for compat)
            if (savedOriginalGeneral < 0 && root.has("originalRankMultipliers") &&
                root.get("originalRankMultipliers").isJsonObject()) {
                // This fallback reads the original from the older nested layout, and only when the
                // top-level value gives none.
                JsonObject origObj = root.getAsJsonObject("originalRankMultipliers");
                if (origObj.has("generalMultiplier")) {
                    savedOriginalGeneral = origObj.get("generalMultiplier").getAsDouble();
                    LOGGER.info("Migrated v1 originalRankMultipliers.generalMultiplier -> " +
                                String.format("%.4f", savedOriginalGeneral));
                }
            }

            // Only a positive saved value is used. Otherwise the event's own baseMultiplier
            // becomes the effective multiplier.
            double savedEffective = -1.0;
            if (root.has("effectiveMultiplier")) {
                savedEffective = root.get("effectiveMultiplier").getAsDouble();
            }

            // Load suspended auto event BEFORE active event (need it for fallback)
            if (root.has("suspendedAutoEvent") && !root.get("suspendedAutoEvent").isJsonNull()) {
                // The suspended event is read first, so the active-event branch below can fall
                // back to it. An expired one is dropped.
                ActiveXPEvent suspended = ActiveXPEvent.fromJson(root.getAsJsonObject("suspendedAutoEvent"));
                if (!suspended.isExpired()) {
                    suspendedAutoEvent = suspended;
                    LOGGER.info("Loaded suspended auto event (" + String.format("%.2f", suspended.baseMultiplier) +
                                "x, " + formatDuration(suspended.getTimeRemaining()) + " remaining)");
                }
            }

            // Load active event
            if (root.has("activeEvent") && !root.get("activeEvent").isJsonNull()) {
                ActiveXPEvent loaded = ActiveXPEvent.fromJson(root.getAsJsonObject("activeEvent"));
                if (!loaded.isExpired()) {
                    activeEvent = loaded;
                    // Preferring the saved value keeps a setEffectiveMultiplier override across a
                    // restart.
                    effectiveMultiplier = (savedEffective > 0) ? savedEffective : loaded.baseMultiplier;
                } else {
                    // Active event expired during downtime — check if a suspended auto event can restore
                    LOGGER.info("Previously active XP event has expired, clearing");
                    // An automatic event that expired offline does not hand over. Only an expired
                    // manual event can bring back the suspended one.
                    if (!loaded.isAutomatic && suspendedAutoEvent != null && !suspendedAutoEvent.isExpired()) {
                        activeEvent = suspendedAutoEvent;
                        suspendedAutoEvent = null;
                        effectiveMultiplier = activeEvent.baseMultiplier;
                        LOGGER.info("Restored suspended auto event after manual event expired during downtime (" +
                                    String.format("%.2f", activeEvent.baseMultiplier) + "x, " +
                                    formatDuration(activeEvent.getTimeRemaining()) + " remaining)");
                    }
                }
            } else if (activeEvent == null && suspendedAutoEvent != null && !suspendedAutoEvent.isExpired()) {
                // No active event was saved (crash?), but we have a suspended auto event — restore it
                activeEvent = suspendedAutoEvent;
                suspendedAutoEvent = null;
                effectiveMultiplier = activeEvent.baseMultiplier;
                LOGGER.info("Restored orphaned suspended auto event (" +
                            String.format("%.2f", activeEvent.baseMultiplier) + "x, " +
                            formatDuration(activeEvent.getTimeRemaining()) + " remaining)");
            }

            // ---- Crash recovery: ensure NarutoDestination generalMultiplier matches state ----
            if (savedOriginalGeneral >= 0 && activeEvent == null) {
                // CRASH: no active event but originalGeneralMultiplier is still saved.
                // Restore it without storing anything — we're not resuming a backup/restore cycle.
                LOGGER.warn("Crash recovery: restoring generalMultiplier to " + String.format("%.4f", savedOriginalGeneral));
                // The write's result is not checked, and the backup stays at -1, so shutdown and
                // stop will not try to restore again.
                writeGeneralMultiplier(savedOriginalGeneral);
                // Clear stale saved value
                originalGeneralMultiplier = -1.0;
            } else if (savedOriginalGeneral >= 0 && activeEvent != null) {
                // Active event is running — restore sane original NarutoDestination value,
                // then re-apply the event multiplier so state is consistent from the start.
                writeGeneralMultiplier(savedOriginalGeneral);
                // The base is written back first, so applyMultiplier multiplies from the true
                // original and not from a boost left over from before the restart. When no
                // original was saved (-1) but an event is active, neither branch runs and the live
                // value stays as it is until a later apply or verifyAndFixMultiplier.
                originalGeneralMultiplier = savedOriginalGeneral;
                multiplierApplied = false;
                applyMultiplier(effectiveMultiplier);
                LOGGER.info("Resumed active event, re-applied multiplier " + effectiveMultiplier +
                            "x (original generalMultiplier: " + String.format("%.4f", savedOriginalGeneral) + ")");
            }

            // Load auto event config
            if (root.has("autoMultiplier"))
                autoMultiplier = root.get("autoMultiplier").getAsDouble();
            if (root.has("autoDays")) {
                JsonArray daysArray = root.getAsJsonArray("autoDays");
                autoDays.clear();
                for (JsonElement elem : daysArray) {
                    // Values are not range-checked. A number outside 1..7 is stored but never
                    // matches a Calendar day.
                    autoDays.add(elem.getAsInt());
                }
            }
            if (root.has("autoEventThresholdMode")) {
                autoEventThresholdMode = root.get("autoEventThresholdMode").getAsBoolean();
            } else {
                // Default for existing saves: use the config flag
                autoEventThresholdMode = XPEventsConfig.enablePlayerThresholds;
                LOGGER.info("Migrated autoEventThresholdMode from config enablePlayerThresholds=" + autoEventThresholdMode);
            }

            // Save migrated format if we got here from v1
            if (dataVersion < CURRENT_DATA_VERSION) {
                LOGGER.info("Migrated XP event data from v" + dataVersion + " to v" + CURRENT_DATA_VERSION);
                // Rewriting with the current version makes the next load skip this step.
                scheduleSave(); // Persist in new format for next load
            }

            LOGGER.info("Loaded XP event data (v" + dataVersion + ")" +
                        (activeEvent != null ? " (active event: " + activeEvent.baseMultiplier + "x" +
                        (activeEvent.useThresholds ? " [thresholds]" : "") + ")" : ""));
        } catch (Exception e) {
            LOGGER.error("Error loading XP event data: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Expired events are written as null, so a reload never brings back a finished event.
     */
    private synchronized void save() {
        try {
            JsonObject root = new JsonObject();

            // Schema version for migration support
            root.addProperty("dataVersion", CURRENT_DATA_VERSION);

            // Active event
            if (activeEvent != null && !activeEvent.isExpired()) {
                root.add("activeEvent", activeEvent.toJson());
            } else {
                root.add("activeEvent", JsonNull.INSTANCE);
            }

            // Suspended auto event (for manual override)
            if (suspendedAutoEvent != null && !suspendedAutoEvent.isExpired()) {
                root.add("suspendedAutoEvent", suspendedAutoEvent.toJson());
            } else {
                root.add("suspendedAutoEvent", JsonNull.INSTANCE);
            }

            // Backup of original generalMultiplier
            root.addProperty("originalGeneralMultiplier", originalGeneralMultiplier);

            // Effective multiplier
            root.addProperty("effectiveMultiplier", effectiveMultiplier);

            // Automatic event config
            root.addProperty("autoMultiplier", autoMultiplier);
            JsonArray daysArray = new JsonArray();
            for (int day : autoDays) {
                daysArray.add(new JsonPrimitive(day));
            }
            root.add("autoDays", daysArray);
            root.addProperty("autoEventThresholdMode", autoEventThresholdMode);

            // FileWriter truncates the existing file when it opens.
            try (FileWriter writer = new FileWriter(dataFile)) {
                gson.toJson(root, writer);
            }
        } catch (Exception e) {
            LOGGER.error("Error saving XP event data: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Schedule an asynchronous save with debounce via ScheduledExecutorService.
     */
    private void scheduleSave() {
        // cancel(false) never interrupts a save that is already writing. Only a save that has not
        // started is dropped.
        if (pendingSaveFuture != null && !pendingSaveFuture.isDone()) {
            pendingSaveFuture.cancel(false);
        }
        // Once saveExecutor is shut down, this call throws RejectedExecutionException.
        pendingSaveFuture = saveExecutor.schedule(this::save, SAVE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Shutdown the save executor and perform final sync save. */
    public void shutdown() {
        // With an event still running, the boosted value stays in the config. The saved original
        // lets load() write it back and re-apply the event.
        if (activeEvent != null && !activeEvent.isExpired()) {
            // KEEP active event boosted across server restarts.
            // Save() stores originalGeneralMultiplier. On next load, load() restores
            // original and re-applies the event multiplier. No more boost stacking.
            LOGGER.info("Active event still running, keeping boosted multipliers for restart persistence");
        } else {
            // No active event — restore multiplier cleanly
            restoreMultiplier();
        }
        // This synchronous save captures the final state even if a debounced save is still
        // waiting.
        save();
        // By default a scheduled executor still runs already-delayed tasks after shutdown(). A
        // pending save (≤2 s) therefore finishes within the 5 s wait.
        saveExecutor.shutdown();
        try {
            saveExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            saveExecutor.shutdownNow();
        }
    }

    // ====================================================================
    // HELPERS
    // ====================================================================

    /**
     * Calculate total auto event duration from now until today's window ends,
     * extended across following enabled days whose windows start before the
     * current chain ends. Returns 0 if today's window has already ended.
     */
    public long calculateAutoEventDuration() {
        // Windows are computed in the server's default time zone, so daylight-saving changes shift
        // the wall-clock hours.
        java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getDefault());

        // Parse configured start time (HH or HH:mm)
        int hour = 0, minute = 0;
        try {
            // On a parse failure, whatever was parsed before it is kept. "18:xx" runs from 18:00,
            // and a wholly invalid value runs from 00:00. Calendar is lenient, so hour 25 rolls
            // into the next day.
            String[] parts = XPEventsConfig.autoEventStartTime.split(":");
            hour = Integer.parseInt(parts[0]);
            if (parts.length > 1) minute = Integer.parseInt(parts[1]);
        } catch (Exception ignored) {}

        // Start with current day's window
        java.util.Calendar currentWindowEnd = (java.util.Calendar) now.clone();
        currentWindowEnd.set(java.util.Calendar.HOUR_OF_DAY, hour);
        currentWindowEnd.set(java.util.Calendar.MINUTE, minute);
        currentWindowEnd.set(java.util.Calendar.SECOND, 0);
        currentWindowEnd.set(java.util.Calendar.MILLISECOND, 0);
        // Today's window ends at start + autoEventDurationHours. Example: start 18:00 with 8 hours
        // ends at 02:00 tomorrow. Called at 20:00, that gives 6 hours.
        currentWindowEnd.add(java.util.Calendar.HOUR_OF_DAY, XPEventsConfig.autoEventDurationHours);

        // Today's window has already ended — nothing to run
        if (!currentWindowEnd.after(now)) {
            return 0L;
        }

        long totalDuration = currentWindowEnd.getTimeInMillis() - now.getTimeInMillis();
        java.util.Calendar lastWindowEnd = currentWindowEnd;

        // At most six following days are examined, so the chain never reaches today's weekday
        // again.
        for (int daysAhead = 1; daysAhead <= 6; daysAhead++) {
            java.util.Calendar futureDay = (java.util.Calendar) now.clone();
            futureDay.add(java.util.Calendar.DAY_OF_YEAR, daysAhead);
            int dow = futureDay.get(java.util.Calendar.DAY_OF_WEEK);

            // Only the following days are checked against autoDays. Whether today is enabled is
            // left to the caller.
            if (!autoDays.contains(dow)) {
                // Gap in schedule — stop chaining
                break;
            }

            java.util.Calendar futureStart = (java.util.Calendar) futureDay.clone();
            futureStart.set(java.util.Calendar.HOUR_OF_DAY, hour);
            futureStart.set(java.util.Calendar.MINUTE, minute);
            futureStart.set(java.util.Calendar.SECOND, 0);
            futureStart.set(java.util.Calendar.MILLISECOND, 0);

            // Future day's window must start at or before last window's end (0h gap tolerance)
            if (futureStart.getTimeInMillis() <= lastWindowEnd.getTimeInMillis()) {
                java.util.Calendar futureWindowEnd = (java.util.Calendar) futureStart.clone();
                futureWindowEnd.add(java.util.Calendar.HOUR_OF_DAY, XPEventsConfig.autoEventDurationHours);

                // Window overlaps with previous — extend and chain
                long extension = futureWindowEnd.getTimeInMillis() - lastWindowEnd.getTimeInMillis();
                // A later window that ends before the chain's end adds nothing and leaves the
                // chain end unchanged.
                if (extension > 0) {
                    totalDuration += extension;
                    lastWindowEnd = futureWindowEnd;
                }
            } else {
                break;
            }
        }

        return totalDuration;
    }

    /**
     * Format a duration in milliseconds to a short string.
     */
    public static String formatDuration(long ms) {
        // Zero and negative durations both display as "0s".
        if (ms <= 0) return "0s";
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        seconds = seconds % 60;
        minutes = minutes % 60;
        hours = hours % 24;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        // Seconds appear only for durations under one minute. Example: 90,061,000 ms prints "1d 1h
        // 1m", and the 1 s is dropped.
        if (days == 0 && hours == 0 && minutes == 0) sb.append(seconds).append("s");
        return sb.toString().trim();
    }

    /**
     * Prefix each word that doesn't start with its own § code with the last
     * § code seen, so color/format codes carry across word boundaries.
     */
    public static String colorPerWord(String message) {
        if (message == null || message.isEmpty()) return message;
        StringBuilder result = new StringBuilder();
        // Track the last color code seen
        String lastColor = "";
        // Empty tokens keep runs of spaces and trailing spaces in the output exactly as given.
        String[] words = message.split(" ", -1); // -1 keeps trailing empty strings
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (i > 0) result.append(' ');
            // Track color codes at the start of this word
            boolean wordStartsWithColor = word.length() >= 2 && word.charAt(0) == '§';
            // Empty words get no code, so doubled spaces stay plain spaces. Example: "§aHello
            // world" becomes "§aHello §aworld".
            if (!wordStartsWithColor && !lastColor.isEmpty() && !word.isEmpty()) {
                // Word doesn't have its own color code - carry over the last one
                result.append(lastColor);
            }
            result.append(word);
            // Update last color from any color codes in this word
            for (int j = 0; j < word.length() - 1; j++) {
                if (word.charAt(j) == '§') {
                    lastColor = word.substring(j, j + 2);
                    j++; // skip the code character
                }
            }
        }
        return result.toString();
    }

    /**
     * Parse a duration string like "2h", "30m", "1h30m", "90s" into milliseconds.
     */
    public static long parseDuration(String input) {
        if (input == null || input.isEmpty()) return -1;
        long totalMs = 0;
        try {
            String lower = input.toLowerCase();
            String numPart = "";
            for (char c : lower.toCharArray()) {
                if (Character.isDigit(c)) {
                    numPart += c;
                } else {
                    // A unit letter with no digits before it, such as "h" or "1hm", is rejected.
                    if (numPart.isEmpty()) return -1;
                    long value = Long.parseLong(numPart);
                    switch (c) {
                        case 'h': totalMs += value * 60L * 60L * 1000L; break;
                        case 'm': totalMs += value * 60L * 1000L; break;
                        case 's': totalMs += value * 1000L; break;
                        case 'd': totalMs += value * 24L * 60L * 60L * 1000L; break;
                        // Any other character, including spaces, rejects the whole input, so "1h
                        // 30m" gives -1.
                        default: return -1;
                    }
                    numPart = "";
                }
            }
            // A trailing number counts as hours even after other units: "1h30" is 31 hours, not 90
            // minutes.
            if (!numPart.isEmpty()) {
                // Bare number defaults to hours
                totalMs += Long.parseLong(numPart) * 60L * 60L * 1000L;
            }
        } catch (NumberFormatException e) {
            // A digit run too large for a long ends up here.
            return -1;
        }
        // A total of zero, as in "0h", is reported as invalid, the same as bad syntax.
        return totalMs > 0 ? totalMs : -1;
    }

    /** Get the day-of-week name for a Calendar constant. */
    public static String getDayName(int dayOfWeek) {
        // The argument is a Calendar DAY_OF_WEEK value. Anything outside 1..7 gives "Unknown".
        switch (dayOfWeek) {
            case Calendar.SUNDAY: return "Sunday";
            case Calendar.MONDAY: return "Monday";
            case Calendar.TUESDAY: return "Tuesday";
            case Calendar.WEDNESDAY: return "Wednesday";
            case Calendar.THURSDAY: return "Thursday";
            case Calendar.FRIDAY: return "Friday";
            case Calendar.SATURDAY: return "Saturday";
            default: return "Unknown";
        }
    }

    /** Parse a day name string to Calendar constant. Returns -1 if invalid. */
    public static int parseDayName(String name) {
        // Matching ignores case and surrounding spaces and accepts full names or three-letter
        // forms. A null name throws.
        switch (name.toLowerCase().trim()) {
            case "sunday": case "sun": return Calendar.SUNDAY;
            case "monday": case "mon": return Calendar.MONDAY;
            case "tuesday": case "tue": return Calendar.TUESDAY;
            case "wednesday": case "wed": return Calendar.WEDNESDAY;
            case "thursday": case "thu": return Calendar.THURSDAY;
            case "friday": case "fri": return Calendar.FRIDAY;
            case "saturday": case "sat": return Calendar.SATURDAY;
            default: return -1;
        }
    }
}
