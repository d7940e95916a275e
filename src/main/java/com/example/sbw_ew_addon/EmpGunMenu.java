/*
 * Container menu for swapping the battery in an EMP gun held in one hand. A one-slot
 * SimpleContainer mirrors the battery stored under the gun's BatteryItem data: it is loaded from
 * the gun when the menu opens, and every setChanged writes slot 0 back through
 * EmpGunItem.setBattery. Slot 0 is the battery slot, 1 to 27 are the main inventory and 28 to 36
 * the hotbar, and quickMoveStack depends on that order. Battery energy and capacity reach the
 * client through four data slots that send each int as two 16-bit halves, rebuilt into
 * clientEnergy and clientMaxEnergy.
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

public class EmpGunMenu extends AbstractContainerMenu {

    public final Container container;
    public final Player player;
    public final InteractionHand hand;
    public final ItemStack itemStack;

    public final ContainerData data;
    /**
     * Client-side copies rebuilt from data slot updates; on the server they stay 0.
     */
    public int clientEnergy = 0;
    public int clientMaxEnergy = 0;

    public EmpGunMenu(int windowId, Inventory playerInv, FriendlyByteBuf buf) {
        // Client constructor: it reads only the hand from the open-menu buffer and passes EMPTY,
        // so the gun comes from the client's own hand.
        this(windowId, playerInv, buf.readEnum(InteractionHand.class), ItemStack.EMPTY);
    }

    public EmpGunMenu(int windowId, Inventory playerInv, InteractionHand hand, ItemStack stack) {
        super(SbwEwAddon.EMP_GUN_MENU.get(), windowId);
        this.player = playerInv.player;
        this.hand = hand;

        // 永遠以當前 player 手上的槍為準，而不是開 menu 時傳入的那份快照。
        // 否則 slot 變動時會把 container 內的電池寫進一份不在玩家身上的快照。
        ItemStack current = playerInv.player.getItemInHand(hand);
        // Uses the passed stack only when the hand holds no EmpGunItem.
        this.itemStack = (current.getItem() instanceof EmpGunItem) ? current : stack;

        // Every change writes slot 0 back to the gun this menu was opened for, even after it
        // leaves the hand. If that stack is not a gun, nothing is written.
        SimpleContainer localInv = new SimpleContainer(1) {
            @Override
            public void setChanged() {
                super.setChanged();
                ItemStack liveStack = EmpGunMenu.this.itemStack;
                if (!liveStack.isEmpty() && liveStack.getItem() instanceof EmpGunItem) {
                    EmpGunItem.setBattery(liveStack, getItem(0));
                }
            }
        };

        if (!this.itemStack.isEmpty() && StackNbt.get(this.itemStack).contains("BatteryItem")) {
            // SimpleContainer.setItem calls setChanged, so loading the battery here also writes
            // the same battery straight back to the gun.
            localInv.setItem(0, StackIO.load(StackNbt.get(this.itemStack).getCompound("BatteryItem")));
        }

        this.container = localInv;

        int slotSpacing = 18;
        int batterySlotX = 84;
        int invLeft = 12;

        // Only stacks that JammerMenu.isBattery accepts can go into the battery slot.
        this.addSlot(new Slot(container, 0, batterySlotX, 52) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return JammerMenu.isBattery(stack);
            }
        });

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 9; j++) {
                // Player inventory indices 9 to 35 are the three main rows; the hotbar, indices 0
                // to 8, is placed below them at y 180.
                this.addSlot(new Slot(playerInv, j + i * 9 + 9, invLeft + j * slotSpacing, 122 + i * slotSpacing));
            }
        }
        for (int k = 0; k < 9; k++) {
            this.addSlot(new Slot(playerInv, k, invLeft + k * slotSpacing, 180));
        }

        this.data = createDataSlots();
        this.addDataSlots(data);
    }

    private ContainerData createDataSlots() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    // Example: an energy of 70000 is 0x11170, so it is sent as a lower half of
                    // 4464 and an upper half of 1.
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
                    // Each half arrives on its own, so the other half is kept from the current
                    // value. Once both have arrived, (1 << 16) | 4464 gives back 70000.
                    case 0 -> clientEnergy = combineShorts(value, getUpperShort(clientEnergy));
                    case 1 -> clientEnergy = combineShorts(getLowerShort(clientEnergy), value);
                    case 2 -> clientMaxEnergy = combineShorts(value, getUpperShort(clientMaxEnergy));
                    case 3 -> clientMaxEnergy = combineShorts(getLowerShort(clientMaxEnergy), value);
                }
            }

            @Override
            public int getCount() {
                return 4;
            }
        };
    }

    public int getBatteryEnergy() {
        ItemStack battery = container.getItem(0);
        if (battery.isEmpty()) return 0;
        return StackEnergy.stored(battery);
    }

    public int getBatteryMaxEnergy() {
        ItemStack battery = container.getItem(0);
        if (battery.isEmpty()) return 0;
        return StackEnergy.max(battery);
    }

    @Override
    public ItemStack quickMoveStack(Player playerIn, int index) {
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack itemstack1 = slot.getItem();
            itemstack = itemstack1.copy();
            if (index == 0) {
                // The battery goes into the player inventory, searched from the end because of the
                // reverse flag.
                if (!this.moveItemStackTo(itemstack1, 1, 37, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (JammerMenu.isBattery(itemstack1)) {
                if (!this.moveItemStackTo(itemstack1, 0, 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index < 28) {
                if (!this.moveItemStackTo(itemstack1, 28, 37, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index < 37) {
                if (!this.moveItemStackTo(itemstack1, 1, 28, false)) {
                    return ItemStack.EMPTY;
                }
            }
            if (itemstack1.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            // An unchanged count means nothing moved, so EMPTY is returned to end the shift-click.
            if (itemstack1.getCount() == itemstack.getCount()) {
                return ItemStack.EMPTY;
            }
            slot.onTake(playerIn, itemstack1);
        }
        return itemstack;
    }

    @Override
    public boolean stillValid(Player playerIn) {
        // The menu stays valid while that hand holds any EmpGunItem; it does not check that it is
        // the same stack.
        ItemStack stack = playerIn.getItemInHand(hand);
        return !stack.isEmpty() && stack.getItem() instanceof EmpGunItem;
    }

    private static int getLowerShort(int value) {
        return value & 0xFFFF;
    }

    private static int getUpperShort(int value) {
        // Masking after the signed shift keeps the result in 0 to 0xFFFF, even for negative
        // values.
        return (value >> 16) & 0xFFFF;
    }

    private static int combineShorts(int lower, int upper) {
        return (upper << 16) | (lower & 0xFFFF);
    }
}
