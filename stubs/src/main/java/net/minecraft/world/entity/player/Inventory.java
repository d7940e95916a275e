// Stand-in for the game (Minecraft): net.minecraft.world.entity.player.Inventory, a plain replacement written from the mod's calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

// 36 main slots (0-8 the hotbar), 4 armour slots (36-39) and the offhand (40).
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    public final List<ItemStack> items = Arrays.asList(filled(INVENTORY_SIZE));
    public final List<ItemStack> armor = Arrays.asList(filled(4));
    public final List<ItemStack> offhand = Arrays.asList(filled(1));
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    private static ItemStack[] filled(int n) {
        ItemStack[] a = new ItemStack[n];
        Arrays.fill(a, ItemStack.EMPTY);
        return a;
    }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }

    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    // Merges into matching stacks, then fills empty slots; what fits is taken from the stack.
    public boolean add(ItemStack stack) { return add(-1, stack); }

    /**
     * The game first tries the selected hotbar slot and the offhand when merging; this stub merges
     * only into the 36 main slots, in index order.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0 && slot < items.size() && items.get(slot).isEmpty()) {
            items.set(slot, stack.copyAndClear());
            return true;
        }
        if (stack.isStackable()) {
            for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
                ItemStack cur = items.get(i);
                if (!cur.isEmpty() && ItemStack.isSameItemSameComponents(cur, stack)) {
                    int room = Math.min(cur.getMaxStackSize(), getMaxStackSize()) - cur.getCount();
                    if (room > 0) {
                        int n = Math.min(room, stack.getCount());
                        cur.grow(n);
                        stack.shrink(n);
                    }
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            int n = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(free, stack.split(n));
        }
        return true;
    }

    private List<ItemStack> compartment(int slot) {
        for (List<ItemStack> c : compartments) {
            if (slot < c.size()) return c;
            slot -= c.size();
        }
        return null;
    }

    private int localIndex(int slot) {
        for (List<ItemStack> c : compartments) {
            if (slot < c.size()) return slot;
            slot -= c.size();
        }
        return -1;
    }

    // Every carried stack's inventoryTick, with its index in its compartment (selected: that index is the selected one).
    public void tick() {
        for (List<ItemStack> c : compartments)
            for (int i = 0; i < c.size(); i++)
                if (!c.get(i).isEmpty()) c.get(i).getItem().inventoryTick(c.get(i), player.level(), player, i, selected == i);
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override public boolean isEmpty() {
        for (List<ItemStack> c : compartments) for (ItemStack s : c) if (!s.isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) {
        if (slot < 0) return ItemStack.EMPTY;
        List<ItemStack> c = compartment(slot);
        return c == null ? ItemStack.EMPTY : c.get(localIndex(slot));
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack cur = getItem(slot);
        if (cur.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack out = cur.split(amount);
        if (cur.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return out;
    }

    public void removeItem(ItemStack stack) {
        for (List<ItemStack> c : compartments)
            for (int i = 0; i < c.size(); i++)
                if (c.get(i) == stack) { c.set(i, ItemStack.EMPTY); return; }
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack cur = getItem(slot);
        if (!cur.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return cur;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < 0) return;
        List<ItemStack> c = compartment(slot);
        if (c != null) c.set(localIndex(slot), stack == null ? ItemStack.EMPTY : stack);
    }

    /**
     * The game counts changes here; this stub does nothing.
     */
    @Override public void setChanged() {}

    /**
     * The game checks the other player's distance to the owner; this stub accepts only the owner
     * itself.
     */
    @Override public boolean stillValid(Player p) { return !player.isRemoved() && p == player; }

    @Override public void clearContent() { for (List<ItemStack> c : compartments) for (int i = 0; i < c.size(); i++) c.set(i, ItemStack.EMPTY); }
}
