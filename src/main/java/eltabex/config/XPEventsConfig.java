/*
 * Holds the XP event settings as public static fields and fills them from a Forge Configuration
 * file. The field initialisers are the values in effect before loading, and loadConfig overwrites
 * them category by category, so other classes always read the latest values straight from the
 * fields. init loads the file once, reload rebuilds the configuration and re-reads it every time,
 * and both end by saving the file if loading added or changed entries. The threshold list is
 * parsed into a map, and getThresholdMultiplier turns an online player count into a multiplier
 * from it. setPlayerThresholdsEnabled changes the field and writes it back to the file.
 */
package eltabex.config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.EltaBex;

import net.minecraftforge.common.config.Configuration;

public class XPEventsConfig {
    /**
     * Stays null until init or reload runs. setPlayerThresholdsEnabled checks for that and then
     * changes only the in-memory field.
     */
    private static Configuration config;

    public static boolean announceEventStart = true;
    public static boolean announceEventEnd = true;
    /**
     * The placeholders expect a double first, then a string, matching the order given in the
     * config comment: multiplier, then duration.
     */
    public static String eventStartMessage = "&6[XP Event] &eA &b%.2fx &bXP Event &ehas started! &eDuration: &b%s";
    public static String eventEndMessage = "&6[XP Event] &eThe XP Event has ended. &eMultiplier is back to normal.";

    public static boolean enablePeriodicBroadcast = true;
    public static int periodicBroadcastIntervalMinutes = 15;
    public static String periodicBroadcastMessage = "&6[XP Event] &eA &b%.2fx &bXP Event &eis active! &eTime remaining: &b%s";

    public static boolean enableJoinNotification = true;
    public static String joinNotificationMessage = "&6[XP Event] &eA &b%.2fx &bXP Event &eis currently active! &eTime remaining: &b%s";

    public static boolean enableAutoEvents = true;
    public static double autoEventDefaultMultiplier = 1.5;
    public static String autoEventStartTime = "00:00";
    public static int autoEventDurationHours = 24;

    public static boolean enablePlayerThresholds = true;
    /**
     * Keys are player counts and values are multipliers. Insertion order follows the file, but
     * getThresholdMultiplier tracks the highest matching key itself, so the order never changes
     * the result. A duplicate count keeps its first position but takes the last value.
     */
    public static Map<Integer, Double> playerThresholds = new LinkedHashMap<Integer, Double>();

    public static int guiAutoRefreshSeconds = 10;

    /**
     * Any later call does nothing, even with a different file; reload is the path that re-reads.
     */
    public static void init(File configFile) {
        if (config == null) {
            config = new Configuration(configFile);
            loadConfig();
        }
    }

    private static void loadConfig() {
        try {
            // Forge's getters return the stored value, or add the given default and comment when
            // the key is missing. The ranged getInt and getFloat clamp to their bounds, so an
            // interval of 0 becomes 1.
            config.load();
            
            config.setCategoryComment("general", "General XP Event settings.\nConfigure announcements and default behaviors.");
            
            announceEventStart = config.getBoolean(
                "announceEventStart", "general", true,
                "Announce to all players when an XP event starts."
            );
            
            announceEventEnd = config.getBoolean(
                "announceEventEnd", "general", true,
                "Announce to all players when an XP event ends."
            );
            
            eventStartMessage = config.getString(
                "eventStartMessage", "general",
                "&6[XP Event] &eA &b%.2fx &bXP Event &ehas started! &eDuration: &b%s",
                "Message broadcast when an XP event starts.\n" +
                "Use %.2f for multiplier and %s for duration.\n" +
                "Use & for color codes.\n" +
                "Colors are automatically applied per-word to prevent\n" +
                "color loss on line breaks."
            );
            
            eventEndMessage = config.getString(
                "eventEndMessage", "general",
                "&6[XP Event] &eThe XP Event has ended. &eMultiplier is back to normal.",
                "Message broadcast when an XP event ends.\n" +
                "Use & for color codes.\n" +
                "Colors are automatically applied per-word to prevent\n" +
                "color loss on line breaks."
            );
            
            config.setCategoryComment("broadcast", "Periodic broadcast settings.\nPeriodically reminds players about active XP events.");
            
            enablePeriodicBroadcast = config.getBoolean(
                "enablePeriodicBroadcast", "broadcast", true,
                "Enable periodic broadcast reminders about active XP events."
            );
            
            // The interval is clamped to 1 to 1440 minutes, which is at most one broadcast per
            // day.
            periodicBroadcastIntervalMinutes = config.getInt(
                "broadcastIntervalMinutes", "broadcast", 15, 1, 1440,
                "How often (in minutes) to broadcast a reminder about the active event.\nDefault: 15 minutes."
            );
            
            periodicBroadcastMessage = config.getString(
                "broadcastMessage", "broadcast",
                "&6[XP Event] &eA &b%.2fx &bXP Event &eis active! &eTime remaining: &b%s",
                "Message broadcast periodically during an active event.\n" +
                "Use %.2f for multiplier and %s for remaining time.\n" +
                "Use & for color codes.\n" +
                "Colors are automatically applied per-word to prevent\n" +
                "color loss on line breaks."
            );
            
            config.setCategoryComment("joinnotification", "Player join notification settings.\nNotify players about active events when they join the server.");
            
            enableJoinNotification = config.getBoolean(
                "enableJoinNotification", "joinnotification", true,
                "Notify players about active XP events when they join the server."
            );
            
            joinNotificationMessage = config.getString(
                "joinNotificationMessage", "joinnotification",
                "&6[XP Event] &eA &b%.2fx &bXP Event &eis currently active! &eTime remaining: &b%s",
                "Message sent to players when they join during an active event.\n" +
                "Use %.2f for multiplier and %s for remaining time.\n" +
                "Use & for color codes.\n" +
                "Colors are automatically applied per-word to prevent\n" +
                "color loss on line breaks."
            );
            
            config.setCategoryComment("automatic", "Automatic XP Event settings.\nConfigure day-based automatic events.");
            
            enableAutoEvents = config.getBoolean(
                "enableAutoEvents", "automatic", true,
                "Enable the automatic event system.\nWhen enabled, events can be scheduled for specific days of the week."
            );
            
            // getFloat returns a float that is widened to double. The bounds of 1.0 and 10.0 mean
            // an automatic event can never lower XP.
            autoEventDefaultMultiplier = config.getFloat(
                "defaultMultiplier", "automatic", 1.5f, 1.0f, 10.0f,
                "Default multiplier for automatic events.\nThis is used when no specific multiplier is set."
            );
            
            // Kept as raw text. Nothing in this class parses or checks the HH:mm form.
            autoEventStartTime = config.getString(
                "startTime", "automatic", "00:00",
                "Time of day (server time) when automatic events start.\nFormat: HH:mm (24-hour format)."
            );
            
            // The duration is clamped to 1 to 168 hours, so at most one week.
            autoEventDurationHours = config.getInt(
                "durationHours", "automatic", 24, 1, 168,
                "Duration in hours for automatic events.\nDefault: 24 (entire day)."
            );

            config.setCategoryComment("thresholds", "Dynamic multiplier scaling based on online player count.\n" +
                "When enabled during an automatic XP event, the multiplier will\n" +
                "change based on how many players are online.\n" +
                "Format: Each entry is 'playerCount=multiplier'.\n" +
                "The highest matching threshold is used.\n\n" +
                "Example: If thresholds are 5=1.5, 15=2.0, 30=2.5 and 20 players\n" +
                "are online, the multiplier will be 2.0 (highest threshold <= 20).");

            enablePlayerThresholds = config.getBoolean(
                "enablePlayerThresholds", "thresholds", true,
                "Enable dynamic multiplier scaling based on player count.\n" +
                "Only applies during automatic events."
            );

            String[] thresholdEntries = config.getStringList(
                "thresholdList", "thresholds",
                new String[] {"0=1.25", "3=1.5", "10=1.75", "15=2.0", "20=2.5", "30=3.0"},
                "List of player thresholds and their multipliers.\n" +
                "Format: playerCount=multiplier\n" +
                "The highest matching threshold (where online players >= playerCount) is used.\n" +
                "If no threshold is met, the event's configured multiplier is used."
            );

            // Clearing first keeps entries removed from the file from surviving a reload. The map
            // instance itself is reused, so anyone holding a reference sees the new contents.
            playerThresholds.clear();
            for (String entry : thresholdEntries) {
                try {
                    // For example "15=2.0" splits into "15" and "2.0" and adds key 15 with value
                    // 2.0. "15=" or "a=b=c" give the wrong part count and are skipped without a
                    // log line. Only non-numeric parts reach the warning below.
                    String[] parts = entry.split("=");
                    if (parts.length == 2) {
                        int playerCount = Integer.parseInt(parts[0].trim());
                        double multiplier = Double.parseDouble(parts[1].trim());
                        playerThresholds.put(playerCount, multiplier);
                    }
                } catch (NumberFormatException e) {
                    EltaBex.LOGGER.warn("Invalid threshold entry: " + entry);
                }
            }

            config.setCategoryComment("gui", "GUI appearance and behavior settings.");

            // The value is clamped to 0 to 300 seconds. The config comment makes 0 the off switch.
            guiAutoRefreshSeconds = config.getInt(
                "autoRefreshSeconds", "gui", 10, 0, 300,
                "Automatically refresh open GUI every X seconds.\n" +
                "Keeps event status up-to-date. Set to 0 to disable."
            );

        } catch (Exception e) {
            // Fields read before the failing getter already hold new values, while the ones after
            // it keep whatever they held before, so a failure can leave a mix.
            EltaBex.LOGGER.error("Error loading config: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // The save is in finally so that defaults added for missing keys reach the file even
            // when a later step threw. On a first run this writes the complete file.
            if (config.hasChanged()) {
                config.save();
            }
        }
    }

    /**
     * Returns the multiplier of the highest threshold key that is at most onlinePlayers, or the
     * fallback when thresholds are off, the map is empty or no key matches. With the defaults and
     * 12 players online, keys 0, 3 and 10 match, 10 is the highest, and the result is 1.75.
     * Because the default list contains 0, the fallback is only used with a custom list, such as 5
     * and 15 with 2 players online. Keys below 0 can never beat the starting value of -1, so they
     * are ignored.
     */
    public static double getThresholdMultiplier(int onlinePlayers, double fallbackMultiplier) {
        if (!enablePlayerThresholds || playerThresholds.isEmpty()) {
            return fallbackMultiplier;
        }

        double result = fallbackMultiplier;
        int highestMatchingThreshold = -1;

        for (Map.Entry<Integer, Double> entry : playerThresholds.entrySet()) {
            if (onlinePlayers >= entry.getKey() && entry.getKey() > highestMatchingThreshold) {
                highestMatchingThreshold = entry.getKey();
                result = entry.getValue();
            }
        }

        return result;
    }

    /**
     * The change is saved to disk at once. get creates the property with default true if it is
     * missing, then set overwrites it with the given value.
     */
    public static void setPlayerThresholdsEnabled(boolean enabled) {
        enablePlayerThresholds = enabled;
        if (config != null) {
            config.get("thresholds", "enablePlayerThresholds", true).set(enabled);
            config.save();
        }
    }

    /**
     * Unlike init, this always builds a fresh Configuration and re-reads every field. A value
     * changed only in memory, because config was null when setPlayerThresholdsEnabled ran, is
     * replaced by what the file holds.
     */
    public static void reload(File configFile) {
        config = new Configuration(configFile);
        loadConfig();
        EltaBex.LOGGER.info("XPEvents configuration reloaded");
    }
}
