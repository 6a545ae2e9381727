/*
 * Turns a six-row chest screen into a click-driven menu for XP events. Every slot is locked, so
 * clicks never move items; instead they are routed by slot position and by the inventory's current
 * mode string to a handler. Clicks on the bottom row go to back or refresh in any mode. Other
 * clicks walk a small chain of menus, main to now or auto type to multiplier to duration or days,
 * and threshold mode skips the multiplier step. Handlers keep selections on XPEventInventory,
 * change event state through XPEventData, report in chat and by sound, then reload a menu to
 * redraw. Closing the container closes the inventory and drops the session from XPEventGUIManager.
 */
package eltabex.gui;

import java.util.Calendar;
import java.util.TimeZone;

import eltabex.command.CommandXPEvent;
import eltabex.config.XPEventsConfig;
import eltabex.data.XPEventData;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

/**
 * Container (server-side handler) for the XP Event GUI.
 * Handles all item interactions and menu navigation.
 */
public class XPEventContainer extends Container {
    
    /**
     * Menu state shared by every handler: its mode string picks the click handler, and its
     * selected threshold mode and multiplier carry choices from one menu to the next.
     */
    private final XPEventInventory xpEventInventory;
    private final EntityPlayerMP player;
    
    public XPEventContainer(InventoryPlayer playerInv, XPEventInventory xpEventInventory) {
        this.xpEventInventory = xpEventInventory;
        this.player = (EntityPlayerMP) playerInv.field_70458_d;
        
        // Add chest slots (6 rows)
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                // Row-major index, e.g. row 2 col 3 gives slot 21; x and y step 18 pixels per
                // cell, so the grid spans x 8 to 152 and y 18 to 108.
                int slotIndex = col + row * 9;
                int x = 8 + col * 18;
                int y = 18 + row * 18;
                // Every slot in this container is a LockedSlot, the player's own included, and its
                // overrides below return the same refusing values for any stack or player.
                this.func_75146_a(new LockedSlot(xpEventInventory, slotIndex, x, y));
            }
        }
        
        // Add player inventory (main 3 rows)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int x = 8 + col * 18;
                int y = 140 + row * 18;
                // Offset by 9 because player indices 0 to 8 are the hotbar, added separately
                // below; e.g. row 1 col 0 reads player slot 18 and sits at y 158.
                this.func_75146_a(new LockedSlot(playerInv, col + row * 9 + 9, x, y));
            }
        }
        
        // Add player hotbar
        for (int col = 0; col < 9; col++) {
            int x = 8 + col * 18;
            // A 22-pixel step from the last main row at y 176, which leaves a gap between the two
            // blocks.
            int y = 198;
            this.func_75146_a(new LockedSlot(playerInv, col, x, y));
        }
    }
    
    @Override
    public boolean func_75145_c(EntityPlayer player) {
        // Both must hold, so once the inventory is closed, whether from here or from
        // XPEventGUIManager, this returns false whoever asks.
        return xpEventInventory.isOpen() && xpEventInventory.func_70300_a(player);
    }
    
    @Override
    public ItemStack func_75144_a(int slotId, int clickedButton, int mode, EntityPlayer player) {
        // Clicks that arrive after the inventory has closed are dropped with no effect.
        if (!xpEventInventory.isOpen()) {
            return null;
        }
        
        // slotId 0-53 are chest slots (6 rows x 9 columns)
        if (slotId >= 0 && slotId < XPEventInventory.TOTAL_SLOTS) {
            Slot slot = (Slot) this.field_75151_b.get(slotId);
            // Confirms that the slot at this id belongs to the menu inventory and not to the
            // player before acting; clickedButton and mode are not used further, so any button or
            // click mode on a menu slot triggers the same action.
            if (slot != null && slot.field_75224_c == xpEventInventory) {
                handleSlotClick(slotId, clickedButton, (EntityPlayerMP) player);
                // Returns null on every path, so no click ever yields a stack to move or place.
                return null;
            }
        }
        
        // Allow player inventory interaction (returns empty) but doesn't do anything
        // Player cannot move items
        return null;
    }
    
    /**
     * Handles a click on a chest slot
     */
    private void handleSlotClick(int slotIndex, int clickedButton, EntityPlayerMP player) {
        // Read once before dispatch; a handler may load another menu and so change the mode, but
        // this click is still handled by the menu it was made on.
        String currentMode = xpEventInventory.getCurrentMode();
        
        // Navigation buttons (45-53) work in all modes
        if (slotIndex >= XPEventInventory.NAV_ROW_START) {
            // Checked before the mode switch, so no menu handler ever sees a slot at or past
            // NAV_ROW_START.
            handleNavigationClick(slotIndex, player);
            return;
        }
        
        // Mode-specific handling
        switch (currentMode) {
            case "main":
                handleMainMenuClick(slotIndex, player);
                break;
            case "now_type":
                handleNowTypeClick(slotIndex, player);
                break;
            case "now_multiplier":
                handleNowMultiplierClick(slotIndex, player);
                break;
            case "now_duration":
                handleNowDurationClick(slotIndex, player);
                break;
            case "auto_type":
                handleAutoTypeClick(slotIndex, player);
                break;
            case "auto_multiplier":
                handleAutoMultiplierClick(slotIndex, player);
                break;
            case "auto_days":
                handleAutoDaysClick(slotIndex, player);
                break;
        }
    }
    
    /**
     * Handles navigation button clicks (bottom row)
     */
    private void handleNavigationClick(int slotIndex, EntityPlayerMP player) {
        // Only the back and refresh slots act; any other slot in the navigation row is ignored
        // without a sound.
        switch (slotIndex) {
            case XPEventInventory.BACK_SLOT: // Back button
                handleBackButton(player);
                playClickSound(player);
                break;
            case XPEventInventory.REFRESH_SLOT: // Refresh button
                refreshCurrentView();
                playClickSound(player);
                break;
        }
    }
    
    /**
     * Handles back button - navigates to the appropriate parent menu
     */
    private void handleBackButton(EntityPlayerMP player) {
        String mode = xpEventInventory.getCurrentMode();
        
        // Parents mirror the forward path; main and any unknown mode both land on the main menu.
        switch (mode) {
            case "now_type":
            case "auto_type":
                // From type selection, go back to main (both modes use same)
                xpEventInventory.loadMainMenu();
                break;
            case "now_multiplier":
                // From now multiplier selection, go back to now_type
                xpEventInventory.loadNowTypeMenu();
                break;
            case "now_duration":
                // From now duration, go back to type or multiplier depending on mode
                if (xpEventInventory.isSelectedThresholdMode()) {
                    xpEventInventory.loadNowTypeMenu();
                } else {
                    xpEventInventory.loadNowMultiplierMenu();
                }
                break;
            case "auto_multiplier":
                // From auto multiplier, go back to auto_type
                xpEventInventory.loadAutoTypeMenu();
                break;
            case "auto_days":
                // From auto days, go back to type or multiplier depending on mode
                if (xpEventInventory.isSelectedThresholdMode()) {
                    xpEventInventory.loadAutoTypeMenu();
                } else {
                    xpEventInventory.loadAutoMultiplierMenu();
                }
                break;
            default:
                // For any other mode, go back to main
                xpEventInventory.loadMainMenu();
                break;
        }
    }
    
    /**
     * Refreshes the current view
     */
    private void refreshCurrentView() {
        // Reloads the same menu so it redraws from current state; an unknown mode leaves the view
        // unchanged.
        String mode = xpEventInventory.getCurrentMode();
        switch (mode) {
            case "main":
                xpEventInventory.loadMainMenu();
                break;
            case "now_type":
                xpEventInventory.loadNowTypeMenu();
                break;
            case "now_multiplier":
                xpEventInventory.loadNowMultiplierMenu();
                break;
            case "now_duration":
                xpEventInventory.loadNowDurationMenu();
                break;
            case "auto_type":
                xpEventInventory.loadAutoTypeMenu();
                break;
            case "auto_multiplier":
                xpEventInventory.loadAutoMultiplierMenu();
                break;
            case "auto_days":
                xpEventInventory.loadAutoDaysMenu();
                break;
        }
    }
    
    /**
     * Handles clicks on the main menu
     */
    private void handleMainMenuClick(int slotIndex, EntityPlayerMP player) {
        // Only slots 20, 24 and 31 act on the main menu; every other slot is ignored.
        switch (slotIndex) {
            case 20: // Now Event button
                xpEventInventory.loadNowTypeMenu();
                playClickSound(player);
                break;
            case 24: // Auto Event button
                xpEventInventory.loadAutoTypeMenu();
                playClickSound(player);
                break;
            case 31: // Stop Event button
                XPEventData eventData = xpEventInventory.getEventData();
                // stopEvent reports whether there was an event to stop. Only then do the chat
                // message, the optional broadcast and the menu reload happen; otherwise just the
                // fail sound plays.
                if (eventData.stopEvent()) {
                    player.func_145747_a(new ChatComponentText(
                            EnumChatFormatting.GREEN + "[XP Event] Active event stopped."
                    ));
                    // The end broadcast depends on the config flag; the clicking player gets the
                    // chat line either way.
                    if (XPEventsConfig.announceEventEnd) {
                        CommandXPEvent.broadcastEventEnd();
                    }
                    // Refresh main menu
                    xpEventInventory.loadMainMenu();
                    playClickSound(player);
                } else {
                    // No event was active
                    playFailSound(player);
                }
                break;
        }
    }
    
    // ==================== NOW EVENT HANDLERS ====================
    
    /**
     * Handles clicks on the Now Event type selection menu
     */
    private void handleNowTypeClick(int slotIndex, EntityPlayerMP player) {
        // Slot 21 picks threshold mode and slot 23 normal mode. Only the inventory's selection is
        // set here; XPEventData is untouched until startEventWithDuration runs.
        switch (slotIndex) {
            case 21: // Threshold mode
                xpEventInventory.setSelectedThresholdMode(true);
                // Show feedback message to confirm selection
                player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.GREEN + "[XP Event] Threshold mode selected. " +
                        EnumChatFormatting.GRAY + "Multiplier will scale with player count."
                ));
                xpEventInventory.loadNowDurationMenu(); // Go to duration selection (skip multiplier)
                playClickSound(player);
                break;
            case 23: // Normal mode
                xpEventInventory.setSelectedThresholdMode(false);
                // Show feedback message to confirm selection
                player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.GREEN + "[XP Event] Normal mode selected. " +
                        EnumChatFormatting.GRAY + "Choose a fixed multiplier."
                ));
                xpEventInventory.loadNowMultiplierMenu();
                playClickSound(player);
                break;
        }
    }
    
    /**
     * Handles clicks on the multiplier selection menu (for Now Event)
     */
    private void handleNowMultiplierClick(int slotIndex, EntityPlayerMP player) {
        // Multiplier options start at slot 20
        int multiplierIndex = slotIndex - 20;
        // Maps the clicked slot onto MULTIPLIER_OPTIONS by an offset of 20, e.g. slot 22 selects
        // entry 2; slots below 20 or past the array's end are ignored.
        if (multiplierIndex >= 0 && multiplierIndex < XPEventInventory.MULTIPLIER_OPTIONS.length) {
            double multiplier = XPEventInventory.MULTIPLIER_OPTIONS[multiplierIndex];
            // Held on the inventory until a duration is picked, when startEventWithDuration reads
            // it back.
            xpEventInventory.setSelectedMultiplier(multiplier);
            xpEventInventory.loadNowDurationMenu();
            playClickSound(player);
        }
    }
    
    /**
     * Handles clicks on the duration selection menu (for Now Event)
     */
    private void handleNowDurationClick(int slotIndex, EntityPlayerMP player) {
        // Check for "until end of" options first (slots 30-32)
        if (slotIndex >= 30 && slotIndex <= 32) {
            // Parallel arrays: slot 31 gives idx 1, which asks calculateTimeUntilEndOf for
            // "thisweek" and labels the event "Until End of This Week".
            String[] periods = {"today", "thisweek", "thismonth"};
            String[] labels = {"Today", "This Week", "This Month"};
            int idx = slotIndex - 30;
            
            long duration = XPEventInventory.calculateTimeUntilEndOf(periods[idx]);
            // A zero or negative remaining time is refused with a message and the fail sound, and
            // no event starts.
            if (duration <= 0) {
                player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.RED + "[XP Event] The event window for '" + labels[idx] + "' has already passed."
                ));
                playFailSound(player);
                return;
            }
            
            startEventWithDuration(player, duration, "Until End of " + labels[idx]);
            return;
        }
        
        // Duration options start at slot 19
        int durationIndex = slotIndex - 19;
        // Reached only for slots outside 30 to 32, which are handled first and so win over any
        // DURATION_OPTIONS entry at index 11 to 13. Slot 19 picks entry 0, and DURATION_LABELS is
        // read at the same index, so it needs at least as many entries.
        if (durationIndex >= 0 && durationIndex < XPEventInventory.DURATION_OPTIONS.length) {
            long duration = XPEventInventory.DURATION_OPTIONS[durationIndex];
            startEventWithDuration(player, duration, XPEventInventory.DURATION_LABELS[durationIndex]);
        }
    }
    
    /**
     * Helper method to start an event with the given parameters
     */
    private void startEventWithDuration(EntityPlayerMP player, long duration, String durationLabel) {
        XPEventData eventData = xpEventInventory.getEventData();
        double multiplier;
        
        if (xpEventInventory.isSelectedThresholdMode()) {
            // Calculate threshold multiplier based on current player count
            int onlinePlayers = MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.size();
            // Threshold mode ignores any selected multiplier. It passes the number of players in
            // the server's player list, with 1.0 as the base.
            multiplier = XPEventsConfig.getThresholdMultiplier(onlinePlayers, 1.0);
        } else {
            // Use the selected fixed multiplier
            multiplier = xpEventInventory.getSelectedMultiplier();
            // A selected multiplier of zero or below counts as no selection and aborts with a
            // message, so no event starts.
            if (multiplier <= 0) {
                player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.RED + "[XP Event] No multiplier selected!"
                ));
                playFailSound(player);
                return;
            }
        }
        
        boolean isThreshold = xpEventInventory.isSelectedThresholdMode();
        
        // Uses forceStartEvent, whose result is not checked, unlike the auto-day path, which calls
        // startEvent and acts only when it returns true; the third argument is false here and true
        // there.
        eventData.forceStartEvent(multiplier, duration, false, isThreshold);
        if (isThreshold) {
            player.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GREEN + "[XP Event] Started " +
                    EnumChatFormatting.AQUA + "threshold" + EnumChatFormatting.GREEN + " XP event for " +
                    EnumChatFormatting.GOLD + durationLabel + EnumChatFormatting.GREEN +
                    " (current: " + EnumChatFormatting.GOLD + String.format("%.2fx", multiplier) + EnumChatFormatting.GREEN + ")"
            ));
        } else {
            player.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GREEN + "[XP Event] Started " +
                    EnumChatFormatting.GOLD + String.format("%.2fx", multiplier) + EnumChatFormatting.GREEN +
                    " XP event for " + EnumChatFormatting.GOLD + durationLabel
            ));
        }
        
        if (XPEventsConfig.announceEventStart) {
            // The broadcast reads the multiplier back from eventData.getEffectiveMultiplier rather
            // than using the local value, so it reports what XPEventData holds after the start.
            CommandXPEvent.broadcastEventStart(eventData.getEffectiveMultiplier(), duration);
        }
        
        // Each successful start returns the viewer to the main menu; failures return earlier and
        // leave the current menu showing.
        xpEventInventory.loadMainMenu();
        playClickSound(player);
    }
    
    // ==================== AUTO EVENT HANDLERS ====================
    
    /**
     * Handles clicks on the Auto Event type selection menu
     */
    private void handleAutoTypeClick(int slotIndex, EntityPlayerMP player) {
        XPEventData eventData = xpEventInventory.getEventData();
        
        switch (slotIndex) {
            case 21: // Threshold mode
                xpEventInventory.setSelectedThresholdMode(true);
                // Unlike the Now path, the choice is written straight into XPEventData as the
                // auto-event setting. The inventory copy is still set because the back button
                // reads it from there.
                eventData.setAutoEventThresholdMode(true);
                // Show feedback message to confirm selection
                player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.GREEN + "[XP Event] Threshold mode selected. " +
                        EnumChatFormatting.GRAY + "Multiplier will scale with player count."
                ));
                xpEventInventory.loadAutoDaysMenu(); // Skip multiplier selection
                playClickSound(player);
                break;
            case 23: // Normal mode
                xpEventInventory.setSelectedThresholdMode(false);
                eventData.setAutoEventThresholdMode(false);
                // Show feedback message to confirm selection
                player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.GREEN + "[XP Event] Normal mode selected. " +
                        EnumChatFormatting.GRAY + "Choose a fixed multiplier."
                ));
                xpEventInventory.loadAutoMultiplierMenu();
                playClickSound(player);
                break;
        }
    }
    
    /**
     * Handles clicks on the multiplier selection menu (for Auto Event)
     */
    private void handleAutoMultiplierClick(int slotIndex, EntityPlayerMP player) {
        // Same slot-20 offset as the Now multiplier menu, but the value goes straight into
        // XPEventData as the auto multiplier, so it stays stored even if the viewer backs out of
        // the days menu.
        int multiplierIndex = slotIndex - 20;
        if (multiplierIndex >= 0 && multiplierIndex < XPEventInventory.MULTIPLIER_OPTIONS.length) {
            double multiplier = XPEventInventory.MULTIPLIER_OPTIONS[multiplierIndex];
            XPEventData eventData = xpEventInventory.getEventData();
            eventData.setAutoMultiplier(multiplier);
            
            player.func_145747_a(new ChatComponentText(
                    EnumChatFormatting.GREEN + "[XP Event] Auto multiplier set to " +
                    EnumChatFormatting.GOLD + String.format("%.2fx", multiplier)
            ));
            
            xpEventInventory.loadAutoDaysMenu();
            playClickSound(player);
        }
    }
    
    /**
     * Handles clicks on the auto days selection menu
     */
    private void handleAutoDaysClick(int slotIndex, EntityPlayerMP player) {
        // Slot 19 maps to DAY_ORDER entry 0; each entry is a Calendar day-of-week value, the same
        // numbering compared with today below.
        int dayIndex = slotIndex - 19;
        if (dayIndex >= 0 && dayIndex < XPEventInventory.DAY_ORDER.length) {
            int calendarDay = XPEventInventory.DAY_ORDER[dayIndex];
            XPEventData eventData = xpEventInventory.getEventData();
            
            // Flips the day and returns its new state, so one slot both enables and disables.
            boolean nowEnabled = eventData.toggleAutoDay(calendarDay);
            String dayName = XPEventData.getDayName(calendarDay);
            
            if (nowEnabled) {
                player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.GREEN + "[XP Event] " + dayName + " enabled for auto events."
                ));
                
                // Check if today is this day and start event
                int currentDay = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DAY_OF_WEEK);
                // Enabling the current day can start an event at once, but only if none is running
                // and auto events are on in config; today is taken in the JVM's default time zone.
                if (calendarDay == currentDay && !eventData.isEventActive()) {
                    if (XPEventsConfig.enableAutoEvents) {
                        double multiplier = eventData.getAutoMultiplier();
                        // Thresholds apply only when both the stored auto mode and the config
                        // switch allow them. Here the auto multiplier is the base for scaling,
                        // whereas the Now path passes 1.0.
                        boolean useThresholds = eventData.isAutoEventThresholdMode() && XPEventsConfig.enablePlayerThresholds;
                        
                        if (useThresholds) {
                            int onlinePlayers = MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.size();
                            multiplier = XPEventsConfig.getThresholdMultiplier(onlinePlayers, multiplier);
                        }
                        
                        long duration = eventData.calculateAutoEventDuration();
                        
                        // Duration is checked first, so a zero or negative length never reaches
                        // startEvent; if startEvent returns false, no message or broadcast is
                        // sent.
                        if (duration > 0 && eventData.startEvent(multiplier, duration, true, useThresholds)) {
                            player.func_145747_a(new ChatComponentText(
                                    EnumChatFormatting.GREEN + "[XP Event] Today is " + dayName + "! Auto event started: " +
                                    EnumChatFormatting.GOLD + String.format("%.2fx", multiplier) +
                                    EnumChatFormatting.GREEN + " for " + XPEventData.formatDuration(duration)
                            ));
                            
                            if (XPEventsConfig.announceEventStart) {
                                // Broadcasts the locally computed multiplier, unlike
                                // startEventWithDuration, which reads it back from XPEventData.
                                CommandXPEvent.broadcastEventStart(multiplier, duration);
                            }
                        }
                    }
                }
            } else {
                // Disabling a day only reports the change; nothing here stops an event already
                // running.
                player.func_145747_a(new ChatComponentText(
                        EnumChatFormatting.YELLOW + "[XP Event] " + dayName + " disabled for auto events."
                ));
            }
            
            // Refresh the menu
            xpEventInventory.loadAutoDaysMenu();
            playClickSound(player);
        }
    }
    
    // ==================== HELPER METHODS ====================
    
    /**
     * Plays a click sound for feedback
     */
    private void playClickSound(EntityPlayer player) {
        // Half volume at pitch 1.0 for accepted actions; the fail sound uses a different sound at
        // pitch 0.5, so the two are easy to tell apart.
        player.field_70170_p.func_72956_a(player, "random.click", 0.5f, 1.0f);
    }
    
    /**
     * Plays a fail sound when an action cannot be performed
     */
    private void playFailSound(EntityPlayer player) {
        // Played for refused actions: stopping when no event is active, a time window that has
        // already passed, or a missing multiplier.
        player.field_70170_p.func_72956_a(player, "note.bass", 0.5f, 0.5f);
    }
    
    @Override
    public ItemStack func_82846_b(EntityPlayer player, int slotIndex) {
        // Prevent shift-clicking items (no item movement allowed)
        return null;
    }
    
    /**
     * Called when the container is closed
     */
    @Override
    public void func_75134_a(EntityPlayer player) {
        // The superclass close runs first. The isOpen guard then closes the inventory and drops
        // the session only once, so a session already closed by XPEventGUIManager.closeGui, which
        // removes its own map entry, is not closed again.
        super.func_75134_a(player);
        if (xpEventInventory.isOpen()) {
            xpEventInventory.func_70305_f();
            XPEventGUIManager.getInstance().onGuiClosed(xpEventInventory);
        }
    }
    
    /**
     * A slot that cannot be interacted with (for inventory display)
     */
    private static class LockedSlot extends Slot {
        public LockedSlot(IInventory inventory, int slotIndex, int x, int y) {
            super(inventory, slotIndex, x, y);
        }
        
        @Override
        public boolean func_75214_a(ItemStack stack) {
            // Returns false for every stack, so the item never changes the answer.
            return false;
        }
        
        @Override
        public boolean func_82869_a(EntityPlayer player) {
            // Returns false for every player.
            return false;
        }
        
        @Override
        public int func_75219_a() {
            // Returns zero for every slot of this class.
            return 0;
        }
    }
}
