// Stand-in for Minecraft 1.7.10's ItemStack: an item, or a block with its colour, and an NBT tag.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;

public class ItemStack {
    private final String kind;
    private NBTTagCompound tag;

    public ItemStack(Item item) {
        this.kind = item.name;
    }

    public ItemStack(Block block, int size, int meta) {
        this.kind = block.name + ":" + meta;
    }

    private ItemStack(String kind) {
        this.kind = kind;
    }

    public ItemStack func_151001_c(String displayName) {
        if (tag == null) {
            tag = new NBTTagCompound();
        }
        NBTTagCompound display = tag.func_74775_l("display");
        display.func_74778_a("Name", displayName);
        tag.func_74782_a("display", display);
        return this;
    }

    public void func_77982_d(NBTTagCompound tag) {
        this.tag = tag;
    }

    public NBTTagCompound func_77978_p() {
        return tag;
    }

    public ItemStack func_77946_l() {
        ItemStack copy = new ItemStack(kind);
        // Shares the tag, unlike Minecraft, which gives the copy its own copy of it.
        copy.tag = tag;
        return copy;
    }

    /** The display/Name of its tag, or the kind's name. */
    public String func_82833_r() {
        String name = tag == null ? "" : tag.func_74775_l("display").func_74779_i("Name");
        return name.isEmpty() ? kind : name;
    }
}
