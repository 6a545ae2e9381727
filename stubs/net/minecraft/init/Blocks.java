// Stand-in for Minecraft 1.7.10's Blocks: the blocks the mod's GUI shows.
package net.minecraft.init;

import net.minecraft.block.Block;

public class Blocks {
    public static final Block field_150397_co = new Block("stained_glass_pane");
    public static final Block field_150325_L = new Block("wool");
}
