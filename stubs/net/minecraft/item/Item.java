// Stand-in for Minecraft 1.7.10's Item: a kind of item, by name.
package net.minecraft.item;

public class Item {
    public final String name;

    public Item(String name) {
        this.name = name;
    }
}
