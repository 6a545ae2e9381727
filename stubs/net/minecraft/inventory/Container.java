// Stand-in for Minecraft 1.7.10's Container: an open window's slots; sends them to its listeners when they change.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public abstract class Container {
    public List<Slot> field_75151_b = new ArrayList<Slot>();
    public int field_75152_c;
    private final List<ItemStack> sentStacks = new ArrayList<ItemStack>();
    private final List<ICrafting> listeners = new ArrayList<ICrafting>();

    protected Slot func_75146_a(Slot slot) {
        field_75151_b.add(slot);
        sentStacks.add(null);
        return slot;
    }

    public void func_75132_a(ICrafting listener) {
        listeners.add(listener);
        func_75142_b();
    }

    /** Sends the contents to the listeners when any slot holds another stack than was last sent. */
    public void func_75142_b() {
        boolean changed = false;
        for (int i = 0; i < field_75151_b.size(); i++) {
            ItemStack stack = field_75151_b.get(i).func_75211_c();
            // Compares by identity, unlike Minecraft, which compares contents, so a stack changed
            // in place goes unsent.
            if (stack != sentStacks.get(i)) {
                sentStacks.set(i, stack);
                changed = true;
            }
        }
        if (changed) {
            for (ICrafting listener : listeners) {
                listener.func_71110_a(this, new ArrayList<ItemStack>(sentStacks));
            }
        }
    }

    public abstract boolean func_75145_c(EntityPlayer player);

    public ItemStack func_75144_a(int slotId, int clickedButton, int mode, EntityPlayer player) {
        return null;
    }

    public ItemStack func_82846_b(EntityPlayer player, int slotIndex) {
        return null;
    }

    public void func_75134_a(EntityPlayer player) {
    }
}
