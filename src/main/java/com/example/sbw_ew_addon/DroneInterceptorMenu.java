/*
 * Opens a one-slot battery inventory for a drone interceptor held in a given hand, followed by the
 * player's 27 main inventory slots and 9 hotbar slots. On construction the battery is loaded from
 * the held item's "BatteryItem" tag into a local one-slot container. On the server, each
 * setChanged on that container writes the battery back into the held item, and closing the menu
 * writes it once more and then empties the local copy. Stored and maximum energy are split into
 * 16-bit halves across four data slots, and the client reassembles them into clientEnergy and
 * clientMaxEnergy for the screen.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class DroneInterceptorMenu extends AbstractContainerMenu {
    public final Container container;
    public final Player player;
    public final InteractionHand hand;
    public final ItemStack itemStack;

    /**
     * Client-side mirrors that only the data slot set() callback fills in; the screen reads them,
     * and on the server they stay 0.
     */
    public int clientEnergy = 0;
    public int clientMaxEnergy = 0;

    /**
     * Client constructor: the buffer must begin with the hand enum written by whoever opened the
     * menu. EMPTY is enough as the stack because the main constructor resolves the stack from the
     * player's hand anyway.
     */
    public DroneInterceptorMenu(int windowId, Inventory playerInv, FriendlyByteBuf buf) {
        // Client side: the hand is sent in the open packet
        this(windowId, playerInv, buf.readEnum(InteractionHand.class), ItemStack.EMPTY);
    }

    public DroneInterceptorMenu(int windowId, Inventory playerInv, InteractionHand hand, ItemStack itemStack) {
        // Interceptor-Inventar: exakt 1 Batterie
        super(SbwEwAddon.DRONE_INTERCEPTOR_MENU.get(), windowId);

        this.player = playerInv.player;
        this.hand = hand;

        // Prefer the interceptor actually held in the hand over the passed-in stack.
        ItemStack resolved = playerInv.player.getItemInHand(hand);
        // Using the live stack from the hand means later setBattery calls change the item the
        // player actually holds; otherwise the passed stack is used, which is EMPTY on the client.
        this.itemStack = (resolved.getItem() instanceof DroneInterceptorItem) ? resolved : itemStack;

        // == Inventory
        SimpleContainer localInv = new SimpleContainer(1) {
            @Override
            public void setChanged() {
                super.setChanged();
                // Write the battery back into the held interceptor
                syncBatteryToInterceptor();
            }
        };
        // Initial Battery aus dem Item laden
        ItemStack stack = this.itemStack;
        // With no stored battery the slot simply starts empty.
        if (!stack.isEmpty() && StackNbt.get(stack).contains("BatteryItem")) {
            localInv.setItem(0, StackIO.load(StackNbt.get(stack).getCompound("BatteryItem")));
        }
        // The field is assigned only after the initial setItem above. SimpleContainer.setItem
        // calls setChanged, so the container-null check in syncBatteryToInterceptor skips the
        // write-back during that first load.
        this.container = localInv;

        // ====== Layout ======
        final int PAD = 12;

        final int batterySlotY = 64;
        // 84 = (186 - 18) / 2, which centres the slot in the 186-wide screen; the screen draws its
        // frame at the same spot.
        final int batterySlotX = 84;

        // Custom slot: nur Batterien
        this.addSlot(new Slot(container, 0, batterySlotX, batterySlotY) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return JammerMenu.isBattery(stack);
            }
        });

        // === Player inventory ===
        // Muss zum Renderer passen
        final int invStartY = 134;
        final int invLeft = PAD;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Player inventory indices 9..35 fill menu slots 1..27; for example row 2, col 8
                // gives 8 + 18 + 9 = 35.
                int idx = col + row * 9 + 9;
                this.addSlot(new Slot(playerInv, idx, invLeft + col * 18, invStartY + row * 18));
            }
        }
        int hotbarY = 192; // invStartY + 3*18 + 4
        for (int col = 0; col < 9; ++col) {
            // Hotbar indices 0..8 become menu slots 28..36, which quickMoveStack relies on.
            this.addSlot(new Slot(playerInv, col, invLeft + col * 18, hotbarY));
        }

        // ====== DataSlots ======
        this.data = createDataSlots();
        this.addDataSlots(this.data);
    }

    public final ContainerData data;

    /**
     * On the server, get() packs the live battery values. On the client, set() receives each
     * 16-bit half separately and rebuilds the full ints.
     */
    private ContainerData createDataSlots() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    // Example: energy 100000 = 0x186A0 gives index 0 = 0x86A0 (34464) and index 1
                    // = 1.
                    case 0 -> getLowerShort(getBatteryEnergy());
                    case 1 -> getUpperShort(getBatteryEnergy());
                    case 2 -> getLowerShort(getBatteryMaxEnergy());
                    case 3 -> getUpperShort(getBatteryMaxEnergy());
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                switch (index) {
                    // Each index replaces only its own half and keeps the other half from the
                    // current client value.
                    case 0 -> clientEnergy = combineShorts(value, getUpperShort(clientEnergy));
                    case 1 -> clientEnergy = combineShorts(getLowerShort(clientEnergy), value);
                    case 2 -> clientMaxEnergy = combineShorts(value, getUpperShort(clientMaxEnergy));
                    case 3 -> clientMaxEnergy = combineShorts(getLowerShort(clientMaxEnergy), value);
                    default -> {
                    }
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        };
    }

    public int getBatteryEnergy() {
        // Reads the live slot, so on the server this is the real battery. On the client it is only
        // whatever the slot sync has delivered.
        ItemStack battery = container.getItem(0);
        if (battery.isEmpty()) return 0;
        return StackEnergy.stored(battery);
    }

    public int getBatteryMaxEnergy() {
        ItemStack battery = container.getItem(0);
        if (battery.isEmpty()) return 0;
        return StackEnergy.max(battery);
    }

    /* shift+klick: Batterie in Slot 0, sonst Inventar↔Hotbar */
    @Override
    public ItemStack quickMoveStack(Player playerIn, int index) {
        // Returning EMPTY tells the caller that nothing more can be moved from this slot.
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack itemstack1 = slot.getItem();
            itemstack = itemstack1.copy();
            if (index == 0) {
                // The battery slot empties into menu slots 1..36, filling from the end (hotbar
                // first) because of the reverse flag.
                if (!this.moveItemStackTo(itemstack1, 1, 37, true))
                    return ItemStack.EMPTY;
            } else {
                // Nur Batterien dürfen in Slot 0
                if (JammerMenu.isBattery(itemstack1)) {
                    // A battery from any player slot goes only to slot 0; if that fails, nothing
                    // is moved.
                    if (!this.moveItemStackTo(itemstack1, 0, 1, false)) return ItemStack.EMPTY;
                } else if (index < 28) {
                    // Main inventory (1..27) goes to the hotbar (28..36), and the hotbar goes back
                    // to the main inventory.
                    if (!this.moveItemStackTo(itemstack1, 28, 37, false)) return ItemStack.EMPTY;
                } else if (index < 37) {
                    if (!this.moveItemStackTo(itemstack1, 1, 28, false)) return ItemStack.EMPTY;
                }
            }

            if (itemstack1.isEmpty()) slot.set(ItemStack.EMPTY);
            else slot.setChanged();

            // An unchanged count means nothing moved.
            if (itemstack1.getCount() == itemstack.getCount()) return ItemStack.EMPTY;
            slot.onTake(playerIn, itemstack1);
        }
        return itemstack;
    }

    /** Writes the battery in `container` into the interceptor this menu was opened for (server-only). */
    private void syncBatteryToInterceptor() {
        // Returns early on the client, and while the container is still null during construction.
        if (container == null || player.level().isClientSide) return;
        ItemStack stack = this.itemStack;
        if (!stack.isEmpty() && stack.getItem() instanceof DroneInterceptorItem) {
            DroneInterceptorItem.setBattery(stack, container.getItem(0));
        }
    }

    @Override
    public void removed(Player playerIn) {
        if (!playerIn.level().isClientSide) {
            // Save the battery into the item first
            syncBatteryToInterceptor();
            // The battery lives in the item's data; clear the local copy so it is not returned
            container.removeItemNoUpdate(0);
        }
        super.removed(playerIn);
    }

    @Override
    public boolean stillValid(Player playerIn) {
        // Only the player who opened the menu counts; any other player, or null, closes it.
        if (playerIn == null || playerIn != this.player) return false;
        ItemStack st = playerIn.getItemInHand(this.hand);
        // The menu closes as soon as the recorded hand stops holding an interceptor.
        return !st.isEmpty() && st.getItem() instanceof DroneInterceptorItem;
    }

    // Helper-Methoden für 32-bit Energie
    private static int getLowerShort(int value) {
        return value & 0xFFFF;
    }

    private static int getUpperShort(int value) {
        return (value >> 16) & 0xFFFF;
    }

    private static int combineShorts(int lower, int upper) {
        // Example: combineShorts(0x86A0, 1) = 0x10000 | 0x86A0 = 100000.
        return (upper << 16) | (lower & 0xFFFF);
    }
}
