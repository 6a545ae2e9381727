package eltabex.gui;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import eltabex.EltaBex;
import eltabex.data.XPEventData;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S2DPacketOpenWindow;

/**
 * Singleton manager for XP Event GUI instances.
 * Handles opening/closing of sessions and refreshes all open views.
 */
public class XPEventGUIManager {
    
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static XPEventGUIManager instance;
    
    // Track open GUI sessions per player
    private final Map<UUID, XPEventInventory> openGuis;
    
    private XPEventGUIManager() {
        this.openGuis = new ConcurrentHashMap<>();
    }
    
    /**
     * Gets or creates the singleton instance
     */
    public static XPEventGUIManager getInstance() {
        if (instance == null) {
            instance = new XPEventGUIManager();
        }
        return instance;
    }
    
    /**
     * Opens the XP Event GUI for a player
     */
    public void openGui(EntityPlayerMP player, XPEventData eventData) {
        // Close any existing GUI for this player
        closeGui(player);
        
        try {
            // Create the inventory and container
            XPEventInventory xpEventInventory = new XPEventInventory(player, eventData);
            XPEventContainer container = new XPEventContainer(player.field_71071_by, xpEventInventory);
            
            // Increment the container ID and close the current container
            player.func_71117_bO();
            player.func_71128_l();
            // The id is read after the counter has been advanced, so the packet and the container
            // below share the new window id.
            int windowId = player.field_71139_cq;
            
            // Send open window packet with proper chest title
            String invName = xpEventInventory.func_145825_b();
            // Ensure the name doesn't exceed the 32 character limit
            if (invName.length() > 32) {
                // Only the first 32 characters are kept. For example, a 40-character title loses
                // its last 8.
                invName = invName.substring(0, 32);
            }
            // The slot count sent is the menu inventory's size. It must match the 54 menu slots
            // the container adds, or the client chest layout and the server slot ids will not line
            // up.
            player.field_71135_a.func_147359_a(new S2DPacketOpenWindow(
                windowId,
                0, // type 0 = chest
                invName,
                xpEventInventory.func_70302_i_(),
                true
            ));
            
            // Assign container and window ID to player
            player.field_71070_bA = container;
            // The container is attached only after the packet is sent, so the client has the
            // window before any contents arrive for this id.
            player.field_71070_bA.field_75152_c = windowId;
            
            // Register the player as a listener of the container
            player.field_71070_bA.func_75132_a(player);
            
            // Open the inventory
            xpEventInventory.func_70295_k_();
            
            // Track this GUI session
            openGuis.put(player.func_110124_au(), xpEventInventory);
            
            EltaBex.LOGGER.debug("Opened XPEvent GUI for " + player.func_70005_c_());
        } catch (Exception e) {
            EltaBex.LOGGER.error("Failed to open XPEvent GUI for " + player.func_70005_c_() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Closes the GUI for a player
     */
    public void closeGui(EntityPlayerMP player) {
        // The entry is removed before the inventory is closed, so the container's later close
        // callback finds nothing to remove.
        XPEventInventory xpEventInventory = openGuis.remove(player.func_110124_au());
        if (xpEventInventory != null && xpEventInventory.isOpen()) {
            xpEventInventory.func_70305_f();
        }
    }
    
    /**
     * Called when a GUI is closed (from container close event)
     */
    public void onGuiClosed(XPEventInventory xpEventInventory) {
        // Sessions are keyed by the viewer's UUID, matching the key used in openGui.
        openGuis.remove(xpEventInventory.getViewerUUID());
    }
    
    /**
     * Checks if a player has the XP Event GUI open
     */
    public boolean hasGuiOpen(EntityPlayerMP player) {
        return openGuis.containsKey(player.func_110124_au());
    }
    
    /**
     * Gets the open GUI for a player, if any
     */
    public XPEventInventory getOpenGui(EntityPlayerMP player) {
        return openGuis.get(player.func_110124_au());
    }
    
    /**
     * Refreshes all open GUIs
     */
    public void refreshAllGuis() {
        // An explicit iterator is used so that dead sessions can be removed while the map is being
        // walked.
        Iterator<Map.Entry<UUID, XPEventInventory>> it = openGuis.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, XPEventInventory> entry = it.next();
            XPEventInventory xpEventInventory = entry.getValue();
            EntityPlayerMP viewer = xpEventInventory.getViewer();
            
            if (viewer != null && viewer.field_71135_a != null && xpEventInventory.isOpen()) {
                // Refresh current mode
                String mode = xpEventInventory.getCurrentMode();
                // Only these modes are reloaded. The type-selection menus keep whatever they
                // currently show.
                switch (mode) {
                    case "main":
                        xpEventInventory.loadMainMenu();
                        break;
                    case "now_multiplier":
                        xpEventInventory.loadNowMultiplierMenu();
                        break;
                    case "now_duration":
                        xpEventInventory.loadNowDurationMenu();
                        break;
                    case "auto_multiplier":
                        xpEventInventory.loadAutoMultiplierMenu();
                        break;
                    case "auto_days":
                        xpEventInventory.loadAutoDaysMenu();
                        break;
                }
            } else {
                // Clean up invalid sessions
                xpEventInventory.func_70305_f();
                it.remove();
            }
        }
    }
    
    /**
     * Closes all open GUIs
     */
    public void closeAllGuis() {
        for (XPEventInventory xpEventInventory : openGuis.values()) {
            if (xpEventInventory.isOpen()) {
                xpEventInventory.func_70305_f();
                EntityPlayerMP viewer = xpEventInventory.getViewer();
                if (viewer != null) {
                    viewer.func_71053_j();
                }
            }
        }
        // The loop removes nothing, so the map is cleared in one step afterwards.
        openGuis.clear();
    }
    
    /**
     * Gets the number of open GUI sessions
     */
    public int getOpenGuiCount() {
        return openGuis.size();
    }
}
