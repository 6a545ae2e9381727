// Stand-in for Minecraft 1.7.10's S2DPacketOpenWindow: opens a window on the client.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class S2DPacketOpenWindow extends Packet {
    private final int windowId;
    private final String title;
    private final int slotCount;

    /**
     * inventoryType and useTitle are ignored; Minecraft's packet carries them.
     */
    public S2DPacketOpenWindow(int windowId, int inventoryType, String title, int slotCount, boolean useTitle) {
        this.windowId = windowId;
        this.title = title;
        this.slotCount = slotCount;
    }

    @Override
    public String toString() {
        return "open window " + windowId + ": " + title + " (" + slotCount + " slots)";
    }
}
