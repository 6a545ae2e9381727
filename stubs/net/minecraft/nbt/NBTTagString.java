// Stand-in for Minecraft 1.7.10's NBTTagString: a text tag.
package net.minecraft.nbt;

public class NBTTagString extends NBTBase {
    final String data;

    public NBTTagString(String data) {
        this.data = data;
    }
}
