// Stand-in for Minecraft 1.7.10's NBTTagList: a list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class NBTTagList extends NBTBase {
    private final List<NBTBase> tags = new ArrayList<NBTBase>();

    public void func_74742_a(NBTBase tag) {
        tags.add(tag);
    }

    public int func_74745_c() {
        return tags.size();
    }

    /** The text of the string tag at that index, or "". */
    public String func_150307_f(int index) {
        // An index out of range throws here; Minecraft returns "".
        NBTBase tag = tags.get(index);
        return tag instanceof NBTTagString ? ((NBTTagString) tag).data : "";
    }
}
