// Stand-in for Minecraft 1.7.10's NBTTagCompound: named tags.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class NBTTagCompound extends NBTBase {
    private final Map<String, NBTBase> tags = new HashMap<String, NBTBase>();

    public void func_74778_a(String key, String value) {
        tags.put(key, new NBTTagString(value));
    }

    public void func_74782_a(String key, NBTBase tag) {
        tags.put(key, tag);
    }

    public String func_74779_i(String key) {
        NBTBase tag = tags.get(key);
        return tag instanceof NBTTagString ? ((NBTTagString) tag).data : "";
    }

    public NBTTagCompound func_74775_l(String key) {
        NBTBase tag = tags.get(key);
        return tag instanceof NBTTagCompound ? (NBTTagCompound) tag : new NBTTagCompound();
    }

    /**
     * The type is ignored here; Minecraft returns an empty list when the list's element type
     * differs.
     */
    public NBTTagList func_150295_c(String key, int type) {
        NBTBase tag = tags.get(key);
        return tag instanceof NBTTagList ? (NBTTagList) tag : new NBTTagList();
    }
}
