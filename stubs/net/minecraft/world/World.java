// Stand-in for Minecraft 1.7.10's World: plays sounds by printing their names.
package net.minecraft.world;

import net.minecraft.entity.Entity;
import net.minecraft.server.MinecraftServer;

public class World {
    public void func_72956_a(Entity entity, String sound, float volume, float pitch) {
        MinecraftServer.func_71276_C().print("[sound] " + sound);
    }
}
