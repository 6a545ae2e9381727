// Stand-in for Minecraft 1.7.10's Entity: its unique id and its world.
package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.world.World;

public abstract class Entity {
    public World field_70170_p;
    protected UUID uniqueId;

    public UUID func_110124_au() {
        return uniqueId;
    }
}
