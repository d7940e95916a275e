/*
 * Serves one container screen for both a placed jammer and a held jammer item. Slot 0 (battery)
 * and slot 1 (array module) sit either on the block entity's inventory or on an
 * ItemJammerContainer that mirrors the stack's custom data. They are followed by 36
 * player-inventory slots, whose index ranges quickMoveStack relies on. Five data slots carry the
 * mode and the battery's stored and maximum energy, each energy value split into two 16-bit halves
 * and rebuilt into clientEnergy and clientMaxEnergy. Mode changes arrive through clickMenuButton
 * and go to the block entity or to the held stack's Mode key.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.item.material.BatteryItem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class JammerMenu extends AbstractContainerMenu {

    public final Container container;
    public final Player player;
    /**
     * isBlock decides which fields are meaningful: blockPos for a block, hand and itemStack for an
     * item. The unused ones hold fixed defaults (ZERO, MAIN_HAND, EMPTY).
     */
    public final boolean isBlock;
    public final BlockPos blockPos;
    public final InteractionHand hand;
    public final ItemStack itemStack;
    public final ContainerData data;

    // -------------------------------------------------------------
    // Конструктор для сетевой синхронизации (вызывается на клиенте)
    // -------------------------------------------------------------
    public JammerMenu(int windowId, Inventory playerInv, FriendlyByteBuf extraData) {
        // The buffer must hold a boolean first, then a block position when it is true or an
        // InteractionHand enum when it is false, in exactly that order.
        super(SbwEwAddon.JAMMER_MENU.get(), windowId);

        this.player = playerInv.player;
        this.isBlock = extraData.readBoolean();

        if (isBlock) {
            this.blockPos = extraData.readBlockPos();
            this.hand = InteractionHand.MAIN_HAND;
            this.itemStack = ItemStack.EMPTY;

            // The block entity is looked up in the client's level. If it is not there, a blank
            // two-slot container still gives the client the same slot count as the server, so slot
            // indices stay aligned.
            BlockEntity be = player.level().getBlockEntity(blockPos);
            if (be instanceof JammerBlockEntity jammer) {
                this.container = jammer.inventory;
            } else {
                this.container = new SimpleContainer(2);
            }
        } else {
            this.blockPos = BlockPos.ZERO;
            this.hand = extraData.readEnum(InteractionHand.class);
            // The client takes the stack from its own copy of the player's hand, and the container
            // mirrors that stack's data.
            this.itemStack = player.getItemInHand(hand);

            // --- Создаём локальный инвентарь для клиента ---
            this.container = new ItemJammerContainer(itemStack);
        }

        // All three constructors add the content slots, the player slots and then the data slots
        // in the same order, so the client and server menus line up index for index.
        setupSlots(playerInv);
        this.data = createDataSlots();
        addDataSlots(data);
    }

    // -----------------------------------------------------------
    // Конструктор для блоков (серверная сторона)
    // -----------------------------------------------------------
    public JammerMenu(int windowId, Inventory playerInv, JammerBlockEntity jammer) {
        super(SbwEwAddon.JAMMER_MENU.get(), windowId);
        this.player = playerInv.player;
        this.isBlock = true;
        this.blockPos = jammer.getBlockPos();
        this.hand = InteractionHand.MAIN_HAND;
        this.itemStack = ItemStack.EMPTY;
        // Slots edit the block entity's inventory directly, so changes land in the block with no
        // copying.
        this.container = jammer.inventory;

        setupSlots(playerInv);
        this.data = createDataSlots();
        addDataSlots(data);
    }

    // -----------------------------------------------------------
    // Конструктор для предметов
    // -----------------------------------------------------------
    public JammerMenu(int windowId, Inventory playerInv, InteractionHand hand, ItemStack itemStack) {
        super(SbwEwAddon.JAMMER_MENU.get(), windowId);
        this.player = playerInv.player;
        this.isBlock = false;
        this.blockPos = BlockPos.ZERO;
        this.hand = hand;
        this.itemStack = itemStack;

        this.container = new ItemJammerContainer(itemStack);

        setupSlots(playerInv);
        this.data = createDataSlots();
        addDataSlots(data);
    }

    /**
     * Container that mirrors two item slots (battery + array module) to a jammer
     * item stack's NBT. Each slot is stored under its own key and written back
     * on every change once the initial load is done.
     */
    private static final class ItemJammerContainer extends SimpleContainer {
        private final ItemStack host;
        /**
         * SimpleContainer.setItem calls setChanged. While the constructor loads the slots, this
         * flag stops each setItem from writing a half-filled container back into the stack.
         */
        private boolean loading = true;

        private ItemJammerContainer(ItemStack host) {
            super(2);
            this.host = host;
            loadItemSlots(host, this);
            this.loading = false;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            if (!loading)
                writeItemSlots(host, this);
        }
    }

    private static void loadItemSlots(ItemStack itemStack, SimpleContainer localInv) {
        // An empty stack loads nothing. A missing key leaves its slot empty.
        if (itemStack.isEmpty())
            return;
        CompoundTag tag = StackNbt.get(itemStack);
        if (tag.contains("BatteryItem"))
            localInv.setItem(0, StackIO.load(tag.getCompound("BatteryItem")));
        if (tag.contains("ArrayModule"))
            localInv.setItem(1, StackIO.load(tag.getCompound("ArrayModule")));
    }

    private static void writeItemSlots(ItemStack itemStack, SimpleContainer localInv) {
        if (itemStack.isEmpty())
            return;
        // Both slots are written on every change. An empty slot removes its key, so the tooltip
        // and later placement both see that slot as absent. StackNbt.set then stores the updated
        // tag on the stack.
        CompoundTag tag = StackNbt.getOrCreate(itemStack);
        if (localInv.getItem(0).isEmpty()) {
            tag.remove("BatteryItem");
        } else {
            tag.put("BatteryItem", StackIO.save(localInv.getItem(0)));
        }
        if (localInv.getItem(1).isEmpty()) {
            tag.remove("ArrayModule");
        } else {
            tag.put("ArrayModule", StackIO.save(localInv.getItem(1)));
        }
        StackNbt.set(itemStack, tag);
    }

    /** Subclasses override to accept only compact batteries in the battery slot. */
    public boolean acceptsCompactBatteryOnly() {
        return false;
    }

    private void setupSlots(Inventory playerInv) {
        // Слот 0: аккумулятор (строгая проверка)
        this.addSlot(new Slot(container, 0, 44, 53) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // The battery slot's rule depends on acceptsCompactBatteryOnly: a BatteryItem
                // only, or any stack that isBattery accepts.
                return acceptsCompactBatteryOnly()
                        ? isCompactBattery(stack)
                        : isBattery(stack);
            }
        });

        // Слот 1: модуль фазированной решётки SBW
        this.addSlot(new Slot(container, 1, 130, 53) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return PhasedArrayModuleItem.isModule(stack);
            }

            @Override
            public int getMaxStackSize() {
                // The module slot holds at most one item, whatever the stack's own limit is.
                return 1;
            }
        });

        // Слоты инвентаря игрока
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 9; ++j) {
                this.addSlot(new Slot(playerInv, j + i * 9 + 9, 8 + j * 18, 140 + i * 18));
            }
        }
        for (int k = 0; k < 9; ++k) {
            this.addSlot(new Slot(playerInv, k, 8 + k * 18, 198));
        }
    }

    /**
     * True when the current {@link #container} slot 1 holds a SBW phased-array
     * module. Works on the client too because {@link #container} is the jammer
     * BlockEntity inventory (block) or the client-local stack mirror (item).
     */
    public boolean hasArrayModuleClient() {
        return PhasedArrayModuleItem.isModule(container.getItem(1));
    }

    /**
     * Data-slot values are synced as 16-bit numbers, so each energy value uses two indices. For
     * example, 100000 (0x186A0) is sent as a lower half of 0x86A0 (34464) and an upper half of 1.
     */
    private ContainerData createDataSlots() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> getMode();
                    case 1 -> getLowerShort(getBatteryEnergy());
                    case 2 -> getUpperShort(getBatteryEnergy());
                    case 3 -> getLowerShort(getBatteryMaxEnergy());
                    case 4 -> getUpperShort(getBatteryMaxEnergy());
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                switch (index) {
                    // set runs on the client when a sync arrives. Case 0 writes the mode into the
                    // client's block entity or held stack so that getMode matches the server.
                    // Cases 1–4 replace one half and keep the other, so the value is correct once
                    // both halves of an update have arrived: (1<<16)|34464 = 100000.
                    case 0 -> setMode(value);
                    case 1 -> clientEnergy = combineShorts(value, getUpperShort(clientEnergy));
                    case 2 -> clientEnergy = combineShorts(getLowerShort(clientEnergy), value);
                    case 3 -> clientMaxEnergy = combineShorts(value, getUpperShort(clientMaxEnergy));
                    case 4 -> clientMaxEnergy = combineShorts(getLowerShort(clientMaxEnergy), value);
                }
            }

            @Override
            public int getCount() {
                // The count must match the indices handled in get and set above.
                return 5;
            }
        };
    }

    // Хранилища для клиента (собираются из синхронизированных половин)
    public int clientEnergy = 0;
    public int clientMaxEnergy = 0;

    public static boolean isBattery(ItemStack stack) {
        // Any non-empty BatteryItem counts as a battery, as does any other non-empty stack that
        // StackEnergy.has accepts.
        return !stack.isEmpty() && (stack.getItem() instanceof BatteryItem || StackEnergy.has(stack));
    }

    public static boolean isCompactBattery(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof BatteryItem;
    }

    /**
     * These read the live slot. The client can use clientEnergy and clientMaxEnergy, which are
     * filled by data-slot sync.
     */
    public int getBatteryEnergy() {
        ItemStack battery = container.getItem(0);
        if (battery.isEmpty())
            return 0;
        return StackEnergy.stored(battery);
    }

    public int getBatteryMaxEnergy() {
        ItemStack battery = container.getItem(0);
        if (battery.isEmpty())
            return 0;
        return StackEnergy.max(battery);
    }

    /**
     * In item mode this reads whatever stack is currently in the hand, not the itemStack field. It
     * returns 1 when there is no jammer block entity, the hand is empty, or there is no Mode key.
     */
    public int getMode() {
        if (isBlock) {
            BlockEntity be = player.level().getBlockEntity(blockPos);
            if (be instanceof JammerBlockEntity jammer) {
                return jammer.getMode();
            }
        } else {
            ItemStack stack = player.getItemInHand(hand);
            if (!stack.isEmpty()) {
                return StackNbt.get(stack).contains("Mode") ? StackNbt.get(stack).getInt("Mode") : 1;
            }
        }
        return 1;
    }

    public void setMode(int mode) {
        if (isBlock) {
            BlockEntity be = player.level().getBlockEntity(blockPos);
            if (be instanceof JammerBlockEntity jammer) {
                jammer.setMode(mode);
            }
        } else {
            ItemStack stack = player.getItemInHand(hand);
            if (!stack.isEmpty()) {
                StackNbt.modify(stack, t -> t.putInt("Mode", mode));
            }
        }
    }

    @Override
    public boolean clickMenuButton(Player playerIn, int buttonId) {
        // Button ids 0, 1 and 2 are used directly as mode values. Any other id is rejected and the
        // mode is left unchanged.
        if (buttonId >= 0 && buttonId <= 2) {
            setMode(buttonId);
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player playerIn, int index) {
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);

        if (slot != null && slot.hasItem()) {
            ItemStack itemstack1 = slot.getItem();
            itemstack = itemstack1.copy();

            // Content slots move to player slots 2–37. Because reverse is true, the search starts
            // from the hotbar end.
            if (index < 2) {
                if (!this.moveItemStackTo(itemstack1, 2, 38, true)) {
                    return ItemStack.EMPTY;
                }
            } else {
                // A battery goes only to slot 0 and a module only to slot 1. If that slot cannot
                // take it, nothing moves and the item is not shuffled inside the inventory. Any
                // other item swaps between the main inventory (2–28) and the hotbar (29–37).
                boolean okBattery = acceptsCompactBatteryOnly()
                        ? isCompactBattery(itemstack1)
                        : isBattery(itemstack1);
                boolean okModule = PhasedArrayModuleItem.isModule(itemstack1);
                if (okBattery) {
                    if (!this.moveItemStackTo(itemstack1, 0, 1, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (okModule) {
                    if (!this.moveItemStackTo(itemstack1, 1, 2, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (index < 29) {
                    if (!this.moveItemStackTo(itemstack1, 29, 38, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (index < 38) {
                    if (!this.moveItemStackTo(itemstack1, 2, 29, false)) {
                        return ItemStack.EMPTY;
                    }
                }
            }

            if (itemstack1.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }

            // An unchanged count means nothing moved. Returning EMPTY ends the caller's repeated
            // shift-click loop.
            if (itemstack1.getCount() == itemstack.getCount()) {
                return ItemStack.EMPTY;
            }

            slot.onTake(playerIn, itemstack1);
        }
        return itemstack;
    }

    @Override
    public boolean stillValid(Player playerIn) {
        if (isBlock) {
            // A block menu stays open only while the block is still a JammerBlock and the player
            // is within 8 blocks of its centre (64 is 8 squared).
            return player.level().getBlockState(blockPos).getBlock() instanceof JammerBlock
                    && playerIn.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5,
                            blockPos.getZ() + 0.5) <= 64.0;
        } else {
            // An item menu closes once the stack in that hand is empty or is no longer a
            // JammerItem or PortableJammerItem.
            ItemStack stack = playerIn.getItemInHand(hand);
            return !stack.isEmpty()
                    && (stack.getItem() instanceof JammerItem || stack.getItem() instanceof PortableJammerItem);
        }
    }

    // --- Утилиты ---
    private static int getLowerShort(int value) {
        // The split and the join below are inverse operations. The mask keeps 16 bits even for
        // negative inputs, and combineShorts masks the lower half before joining the two.
        return value & 0xFFFF;
    }

    private static int getUpperShort(int value) {
        return (value >> 16) & 0xFFFF;
    }

    private static int combineShorts(int lower, int upper) {
        return (upper << 16) | (lower & 0xFFFF);
    }
}
