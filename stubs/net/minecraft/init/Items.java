// Stand-in for Minecraft 1.7.10's Items: the items the mod's GUI shows.
package net.minecraft.init;

import net.minecraft.item.Item;

public class Items {
    /**
     * Minecraft looks these up in the item registry; here each is a new named Item.
     */
    public static final Item field_151032_g = new Item("arrow");
    public static final Item field_151114_aO = new Item("glowstone_dust");
    public static final Item field_151156_bN = new Item("nether_star");
    public static final Item field_151062_by = new Item("experience_bottle");
    public static final Item field_151166_bC = new Item("emerald");
    public static final Item field_151113_aN = new Item("clock");
    public static final Item field_151137_ax = new Item("redstone");
    public static final Item field_151121_aF = new Item("paper");
    public static final Item field_151099_bA = new Item("written_book");
}
