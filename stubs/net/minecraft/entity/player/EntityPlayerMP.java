// Stand-in for Minecraft 1.7.10's EntityPlayerMP: a connected player; what reaches them is printed (items with their lore).
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.List;

import net.minecraft.inventory.Container;
import net.minecraft.inventory.ICrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

public class EntityPlayerMP extends EntityPlayer implements ICrafting {
    public NetHandlerPlayServer field_71135_a = new NetHandlerPlayServer(this);
    public int field_71139_cq;

    public EntityPlayerMP(World world, GameProfile profile) {
        super(world, profile);
    }

    public void func_71117_bO() {
        field_71139_cq = field_71139_cq % 100 + 1;
    }

    /** Closes the open container. */
    public void func_71128_l() {
        if (field_71070_bA != null) {
            field_71070_bA.func_75134_a(this);
        }
        field_71070_bA = null;
    }

    /** Closes the player's screen. */
    public void func_71053_j() {
        // Minecraft sends a close-window packet to the client here; this stub only prints a line
        // before closing the container.
        MinecraftServer.func_71276_C().print("[window closed for " + func_70005_c_() + "]");
        func_71128_l();
    }

    public void func_145747_a(IChatComponent message) {
        MinecraftServer.func_71276_C().print("[to " + func_70005_c_() + "] " + message.func_150260_c());
    }

    /**
     * Minecraft sends the window's items in one packet; this stub prints each non-empty slot's
     * name and lore.
     */
    public void func_71110_a(Container container, List<ItemStack> items) {
        MinecraftServer server = MinecraftServer.func_71276_C();
        server.print("[chest of " + func_70005_c_() + "]");
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack != null) {
                String line = slot + ": " + stack.func_82833_r();
                NBTTagList lore = stack.func_77978_p() == null ? new NBTTagList()
                    : stack.func_77978_p().func_74775_l("display").func_150295_c("Lore", 8);
                for (int i = 0; i < lore.func_74745_c(); i++) {
                    line += " | " + lore.func_150307_f(i);
                }
                server.print(line);
            }
        }
    }
}
