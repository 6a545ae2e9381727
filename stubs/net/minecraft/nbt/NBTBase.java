// Stand-in for Minecraft 1.7.10's NBTBase: any NBT tag.
package net.minecraft.nbt;

public abstract class NBTBase {
}
