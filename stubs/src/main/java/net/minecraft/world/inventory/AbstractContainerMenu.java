// Stand-in for the game (Minecraft): net.minecraft.world.inventory.AbstractContainerMenu, a plain replacement written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) { dataSlots.add(data); }

    // Data values in order of addDataSlots, as the game syncs them to the client menu.
    public int getDataValue(int index) {
        for (ContainerData d : dataSlots) {
            if (index < d.getCount()) return d.get(index);
            index -= d.getCount();
        }
        return 0;
    }

    /** How many data values the menu syncs. */
    public int getDataCount() {
        int n = 0;
        for (ContainerData d : dataSlots) n += d.getCount();
        return n;
    }

    public void setData(int index, int value) {
        for (ContainerData d : dataSlots) {
            if (index < d.getCount()) { d.set(index, value); return; }
            index -= d.getCount();
        }
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) { return false; }

    /** A click on a menu slot. SWAP exchanges the slot's stack with the player's inventory slot {@code button} (0-8 the hotbar, 40 the off hand). */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Only SWAP is handled here, and every other click type returns without effect. The game's
        // menu also handles the other click types, such as pickup, quick move and throw.
        if (clickType != ClickType.SWAP || slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack fromInventory = player.getInventory().getItem(button);
        if (!fromInventory.isEmpty() && !slot.mayPlace(fromInventory)) return;
        player.getInventory().setItem(button, slot.getItem());
        slot.set(fromInventory);
    }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * This does nothing in this stub. The game's menu sends changed slots, the carried stack and
     * data values to the client here.
     */
    public void broadcastChanges() {}

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = reverse ? end - 1 : start;
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack cur = slot.getItem();
                if (!cur.isEmpty() && ItemStack.isSameItemSameComponents(stack, cur)) {
                    int max = slot.getMaxStackSize(cur);
                    int total = cur.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        cur.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (cur.getCount() < max) {
                        stack.shrink(max - cur.getCount());
                        cur.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
