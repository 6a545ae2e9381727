/*
 * Builds a 54-slot, read-only chest view through which one player moves between XP event screens:
 * a landing page, a start-now path (type, multiplier, duration) and an automatic-event path (type,
 * multiplier, days). Each loader sets currentMode, wipes every slot, and fills the content rows
 * with items built from the shared XPEventData and the static XPEventsConfig values. It then
 * rebuilds the info item and the bottom navigation row. The class holds no click handling of its
 * own; the current mode and the temporary multiplier and threshold choices are exposed through
 * getters and setters. The inventory overrides ignore writes and removals, and the use check
 * passes only for the player whose UUID was captured, and only while the open flag is set.
 */
package eltabex.gui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import eltabex.config.XPEventsConfig;
import eltabex.data.XPEventData;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.server.MinecraftServer;

/**
 * Virtual inventory with these modes:
 *  - main:            Landing page: "Start Event Now" + "Automatic Events" buttons
 *  - now_multiplier:  Select multiplier for immediate event
 *  - now_duration:    Select duration for immediate event
 *  - now_type:        Select normal/threshold for immediate event
 *  - auto_multiplier: Select multiplier for automatic events
 *  - auto_days:       Toggle days for automatic events
 *  - auto_type:       Select normal/threshold for automatic events
 */
public class XPEventInventory implements IInventory {

    // ========== Inventory Settings ==========
    public static final int TOTAL_SLOTS = 54; // 6 rows
    /**
     * Rows 0 to 4 of nine slots each cover indices 0 to 44, so content stays below this bound; 5 ×
     * 9 = 45 is also where the navigation row begins.
     */
    public static final int CONTENT_SLOTS = 45; // First 5 rows for content
    /**
     * createProgressBar stops at this index, so a bar that is too long cannot spill into the
     * navigation row.
     */
    public static final int NAV_ROW_START = 45; // Last row is navigation

    // Navigation slots (last row)
    public static final int PREV_SLOT = 45;
    /**
     * The navigation positions alternate across the last row, from 45 to 53. setupNavigationRow
     * first fills the whole row with filler and then overwrites only BACK_SLOT, INFO_SLOT and
     * REFRESH_SLOT, so PREV_SLOT and NEXT_SLOT keep showing filler.
     */
    public static final int BACK_SLOT = 47;
    public static final int INFO_SLOT = 49;
    public static final int REFRESH_SLOT = 51;
    public static final int NEXT_SLOT = 53;

    // Modes
    public static final String MODE_MAIN = "main";
    /**
     * Each loader stores its own mode string in currentMode before it builds anything, so
     * getCurrentMode always names the screen that is currently in displayedItems.
     */
    public static final String MODE_NOW_TYPE = "now_type";
    public static final String MODE_NOW_MULTIPLIER = "now_multiplier";
    public static final String MODE_NOW_DURATION = "now_duration";
    public static final String MODE_AUTO_TYPE = "auto_type";
    public static final String MODE_AUTO_MULTIPLIER = "auto_multiplier";
    public static final String MODE_AUTO_DAYS = "auto_days";

    // Multiplier options
    public static final double[] MULTIPLIER_OPTIONS = {1.15, 1.50, 1.75, 2.0, 3.0};
    /**
     * The labels match MULTIPLIER_OPTIONS by index, so both arrays must keep the same length and
     * order. createMultiplierItem reads the value and the label with the same index, and both
     * multiplier menus place option i in slot 20 + i, so the five options fill slots 20 to 24.
     */
    public static final String[] MULTIPLIER_LABELS = {"1.15x", "1.5x", "1.75x", "2x", "3x"};

    // Duration options (in milliseconds): 1h, 2h, 6h, 12h, 1d, 2d, 3d, 7d
    public static final long[] DURATION_OPTIONS = {
        3600000L,       // 1 hour
        7200000L,       // 2 hours
        21600000L,      // 6 hours
        43200000L,      // 12 hours
        86400000L,      // 1 day
        172800000L,     // 2 days
        259200000L,     // 3 days
        604800000L      // 7 days
    };
    /**
     * Each label pairs by index with DURATION_OPTIONS. For example, index 4 is 86,400,000 ms (24 ×
     * 3,600,000) and reads "1 Day". Reordering only one of the two arrays would mislabel the
     * buttons.
     */
    public static final String[] DURATION_LABELS = {
        "1 Hour", "2 Hours", "6 Hours", "12 Hours", "1 Day", "2 Days", "3 Days", "7 Days"
    };

    // Days of week (Calendar constants)
    public static final int[] DAY_ORDER = {
        Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
        Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY
    };
    /**
     * DAY_ORDER starts on Monday, so every list and the days row read Monday to Sunday, even
     * though Calendar numbers Sunday first. DAY_LABELS must line up with it by index. The days
     * menu places index i in slot 19 + i, so Monday is slot 19 and Sunday is slot 25.
     */
    public static final String[] DAY_LABELS = {
        "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"
    };

    // ========== State ==========
    private final EntityPlayerMP viewer;
    /**
     * The UUID is captured once from the viewer at construction and never changes; func_70300_a
     * compares the acting player against it.
     */
    private final UUID viewerUUID;

    /**
     * Almost every item builder reads from this shared event state, but this class only reads it
     * and never writes to it.
     */
    private final XPEventData eventData;
    /**
     * currentMode starts at the main mode, and the constructor also loads the main menu, so the
     * two always agree from the start.
     */
    private String currentMode = MODE_MAIN;
    /**
     * isOpen starts false and is changed only by func_70295_k_ and func_70305_f, so func_70300_a
     * returns false until the first of those calls.
     */
    private boolean isOpen = false;

    // Temporary selections during GUI navigation
    private double selectedMultiplier = 0;
    /**
     * These two fields hold choices made while stepping through the screens, and only their
     * setters change them. selectedMultiplier stays 0 until it is set, and the duration header
     * would then print it as "0.00x".
     */
    private boolean selectedThresholdMode = false;

    // Contents
    private ItemStack[] displayedItems;

    // Pre-built navigation items
    private ItemStack backItem;
    /**
     * infoItem is rebuilt by updateInfoItem rather than built once, because its lore carries the
     * server time and the remaining event time as of the last build.
     */
    private ItemStack infoItem;
    private ItemStack refreshItem;
    private ItemStack fillerItem;

    /**
     * Builds the landing page straight away, so the inventory is fully populated before anything
     * reads its slots.
     */
    public XPEventInventory(EntityPlayerMP viewer, XPEventData eventData) {
        // The slot array must exist before any loader runs, because every loader writes into it
        // through clearDisplay.
        this.displayedItems = new ItemStack[TOTAL_SLOTS];

        this.viewer = viewer;
        // Read once here and kept for the life of this object, so changes to the viewer afterwards
        // don't affect the use check.
        this.viewerUUID = viewer.func_110124_au();
        this.eventData = eventData;

        // createNavigationItems must run before loadMainMenu. setupNavigationRow copies
        // fillerItem, infoItem and refreshItem, and would fail on null fields if this order were
        // reversed.
        createNavigationItems();
        loadMainMenu();
    }

    // ===========================================================
    // NAVIGATION ITEM CREATION
    // ===========================================================

    private void createNavigationItems() {
        // The back and refresh items are built once here and never rebuilt; setupNavigationRow
        // places the result of func_77946_l on them into slots, never the prebuilt stacks
        // themselves.
        backItem = new ItemStack(Items.field_151032_g);
        backItem.func_151001_c("§e« Back");

        refreshItem = new ItemStack(Items.field_151114_aO);
        refreshItem.func_151001_c("§bRefresh");

        // Filler item
        fillerItem = new ItemStack(Blocks.field_150397_co, 1, 7); // Gray stained glass
        // Named with a single space so the filler pane carries a name that reads as blank.
        fillerItem.func_151001_c(" ");

        // infoItem is built here as well as on every menu load, so it already exists when the
        // first setupNavigationRow copies it.
        updateInfoItem();
    }

    /**
     * Replaces infoItem with a new stack. Its lore shows the server's local day and time and,
     * while an unexpired event exists, the base multiplier, the effective multiplier when it
     * differs, and the remaining time. The values are fixed when the item is built and only change
     * when a loader runs again.
     */
    private void updateInfoItem() {
        infoItem = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§6§lXP Events");

        NBTTagList lore = new NBTTagList();

        // Current server time
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        // The day name comes from XPEventData using the Calendar day constant. The time is
        // zero-padded to HH:MM in the JVM default time zone, so 9:05 becomes "09:05".
        String dayName = XPEventData.getDayName(now.get(Calendar.DAY_OF_WEEK));
        String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        lore.func_74742_a(new NBTTagString("§7Server: §f" + dayName + " " + time));

        // An empty lore string gives a blank spacer line between the time and the event status.
        lore.func_74742_a(new NBTTagString(""));

        XPEventData.ActiveXPEvent event = eventData.getActiveEvent();
        // An event that exists but has expired takes the same branch as having no event at all.
        if (event != null && !event.isExpired()) {
            lore.func_74742_a(new NBTTagString("§aEvent Active"));
            lore.func_74742_a(new NBTTagString("§7Base: §f" + String.format("%.2fx", event.baseMultiplier)));
            double effective = eventData.getEffectiveMultiplier();
            // The effective line appears only when it differs from the base by more than 0.001,
            // which keeps floating-point noise from adding a duplicate line. For example, base
            // 1.50 with effective 1.75 adds "1.75x", while base 1.50 with effective 1.5000001 adds
            // nothing.
            if (Math.abs(effective - event.baseMultiplier) > 0.001) {
                lore.func_74742_a(new NBTTagString("§7Effective: §b" + String.format("%.2fx", effective)));
            }
            lore.func_74742_a(new NBTTagString("§7Remaining: §f" + XPEventData.formatDuration(event.getTimeRemaining())));
        } else {
            lore.func_74742_a(new NBTTagString("§7No active event"));
        }

        // The lore goes under display, display goes under the root tag, and the tag is attached to
        // the stack; every item builder below uses the same nesting.
        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        infoItem.func_77982_d(tag);
    }

    // ===========================================================
    // MENU LOADERS
    // ===========================================================

    public void loadMainMenu() {
        // The mode is set and all 54 slots are cleared before filling, so nothing from a previous
        // screen survives on the landing page.
        currentMode = MODE_MAIN;
        clearDisplay();

        // Top decorative row
        for (int i = 0; i < 9; i++) {
            // Slots 0 to 8 form a coloured header row; slot 4 is overwritten by the title straight
            // afterwards.
            displayedItems[i] = createDecorativeItem(4); // Yellow
        }

        // Title item
        displayedItems[4] = createTitleItem();

        // Current status
        displayedItems[13] = createCurrentEventItem();

        // Main buttons
        displayedItems[20] = createStartNowButton();
        // The start and automatic buttons sit at slots 20 and 24 of the third row, with the status
        // item above them at 13.
        displayedItems[24] = createAutomaticButton();

        // Active event controls
        XPEventData.ActiveXPEvent event = eventData.getActiveEvent();
        // The stop button at 31 and the progress bar across 36 to 44 appear only for an unexpired
        // event; otherwise those slots stay null from clearDisplay.
        if (event != null && !event.isExpired()) {
            displayedItems[31] = createStopButton();

            // Progress bar
            createProgressBar(36, 9, event);
        }

        // This must run before setupNavigationRow, which copies infoItem; swapping the two would
        // put the previous info into slot 49.
        updateInfoItem();
        // Passing false leaves no back button on the landing page, so slot 47 keeps its filler.
        setupNavigationRow(false);
    }

    /**
     * Shares the threshold and normal buttons with the automatic type screen. Their "(Active)"
     * markers and the info item at 13 all read eventData's automatic-event mode, not the temporary
     * selection.
     */
    public void loadNowTypeMenu() {
        currentMode = MODE_NOW_TYPE;
        clearDisplay();

        // Decorative header row
        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(5); // Lime
        }

        // The header overwrites the middle of the decorative row, as on every screen.
        displayedItems[4] = createNowTypeHeader();

        // Type selection buttons
        displayedItems[21] = createThresholdButton();
        displayedItems[23] = createNormalButton();

        // Current mode info
        displayedItems[13] = createCurrentNowModeItem();

        updateInfoItem();
        setupNavigationRow(true);
    }

    /**
     * Unlike the automatic multiplier screen, this one puts no info item at slot 13.
     */
    public void loadNowMultiplierMenu() {
        currentMode = MODE_NOW_MULTIPLIER;
        clearDisplay();

        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(5); // Lime
        }

        displayedItems[4] = createSelectMultiplierHeader("Start XP Event");

        // Multiplier buttons
        for (int i = 0; i < MULTIPLIER_OPTIONS.length; i++) {
            // Option i lands in slot 20 + i, which centres the five options in the third row
            // (slots 18 to 26).
            displayedItems[20 + i] = createMultiplierItem(i);
        }

        updateInfoItem();
        setupNavigationRow(true);
    }

    /**
     * The header and the info item read selectedMultiplier and selectedThresholdMode, so the
     * screen only reflects the choice if those setters were called before this loader.
     */
    public void loadNowDurationMenu() {
        currentMode = MODE_NOW_DURATION;
        clearDisplay();

        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(5); // Lime
        }

        displayedItems[4] = createSelectDurationHeader();

        // Selected mode info
        displayedItems[13] = createNowDurationInfoItem();

        // Preset durations
        int[] durationSlots = {19, 20, 21, 22, 23, 24, 25, 26};
        // Checking both lengths keeps a longer DURATION_OPTIONS from writing past the eight slots
        // listed; with today's eight options, every slot from 19 to 26 is used.
        for (int i = 0; i < DURATION_OPTIONS.length && i < durationSlots.length; i++) {
            displayedItems[durationSlots[i]] = createDurationItem(i);
        }

        // "Until end of" options row
        displayedItems[30] = createUntilEndOfItem("today", "Today");
        // These durations are computed once, when the item is built, through
        // calculateTimeUntilEndOf; reloading the menu later recomputes them against the new
        // current time.
        displayedItems[31] = createUntilEndOfItem("thisweek", "This Week");
        displayedItems[32] = createUntilEndOfItem("thismonth", "This Month");

        updateInfoItem();
        setupNavigationRow(true);
    }

    /**
     * Uses the same two type buttons as the start-now type screen but a light-blue header, with
     * the current automatic settings shown at slot 13.
     */
    public void loadAutoTypeMenu() {
        currentMode = MODE_AUTO_TYPE;
        clearDisplay();

        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(3); // Light blue
        }

        displayedItems[4] = createAutoTypeHeader();

        // Type selection buttons
        displayedItems[21] = createThresholdButton();
        displayedItems[23] = createNormalButton();

        // Current mode info
        displayedItems[13] = createCurrentAutoModeItem();

        updateInfoItem();
        setupNavigationRow(true);
    }

    /**
     * Unlike the start-now multiplier screen, this one adds an info item at 13 that shows the
     * saved automatic multiplier and days.
     */
    public void loadAutoMultiplierMenu() {
        currentMode = MODE_AUTO_MULTIPLIER;
        clearDisplay();

        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(3); // Light blue
        }

        displayedItems[4] = createSelectMultiplierHeader("Automatic Events");

        // Multiplier buttons
        for (int i = 0; i < MULTIPLIER_OPTIONS.length; i++) {
            // The same slot mapping as the start-now multiplier screen (20 + i), so a slot number
            // alone doesn't tell the two screens apart; currentMode does.
            displayedItems[20 + i] = createMultiplierItem(i);
        }

        // Current selection
        displayedItems[13] = createAutoMultiplierInfoItem();

        updateInfoItem();
        setupNavigationRow(true);
    }

    /**
     * The day buttons reflect eventData when they are built. After a day is toggled, calling this
     * loader again is what repaints them.
     */
    public void loadAutoDaysMenu() {
        currentMode = MODE_AUTO_DAYS;
        clearDisplay();

        for (int i = 0; i < 9; i++) {
            displayedItems[i] = createDecorativeItem(3); // Light blue
        }

        displayedItems[4] = createAutoDaysHeader();

        // Days row
        for (int i = 0; i < DAY_ORDER.length; i++) {
            // Monday is at slot 19 and Sunday at slot 25, following DAY_ORDER by index.
            displayedItems[19 + i] = createDayItem(i);
        }

        // Auto event info
        displayedItems[13] = createAutoDaysInfoItem();

        // Current auto settings display
        displayedItems[31] = createAutoSettingsSavedItem();

        updateInfoItem();
        setupNavigationRow(true);
    }

    // ===========================================================
    // ITEM CREATION - MAIN MENU
    // ===========================================================

    private ItemStack createTitleItem() {
        // A fixed title card; nothing on it depends on state.
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§6§lXP Event Manager");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("§7Manage XP multiplier events"));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§eSelect an option below"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * The item type and the whole lore depend on whether an unexpired event exists, so the stack
     * is only created inside the branch.
     */
    private ItemStack createCurrentEventItem() {
        ItemStack item;
        XPEventData.ActiveXPEvent event = eventData.getActiveEvent();

        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        NBTTagList lore = new NBTTagList();

        // An expired event falls to the grey "No Active Event" branch, the same as a null one.
        if (event != null && !event.isExpired()) {
            item = new ItemStack(Items.field_151062_by);
            display.func_74778_a("Name", "§a§lActive XP Event");

            lore.func_74742_a(new NBTTagString("§7Event Multiplier: §f" + String.format("%.2fx", event.baseMultiplier)));

            double effective = eventData.getEffectiveMultiplier();
            // The same 0.001 tolerance as the info item, so the two stay consistent about when an
            // effective value is shown.
            if (Math.abs(effective - event.baseMultiplier) > 0.001) {
                lore.func_74742_a(new NBTTagString("§7Effective: §b" + String.format("%.2fx", effective) + " §8(threshold)"));
            }

            // A negative reading takes the "Not accessible" branch. Non-negative values show four
            // decimals, so 1.5 reads "1.5000", and the boosted marker is added while
            // isMultiplierApplied is true.
            double currentGM = XPEventData.readGeneralMultiplier();
            if (currentGM >= 0) {
                lore.func_74742_a(new NBTTagString("§7General Multiplier: §f" + String.format("%.4f", currentGM) + (eventData.isMultiplierApplied() ? " §a(boosted)" : "")));
            } else {
                lore.func_74742_a(new NBTTagString("§7General Multiplier: §cNot accessible"));
            }

            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("§7Time Remaining: §f" + XPEventData.formatDuration(event.getTimeRemaining())));
            lore.func_74742_a(new NBTTagString("§7Type: " + (event.isAutomatic ? "§bAutomatic" : "§eManual")));

            // The online count is the size of field_72404_b at the moment of building, so it
            // doesn't change until the main menu is loaded again.
            int online = MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.size();
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("§7Players Online: §f" + online));
        } else {
            item = new ItemStack(Blocks.field_150397_co, 1, 7); // Gray
            display.func_74778_a("Name", "§7§lNo Active Event");

            lore.func_74742_a(new NBTTagString("§7No XP event is currently running."));
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("§7Use the buttons below to"));
            lore.func_74742_a(new NBTTagString("§7start or configure events."));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createStartNowButton() {
        // A fixed button whose slot (20) on the main screen is what identifies it; its lore
        // doesn't depend on state.
        ItemStack item = new ItemStack(Items.field_151166_bC);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§a§lStart Event Now");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("§7Start an XP event immediately"));
        lore.func_74742_a(new NBTTagString("§7with a chosen multiplier and duration."));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§eClick to configure"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createAutomaticButton() {
        ItemStack item = new ItemStack(Items.field_151113_aN); // Clock
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§b§lAutomatic Events");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("§7Configure automatic XP events"));
        lore.func_74742_a(new NBTTagString("§7that run on specific days."));
        lore.func_74742_a(new NBTTagString(""));

        // Show current auto mode
        if (eventData.isAutoEventThresholdMode()) {
            // In threshold mode the fixed multiplier line is left out, since the lore shows the
            // mode as dynamic.
            lore.func_74742_a(new NBTTagString("§7Mode: §bThreshold §8(dynamic)"));
        } else {
            lore.func_74742_a(new NBTTagString("§7Mode: §eNormal"));
            lore.func_74742_a(new NBTTagString("§7Multiplier: §f" + String.format("%.2fx", eventData.getAutoMultiplier())));
        }

        // Show active days
        Set<Integer> days = eventData.getAutoDays();
        // The days are listed in DAY_ORDER, Monday first, whatever order the set iterates in; only
        // the days present in the set are named.
        if (!days.isEmpty()) {
            List<String> dayNames = new ArrayList<>();
            for (int day : DAY_ORDER) {
                if (days.contains(day)) {
                    dayNames.add(XPEventData.getDayName(day));
                }
            }
            lore.func_74742_a(new NBTTagString("§7Days: §b" + String.join(", ", dayNames)));
        } else {
            lore.func_74742_a(new NBTTagString("§7No auto events configured"));
        }

        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§eClick to configure"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createStopButton() {
        // Built only when the main loader has confirmed an unexpired event.
        ItemStack item = new ItemStack(Items.field_151137_ax);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§c§lStop Event");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("§7Stop the currently active"));
        lore.func_74742_a(new NBTTagString("§7XP event immediately."));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§cClick to stop"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    // ===========================================================
    // ITEM CREATION - MULTIPLIER MENU
    // ===========================================================

    private ItemStack createSelectMultiplierHeader(String context) {
        // The context string becomes the first lore line, telling the start-now and automatic
        // multiplier screens apart for the viewer.
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§a§lSelect Multiplier");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("§7" + context));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§7Choose the XP multiplier"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Builds one multiplier button, coloured by value band. An out-of-range index returns a plain
     * decorative pane instead of failing on the arrays.
     */
    private ItemStack createMultiplierItem(int index) {
        if (index < 0 || index >= MULTIPLIER_OPTIONS.length) {
            return createDecorativeItem(7);
        }

        double multiplier = MULTIPLIER_OPTIONS[index];
        String label = MULTIPLIER_LABELS[index];

        // Color based on multiplier value
        int woolColor;
        // The upper bounds are inclusive, so each current option lands in its own band: 1.15
        // white, 1.5 lime, 1.75 yellow, 2.0 orange and 3.0 red; any value above 2.0 falls to red.
        if (multiplier <= 1.25) {
            woolColor = 0; // White
        } else if (multiplier <= 1.50) {
            woolColor = 5; // Lime
        } else if (multiplier <= 1.75) {
            woolColor = 4; // Yellow
        } else if (multiplier <= 2.0) {
            woolColor = 1; // Orange
        } else {
            woolColor = 14; // Red
        }

        // The colour chosen above is passed as the stack's metadata to pick the wool variant.
        ItemStack item = new ItemStack(Blocks.field_150325_L, 1, woolColor);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§e§l" + label + " XP");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("§7Multiplier: §f" + label));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§aClick to select"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    // ===========================================================
    // ITEM CREATION - DURATION MENU
    // ===========================================================

    private ItemStack createSelectDurationHeader() {
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§a§lSelect Duration");

        NBTTagList lore = new NBTTagList();
        // Threshold mode replaces the fixed-multiplier line, so selectedMultiplier is only printed
        // in normal mode.
        if (selectedThresholdMode) {
            lore.func_74742_a(new NBTTagString("§7Mode: §bThreshold §8(dynamic)"));
            lore.func_74742_a(new NBTTagString("§7Multiplier scales with player count"));
        } else {
            lore.func_74742_a(new NBTTagString("§7Starting " + String.format("%.2fx", selectedMultiplier) + " XP event"));
        }
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§7Choose how long the event lasts"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createDurationItem(int index) {
        // The same guard as the multiplier buttons: an out-of-range index gives a decorative pane.
        if (index < 0 || index >= DURATION_OPTIONS.length) {
            return createDecorativeItem(7);
        }

        ItemStack item = new ItemStack(Items.field_151113_aN); // Clock
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§e§l" + DURATION_LABELS[index]);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("§7Duration: §f" + DURATION_LABELS[index]));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§aClick to start event"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createUntilEndOfItem(String period, String label) {
        long duration = calculateTimeUntilEndOf(period);
        // calculateTimeUntilEndOf returns -1, never 0, for both an unknown period and an end that
        // has already passed, so this test catches both and the item then offers no click prompt.
        boolean expired = (duration <= 0);

        ItemStack item = new ItemStack(Items.field_151113_aN); // Clock
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§b§lUntil End of " + label);

        NBTTagList lore = new NBTTagList();
        if (expired) {
            lore.func_74742_a(new NBTTagString("§cEvent window has already passed"));
        } else {
            lore.func_74742_a(new NBTTagString("§7Duration: §f" + XPEventData.formatDuration(duration)));
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("§aClick to start event"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Returns the milliseconds from now until the automatic-event end time on the last day of the
     * given period: "today", "thisweek" (the coming Sunday) or "thismonth" (the last day of the
     * month). The end time is the configured start time plus the configured duration in hours. The
     * result is -1 for an unrecognised period or for an end that is not in the future.
     */
    public static long calculateTimeUntilEndOf(String period) {
        int startHour = 0;
        int startMinute = 0;
        // If the configured time fails to parse, the defaults of 0 stand. A failure on the minute
        // part after the hour has parsed keeps that hour with minute 0.
        try {
            String[] parts = XPEventsConfig.autoEventStartTime.split(":");
            startHour = Integer.parseInt(parts[0]);
            startMinute = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (Exception e) {
            // defaults
        }

        // endHour can go past 23. For example, a start of 20:30 with 6 hours gives 26, which the
        // hour addition below carries into the next day.
        int endHour = startHour + XPEventsConfig.autoEventDurationHours;
        int endMinute = startMinute;

        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        Calendar end = (Calendar) now.clone();

        // A null period throws NullPointerException from the string switch, while any other
        // unknown string returns -1 through the default case.
        switch (period) {
            case "today":
                break;
            case "thisweek": {
                int dayOfWeek = end.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek != Calendar.SUNDAY) {
                    // Counts the days forward to Sunday, which Calendar numbers as 1. For a
                    // Wednesday (4): (1 - 4 + 7) % 7 = 3, so the date moves three days ahead to
                    // Sunday.
                    int daysUntilSunday = (Calendar.SUNDAY - dayOfWeek + 7) % 7;
                    end.add(Calendar.DATE, daysUntilSunday);
                }
                break;
            }
            case "thismonth":
                // Jumps to the month's real last day, such as 30 in a 30-day month or 28 or 29 in
                // February, and keeps the same month and year.
                end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            default:
                return -1;
        }

        // The hour is zeroed and endHour is added afterwards instead of being set directly, so
        // values past 23 roll into the next day. With 20:30 plus 6 hours, the "today" end becomes
        // 02:30 tomorrow.
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, endMinute);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        end.add(Calendar.HOUR_OF_DAY, endHour);

        // If now is 21:00 on that day, the 02:30 end is 5.5 hours away, giving 19,800,000 ms. Once
        // the end has passed, the result is -1.
        long durationMs = end.getTimeInMillis() - now.getTimeInMillis();
        return (durationMs > 0) ? durationMs : -1;
    }

    // ===========================================================
    // ITEM CREATION - AUTO MULTIPLIER MENU
    // ===========================================================

    private ItemStack createAutoMultiplierInfoItem() {
        ItemStack item = new ItemStack(Items.field_151121_aF); // Paper
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§b§lCurrent Auto Settings");

        NBTTagList lore = new NBTTagList();
        // Shows the saved automatic multiplier, not selectedMultiplier, so the value stays
        // unchanged while browsing the options below.
        lore.func_74742_a(new NBTTagString("§7Current multiplier: §f" + String.format("%.2fx", eventData.getAutoMultiplier())));
        lore.func_74742_a(new NBTTagString(""));

        Set<Integer> days = eventData.getAutoDays();
        if (!days.isEmpty()) {
            lore.func_74742_a(new NBTTagString("§7Active days:"));
            // Every weekday gets a tick or a cross line in Monday-to-Sunday order, but only when
            // at least one day is enabled; otherwise a single "none" line is shown.
            for (int day : DAY_ORDER) {
                String indicator = days.contains(day) ? "§a✔ " : "§c✘ ";
                lore.func_74742_a(new NBTTagString(indicator + "§7" + XPEventData.getDayName(day)));
            }
        } else {
            lore.func_74742_a(new NBTTagString("§7No days configured yet"));
        }

        // This line follows eventData's automatic threshold flag, not the temporary selection.
        if (eventData.isAutoEventThresholdMode()) {
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("§7Player thresholds: §aEnabled"));
        }

        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§7Select a new multiplier below"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    // ===========================================================
    // ITEM CREATION - AUTO DAYS MENU
    // ===========================================================

    private ItemStack createAutoDaysHeader() {
        // The mode line reads selectedThresholdMode, while the multiplier shown in normal mode is
        // the saved automatic multiplier from eventData.
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§b§lSelect Days");

        NBTTagList lore = new NBTTagList();
        if (selectedThresholdMode) {
            lore.func_74742_a(new NBTTagString("§7Mode: §bThreshold §8(dynamic)"));
        } else {
            lore.func_74742_a(new NBTTagString("§7Multiplier: §f" + String.format("%.2fx", eventData.getAutoMultiplier())));
        }
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§7Click days to toggle them."));
        lore.func_74742_a(new NBTTagString("§aGreen §7= enabled"));
        lore.func_74742_a(new NBTTagString("§7Gray = disabled"));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§7Changes are saved instantly."));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createDayItem(int index) {
        if (index < 0 || index >= DAY_ORDER.length) {
            return createDecorativeItem(7);
        }

        // The index maps through DAY_ORDER to a Calendar constant, so index 0 asks eventData about
        // MONDAY.
        int calendarDay = DAY_ORDER[index];
        boolean enabled = eventData.isAutoDayEnabled(calendarDay);

        // The enabled state drives both the wool colour and the name colour, so the two always
        // agree.
        int woolColor = enabled ? 5 : 7; // Lime or Gray
        ItemStack item = new ItemStack(Blocks.field_150325_L, 1, woolColor);

        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        String nameColor = enabled ? "§a" : "§7";
        display.func_74778_a("Name", nameColor + "§l" + DAY_LABELS[index]);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString(enabled ? "§aEnabled" : "§7Disabled"));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§eClick to toggle"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Combines the selected mode with the configured automatic start time and duration, shown
     * exactly as they are stored in the config.
     */
    private ItemStack createAutoDaysInfoItem() {
        ItemStack item = new ItemStack(Items.field_151121_aF); // Paper
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§b§lAutomatic Event Info");

        NBTTagList lore = new NBTTagList();
        if (selectedThresholdMode) {
            lore.func_74742_a(new NBTTagString("§7Mode: §bThreshold"));
            lore.func_74742_a(new NBTTagString("§7Multiplier scales with player count"));
        } else {
            lore.func_74742_a(new NBTTagString("§7Mode: §eNormal"));
            lore.func_74742_a(new NBTTagString("§7Multiplier: §f" + String.format("%.2fx", eventData.getAutoMultiplier())));
        }
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§7Auto events start at: §f" + XPEventsConfig.autoEventStartTime));
        lore.func_74742_a(new NBTTagString("§7Duration: §f" + XPEventsConfig.autoEventDurationHours + "h"));

        // Threshold lines appear only in threshold mode with a non-empty threshold map, listed in
        // the map's own iteration order.
        if (selectedThresholdMode && !XPEventsConfig.playerThresholds.isEmpty()) {
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("§7Player Thresholds:"));
            for (Map.Entry<Integer, Double> entry : XPEventsConfig.playerThresholds.entrySet()) {
                lore.func_74742_a(new NBTTagString("§8  " + entry.getKey() + "+ players §f→ " + String.format("%.2fx", entry.getValue())));
            }
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    // ===========================================================
    // ITEM CREATION - HELPERS
    // ===========================================================

    private ItemStack createNowDurationInfoItem() {
        // Reads the temporary selections, so it shows the choice in progress rather than any saved
        // automatic setting.
        ItemStack item = new ItemStack(Items.field_151121_aF);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§a§lEvent Info");

        NBTTagList lore = new NBTTagList();
        if (selectedThresholdMode) {
            lore.func_74742_a(new NBTTagString("§7Mode: §bThreshold"));
            lore.func_74742_a(new NBTTagString("§7Multiplier scales with player count"));
        } else {
            lore.func_74742_a(new NBTTagString("§7Mode: §eNormal"));
            lore.func_74742_a(new NBTTagString("§7Multiplier: §f" + String.format("%.2fx", selectedMultiplier)));
        }

        // The same threshold listing as the automatic info item, shown only in threshold mode with
        // a non-empty map.
        if (selectedThresholdMode && !XPEventsConfig.playerThresholds.isEmpty()) {
            lore.func_74742_a(new NBTTagString(""));
            lore.func_74742_a(new NBTTagString("§7Player Thresholds:"));
            for (Map.Entry<Integer, Double> entry : XPEventsConfig.playerThresholds.entrySet()) {
                lore.func_74742_a(new NBTTagString("§8  " + entry.getKey() + "+ players §f→ " + String.format("%.2fx", entry.getValue())));
            }
        }

        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§7Select a duration below"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createAutoSettingsSavedItem() {
        // Static text that doesn't depend on eventData.
        ItemStack item = new ItemStack(Items.field_151099_bA);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§a§lSettings Auto-Saved");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("§7All changes are saved"));
        lore.func_74742_a(new NBTTagString("§7automatically when you toggle days."));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createAutoTypeHeader() {
        // A fixed header; the state is shown by the buttons and the info item beside it.
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§b§lAutomatic Event Mode");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("§7Choose how the multiplier is determined"));
        lore.func_74742_a(new NBTTagString("§7for automatic XP events."));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§eSelect a mode below"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createNowTypeHeader() {
        // A fixed header for the start-now type screen.
        ItemStack item = new ItemStack(Items.field_151156_bN);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§a§lStart Event - Select Mode");

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("§7Choose how the multiplier is determined"));
        lore.func_74742_a(new NBTTagString("§7for this XP event."));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§eSelect a mode below"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Even though it sits on the start-now type screen, the mode line reads eventData's automatic
     * threshold flag.
     */
    private ItemStack createCurrentNowModeItem() {
        ItemStack item = new ItemStack(Items.field_151121_aF);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§a§lMode Info");

        NBTTagList lore = new NBTTagList();
        if (eventData.isAutoEventThresholdMode()) {
            lore.func_74742_a(new NBTTagString("§7Current auto: §bThreshold"));
            lore.func_74742_a(new NBTTagString("§7Multiplier scales with player count"));
        } else {
            lore.func_74742_a(new NBTTagString("§7Current auto: §eNormal"));
            lore.func_74742_a(new NBTTagString("§7Choose a fixed multiplier"));
        }
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§7Select a mode to proceed"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * The button colour is fixed; only the "(Active)" marker in its name changes with state.
     */
    private ItemStack createThresholdButton() {
        ItemStack item = new ItemStack(Blocks.field_150325_L, 1, 3); // Light blue
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        // The marker follows the saved automatic mode, so this button and the normal button never
        // both show "(Active)".
        boolean currentlyActive = eventData.isAutoEventThresholdMode();
        String indicator = currentlyActive ? " §a(Active)" : "";
        display.func_74778_a("Name", "§b§lThreshold Mode" + indicator);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("§7The multiplier scales dynamically"));
        lore.func_74742_a(new NBTTagString("§7based on online player count."));
        lore.func_74742_a(new NBTTagString(""));

        // The configured thresholds are listed only when the map is non-empty; otherwise the lore
        // goes straight to the click prompt.
        if (!XPEventsConfig.playerThresholds.isEmpty()) {
            lore.func_74742_a(new NBTTagString("§7Configured thresholds:"));
            for (Map.Entry<Integer, Double> entry : XPEventsConfig.playerThresholds.entrySet()) {
                lore.func_74742_a(new NBTTagString("§8  " + entry.getKey() + "+ players §f→ " + String.format("%.2fx", entry.getValue())));
            }
            lore.func_74742_a(new NBTTagString(""));
        }
        lore.func_74742_a(new NBTTagString("§eClick to select"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    private ItemStack createNormalButton() {
        ItemStack item = new ItemStack(Blocks.field_150325_L, 1, 4); // Yellow
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();

        // This reads the opposite of the threshold button's flag, so exactly one of the two
        // buttons carries the marker.
        boolean currentlyActive = !eventData.isAutoEventThresholdMode();
        String indicator = currentlyActive ? " §a(Active)" : "";
        display.func_74778_a("Name", "§e§lNormal Mode" + indicator);

        NBTTagList lore = new NBTTagList();
        lore.func_74742_a(new NBTTagString("§7Use a fixed multiplier for"));
        lore.func_74742_a(new NBTTagString("§7automatic XP events."));
        lore.func_74742_a(new NBTTagString(""));
        // Always shows the saved automatic multiplier, whichever type screen the button appears
        // on.
        lore.func_74742_a(new NBTTagString("§7Current: §f" + String.format("%.2fx", eventData.getAutoMultiplier())));
        lore.func_74742_a(new NBTTagString(""));
        lore.func_74742_a(new NBTTagString("§eClick to select"));

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Shows the saved automatic mode and days; in normal mode it also shows the fixed multiplier.
     */
    private ItemStack createCurrentAutoModeItem() {
        ItemStack item = new ItemStack(Items.field_151121_aF);
        NBTTagCompound tag = new NBTTagCompound();
        NBTTagCompound display = new NBTTagCompound();
        display.func_74778_a("Name", "§b§lCurrent Mode");

        NBTTagList lore = new NBTTagList();
        if (eventData.isAutoEventThresholdMode()) {
            lore.func_74742_a(new NBTTagString("§7Mode: §bThreshold"));
            lore.func_74742_a(new NBTTagString("§7Multiplier scales with player count"));
        } else {
            lore.func_74742_a(new NBTTagString("§7Mode: §eNormal"));
            lore.func_74742_a(new NBTTagString("§7Fixed multiplier: §f" + String.format("%.2fx", eventData.getAutoMultiplier())));
        }

        lore.func_74742_a(new NBTTagString(""));
        Set<Integer> days = eventData.getAutoDays();
        if (!days.isEmpty()) {
            lore.func_74742_a(new NBTTagString("§7Active days:"));
            for (int day : DAY_ORDER) {
                String indicator = days.contains(day) ? "§a✔ " : "§c✘ ";
                lore.func_74742_a(new NBTTagString(indicator + "§7" + XPEventData.getDayName(day)));
            }
        } else {
            lore.func_74742_a(new NBTTagString("§7No days configured yet"));
        }

        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        item.func_77982_d(tag);
        return item;
    }

    /**
     * Paints length panes from startSlot. The number of filled panes is the rounded share of
     * progress, and all filled panes share one colour chosen from the overall progress; the rest
     * are grey. Every pane carries the same name and lore, showing the percentage elapsed and the
     * time remaining.
     */
    private void createProgressBar(int startSlot, int length, XPEventData.ActiveXPEvent event) {
        double progress = event.getProgress();
        // Rounded, not truncated. With progress 0.42 and length 9, 3.78 rounds to 4 filled panes.
        // A progress above 1 fills every pane, because the loop is still capped by length.
        int filledSlots = (int) Math.round(progress * length);

        for (int i = 0; i < length; i++) {
            int slot = startSlot + i;
            // The main menu passes 36 and 9, which ends exactly at slot 44, so this break only
            // matters if a longer bar is requested.
            if (slot >= NAV_ROW_START) break; // Don't overwrite nav row

            int color;
            if (i < filledSlots) {
                // The colour bands use progress, not the pane index: 0.42 gives lime, 0.6 yellow,
                // 0.8 orange, and 0.9 or more red.
                if (progress < 0.5) {
                    color = 5;  // Lime
                } else if (progress < 0.75) {
                    color = 4;  // Yellow
                } else if (progress < 0.9) {
                    color = 1;  // Orange
                } else {
                    color = 14; // Red
                }
            } else {
                color = 7; // Gray
            }

            ItemStack pane = new ItemStack(Blocks.field_150397_co, 1, color);
            NBTTagCompound tag = new NBTTagCompound();
            NBTTagCompound display = new NBTTagCompound();
            // Truncated, while the fill is rounded, so 0.427 shows 42% next to 4 filled panes of
            // 9.
            int percent = (int) (progress * 100);
            display.func_74778_a("Name", "§7Time Elapsed: §f" + percent + "%");
            NBTTagList lore = new NBTTagList();
            lore.func_74742_a(new NBTTagString("§7Remaining: §f" + XPEventData.formatDuration(event.getTimeRemaining())));
            display.func_74782_a("Lore", lore);
            tag.func_74782_a("display", display);
            pane.func_77982_d(tag);

            displayedItems[slot] = pane;
        }
    }

    /**
     * A plain pane with a blank name; the colour argument becomes the stack's metadata.
     */
    private ItemStack createDecorativeItem(int color) {
        ItemStack item = new ItemStack(Blocks.field_150397_co, 1, color);
        item.func_151001_c(" ");
        return item;
    }

    // ===========================================================
    // HOUSEKEEPING
    // ===========================================================

    private void clearDisplay() {
        // Nulls every slot, including the navigation row, which the loaders always rebuild at the
        // end; func_70301_a hands these nulls back as empty slots.
        for (int i = 0; i < TOTAL_SLOTS; i++) {
            displayedItems[i] = null;
        }
    }

    /**
     * Rebuilds the whole last row from the prebuilt items. infoItem must already be up to date,
     * which is why every loader calls updateInfoItem just before this.
     */
    private void setupNavigationRow(boolean showBack) {
        for (int i = NAV_ROW_START; i < TOTAL_SLOTS; i++) {
            // Each slot gets its own result of func_77946_l instead of sharing one filler stack
            // across nine slots.
            displayedItems[i] = fillerItem.func_77946_l();
        }

        if (showBack) {
            // The back button appears only when asked for; every loader except the main one passes
            // true.
            displayedItems[BACK_SLOT] = backItem.func_77946_l();
        }
        displayedItems[INFO_SLOT] = infoItem.func_77946_l();
        displayedItems[REFRESH_SLOT] = refreshItem.func_77946_l();
    }

    // ===========================================================
    // GETTERS / SETTERS
    // ===========================================================

    public String getCurrentMode() {
        // Updated only by the loaders, so it names the screen last built.
        return currentMode;
    }

    public double getSelectedMultiplier() {
        return selectedMultiplier;
    }

    /**
     * No range check is made; any value, including 0 or a negative, is stored and later printed by
     * the duration screens.
     */
    public void setSelectedMultiplier(double multiplier) {
        this.selectedMultiplier = multiplier;
    }

    public boolean isSelectedThresholdMode() {
        return selectedThresholdMode;
    }

    /**
     * Read by the start-now duration screens and the automatic days screens when they choose which
     * lore lines to show.
     */
    public void setSelectedThresholdMode(boolean thresholdMode) {
        this.selectedThresholdMode = thresholdMode;
    }

    public XPEventData getEventData() {
        return eventData;
    }

    public EntityPlayerMP getViewer() {
        return viewer;
    }

    public UUID getViewerUUID() {
        return viewerUUID;
    }

    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public int func_70302_i_() {
        // Always 54, matching the size of displayedItems.
        return TOTAL_SLOTS;
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        // Out-of-range slots return null rather than throwing from the array.
        if (slot < 0 || slot >= TOTAL_SLOTS) return null;
        return displayedItems[slot];
    }

    @Override
    public ItemStack func_70298_a(int slot, int amount) {
        return null; // No items can be removed
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        // Like the removal above, this always returns null and leaves displayedItems unchanged.
        return null;
    }

    /**
     * Writes are ignored, so slot contents change only through the loaders.
     */
    @Override
    public void func_70299_a(int slot, ItemStack stack) {
    }

    @Override
    public String func_145825_b() {
        return "XP Event Manager";
    }

    @Override
    public boolean func_145818_k_() {
        // Always true, paired with the fixed title string above.
        return true;
    }

    @Override
    public int func_70297_j_() {
        // A constant 64 that doesn't depend on the slot contents.
        return 64;
    }

    /**
     * Empty body; nothing here needs to run when this is called.
     */
    @Override
    public void func_70296_d() {
    }

    /**
     * Both conditions must hold: the inventory has been opened through func_70295_k_ and not yet
     * closed, and the player's UUID equals the captured viewer's.
     */
    @Override
    public boolean func_70300_a(EntityPlayer player) {
        return isOpen && player.func_110124_au().equals(viewerUUID);
    }

    @Override
    public void func_70295_k_() {
        // Setting the flag here is what lets func_70300_a start returning true.
        isOpen = true;
    }

    @Override
    public void func_70305_f() {
        // Clearing the flag makes func_70300_a return false again, even for the original viewer.
        isOpen = false;
    }

    @Override
    public boolean func_94041_b(int slot, ItemStack stack) {
        // Returns false for every slot and stack, matching the ignored writes above.
        return false;
    }
}
