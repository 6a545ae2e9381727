// Stand-in for Minecraft 1.7.10's EntityPlayer: profile, inventory and open container (null: no window open).
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.inventory.Container;
import net.minecraft.world.World;

public abstract class EntityPlayer extends Entity implements ICommandSender {
    public InventoryPlayer field_71071_by = new InventoryPlayer(this);
    public Container field_71070_bA;
    private final GameProfile profile;

    /**
     * Minecraft's constructor also places the player at the world spawn; this stub sets no
     * position.
     */
    public EntityPlayer(World world, GameProfile profile) {
        this.field_70170_p = world;
        this.profile = profile;
        this.uniqueId = profile.getId();
    }

    public GameProfile func_146103_bH() {
        return profile;
    }

    public String func_70005_c_() {
        return profile.getName();
    }
}
