// Stand-in for Minecraft 1.7.10's ICrafting: whoever a container sends its contents to.
package net.minecraft.inventory;

import java.util.List;

import net.minecraft.item.ItemStack;

public interface ICrafting {
    void func_71110_a(Container container, List<ItemStack> items);
}
