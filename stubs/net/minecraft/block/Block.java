// Stand-in for Minecraft 1.7.10's Block: a kind of block, by name.
package net.minecraft.block;

public class Block {
    public final String name;

    public Block(String name) {
        this.name = name;
    }
}
