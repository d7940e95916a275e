// Stand-in for the game (Minecraft): net.minecraft.world.SimpleContainer, a plain replacement written from the mod's calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) items.add(ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) items.set(i, stacks[i]);
    }

    @Override public int getContainerSize() { return size; }
    @Override public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < size ? items.get(slot) : ItemStack.EMPTY; }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack cur = getItem(slot);
        if (cur.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack out = cur.split(amount);
        if (cur.isEmpty()) items.set(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack cur = getItem(slot);
        if (cur.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return cur;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        // A slot out of range is ignored and null is stored as EMPTY, while the game's
        // SimpleContainer throws on such a slot.
        if (slot < 0 || slot >= size) return;
        items.set(slot, stack == null ? ItemStack.EMPTY : stack);
        setChanged();
    }

    /**
     * Does nothing here, while the game's SimpleContainer tells its registered listeners of each
     * change.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(net.minecraft.world.entity.player.Player player) { return true; }
    @Override public void clearContent() { for (int i = 0; i < size; i++) items.set(i, ItemStack.EMPTY); setChanged(); }
}
