// Stand-in for Minecraft 1.7.10's NetHandlerPlayServer: a player's connection; sent packets are printed.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

public class NetHandlerPlayServer {
    private final EntityPlayerMP player;

    public NetHandlerPlayServer(EntityPlayerMP player) {
        this.player = player;
    }

    public void func_147359_a(Packet packet) {
        MinecraftServer.func_71276_C().print("[packet to " + player.func_70005_c_() + "] " + packet);
    }
}
