/*
 * Backs the radio screen for either a placed radio block or a handheld radio item, and `isBlock`
 * picks which source every getter, setter and validity check reads. The client constructor
 * rebuilds the same layout from the buffer, while the two server constructors take a block entity
 * or a hand and stack. Each menu has one battery slot followed by 36 player slots. Eight data
 * slots carry active, frequency, volume, mode and the battery's energy and capacity to the
 * client's cached fields. For handheld radios the battery sits in a temporary one-slot container
 * loaded from the radio's "BatteryItem" tag, written back on every change and detached without an
 * update on close.
 */
package com.example.sbw_ew_addon;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class RadioMenu extends AbstractContainerMenu {
    
    /**
     * For blocks this is the block entity's own inventory; for handheld radios it is the temporary
     * container from makeItemContainer.
     */
    public final Container container;
    public final Player player;
    public final boolean isBlock;
    public final BlockPos blockPos;
    public final InteractionHand hand;
    /** Fallback radio stack used when the hand no longer holds a radio. */
    public final ItemStack itemStack;
    public final ContainerData data;
    
    // Client-side cache
    public int clientEnergy;
    /**
     * These defaults match the getters' fallbacks (frequency 100, volume 100, mode 1, inactive)
     * and are shown until the first data sync arrives.
     */
    public int clientMaxEnergy;
    public int clientFrequency = 100;
    public int clientVolume = 100;
    public int clientMode = 1;
    public boolean clientActive = false;
    
    // Client-side constructor
    public RadioMenu(int windowId, Inventory playerInv, FriendlyByteBuf buf) {
        super(SbwEwAddon.RADIO_MENU.get(), windowId);
        this.player = playerInv.player;
        // The reads must follow the order the opener wrote them: a boolean, then either a block
        // position or a hand enum.
        this.isBlock = buf.readBoolean();
        
        if (isBlock) {
            this.blockPos = buf.readBlockPos();
            this.hand = InteractionHand.MAIN_HAND;
            this.itemStack = ItemStack.EMPTY;
            BlockEntity be = player.level().getBlockEntity(blockPos);
            // If the client has no RadioBlockEntity at that position, a blank one-slot container
            // keeps slot 0 in place so the slot indices still match the server.
            this.container = be instanceof RadioBlockEntity radio 
                ? radio.inventory 
                : new SimpleContainer(1);
        } else {
            this.blockPos = BlockPos.ZERO;
            this.hand = buf.readEnum(InteractionHand.class);
            ItemStack held = player.getItemInHand(hand);
            // Anything other than a radio in that hand gives an empty stack here, so the settings
            // getters fall back to their defaults.
            this.itemStack = held.getItem() instanceof RadioItem ? held : ItemStack.EMPTY;
            this.container = makeItemContainer();
        }
        
        setupSlots(playerInv);
        this.data = createDataSlots();
        addDataSlots(data);
    }
    
    // Server-side constructor for blocks
    public RadioMenu(int windowId, Inventory playerInv, RadioBlockEntity radio) {
        super(SbwEwAddon.RADIO_MENU.get(), windowId);
        this.player = playerInv.player;
        this.isBlock = true;
        this.blockPos = radio.getBlockPos();
        this.hand = InteractionHand.MAIN_HAND;
        this.itemStack = ItemStack.EMPTY;
        this.container = radio.inventory;
        
        setupSlots(playerInv);
        this.data = createDataSlots();
        addDataSlots(data);
    }
    
    // Server-side constructor for items
    public RadioMenu(int windowId, Inventory playerInv, InteractionHand hand, ItemStack itemStack) {
        super(SbwEwAddon.RADIO_MENU.get(), windowId);
        this.player = playerInv.player;
        this.isBlock = false;
        this.blockPos = BlockPos.ZERO;
        this.hand = hand;
        ItemStack held = playerInv.player.getItemInHand(hand);
        // The stack currently in hand wins if it is a radio; otherwise the stack passed by the
        // opener is used.
        this.itemStack = held.getItem() instanceof RadioItem ? held : itemStack;
        this.container = makeItemContainer();
        
        setupSlots(playerInv);
        this.data = createDataSlots();
        addDataSlots(data);
    }

    /** One-slot container seeded from the radio's stored battery; changes are written back to the radio. */
    private SimpleContainer makeItemContainer() {
        // Overriding setChanged makes every slot write, including drainActiveTick's, persist the
        // battery into the radio's NBT.
        SimpleContainer localInv = new SimpleContainer(1) {
            @Override
            public void setChanged() {
                super.setChanged();
                syncBatteryToRadio();
            }
        };
        // The `container` field is still null here, so the setItem below cannot sync back. That is
        // why syncBatteryToRadio checks for null.
        ItemStack radio = liveHandheldStack();
        if (!radio.isEmpty() && StackNbt.get(radio).contains("BatteryItem")) {
            localInv.setItem(0, StackIO.load(StackNbt.get(radio).getCompound("BatteryItem")));
        }
        return localInv;
    }

    private void syncBatteryToRadio() {
        // Skips three cases: during construction, on the client, and for blocks, whose battery
        // lives in the block entity's inventory.
        if (container == null || isBlock || player.level().isClientSide) return;
        ItemStack radio = liveHandheldStack();
        if (radio.isEmpty() || !(radio.getItem() instanceof RadioItem)) return;
        ItemStack battery = container.getItem(0);
        CompoundTag tag = StackNbt.getOrCreate(radio);
        // An empty slot removes the tag rather than storing an empty stack, so makeItemContainer
        // loads nothing the next time.
        if (battery.isEmpty()) {
            tag.remove("BatteryItem");
        } else {
            tag.put("BatteryItem", StackIO.save(battery, player.level()));
        }
        StackNbt.set(radio, tag);
    }
    
    private void setupSlots(Inventory playerInv) {
        // Battery slot
        this.addSlot(new Slot(container, 0, 80, 158) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return JammerMenu.isBattery(stack);
            }
        });
        
        // Player inventory
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Menu slots 1 to 27 map to inventory indices 9 to 35, and the hotbar below
                // becomes menu slots 28 to 36. clicked and quickMoveStack rely on this numbering.
                this.addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 180 + row * 18));
            }
        }
        
        // Hotbar
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(playerInv, col, 8 + col * 18, 238));
        }
    }
    
    /**
     * The server calls get and the client calls set. Energy values are split into 16-bit halves so
     * each synced value stays within 0..65535. For example, 100000 is sent as lower 34464 and
     * upper 1.
     */
    private ContainerData createDataSlots() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> isActive() ? 1 : 0;
                    case 1 -> getFrequency();
                    case 2 -> getVolume();
                    case 3 -> getMode();
                    case 4 -> getLowerShort(getBatteryEnergy());
                    case 5 -> getUpperShort(getBatteryEnergy());
                    case 6 -> getLowerShort(getBatteryMaxEnergy());
                    case 7 -> getUpperShort(getBatteryMaxEnergy());
                    default -> 0;
                };
            }
            
            @Override
            public void set(int index, int value) {
                switch (index) {
                    case 0 -> clientActive = (value == 1);
                    case 1 -> clientFrequency = value;
                    case 2 -> clientVolume = value;
                    case 3 -> clientMode = value;
                    // Each half arrives separately, so the other half of the cached value is kept.
                    // combineShorts(34464, 1) gives 65536 + 34464 = 100000.
                    case 4 -> clientEnergy = combineShorts(value, getUpperShort(clientEnergy));
                    case 5 -> clientEnergy = combineShorts(getLowerShort(clientEnergy), value);
                    case 6 -> clientMaxEnergy = combineShorts(value, getUpperShort(clientMaxEnergy));
                    case 7 -> clientMaxEnergy = combineShorts(getLowerShort(clientMaxEnergy), value);
                }
            }
            
            @Override
            public int getCount() {
                return 8;
            }
        };
    }
    
    // Battery access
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
    
    // Radio state
    public boolean isActive() {
        if (isBlock) {
            // This is false if the block at the position is no longer a RadioBlock, so getValue is
            // never called on a foreign state.
            return player.level().getBlockState(blockPos).getBlock() instanceof RadioBlock
                && player.level().getBlockState(blockPos).getValue(RadioBlock.POWERED);
        }
        ItemStack stack = liveHandheldStack();
        return !stack.isEmpty() && RadioModes.isActive(stack);
    }
    
    public void setActive(boolean active) {
        if (isBlock) {
            BlockState state = player.level().getBlockState(blockPos);
            if (state.getBlock() instanceof RadioBlock) {
                // Flag 3 notifies neighbours and sends the change to clients.
                player.level().setBlock(blockPos, state.setValue(RadioBlock.POWERED, active), 3);
            }
        } else {
            ItemStack stack = liveHandheldStack();
            if (!stack.isEmpty()) StackNbt.modify(stack, t -> t.putBoolean("Active", active));
        }
    }
    
    public int getVolume() {
        if (isBlock) {
            BlockEntity be = player.level().getBlockEntity(blockPos);
            return be instanceof RadioBlockEntity radio ? radio.getVolume() : 100;
        }
        ItemStack stack = liveHandheldStack();
        return stack.isEmpty() ? 100 : RadioModes.readVolume(stack);
    }
    
    public void setVolume(int vol) {
        // The value is clamped before storing, so 150 becomes 100 and -5 becomes 0.
        int clamped = RadioModes.clampVolume(vol);
        if (isBlock) {
            BlockEntity be = player.level().getBlockEntity(blockPos);
            if (be instanceof RadioBlockEntity radio) {
                radio.setVolume(clamped);
            }
        } else {
            ItemStack stack = liveHandheldStack();
            if (!stack.isEmpty()) StackNbt.modify(stack, t -> t.putInt("Volume", clamped));
        }
    }
    
    public int getFrequency() {
        if (isBlock) {
            BlockEntity be = player.level().getBlockEntity(blockPos);
            return be instanceof RadioBlockEntity radio ? radio.getFrequency() : 100;
        } else {
            ItemStack stack = liveHandheldStack();
            return stack.isEmpty() ? 100 : RadioModes.readFreq(stack);
        }
    }
    
    public void setFrequency(int freq) {
        int clamped = RadioModes.clampFreq(freq);
        if (isBlock) {
            BlockEntity be = player.level().getBlockEntity(blockPos);
            if (be instanceof RadioBlockEntity radio) {
                radio.setFrequency(clamped);
            }
        } else {
            ItemStack stack = liveHandheldStack();
            if (!stack.isEmpty()) StackNbt.modify(stack, t -> t.putInt("Frequency", clamped));
        }
    }
    
    /**
     * The stack in hand is preferred while it is a radio; otherwise the stack captured at
     * construction is returned, which may be empty.
     */
    private ItemStack liveHandheldStack() {
        ItemStack held = player.getItemInHand(hand);
        if (!held.isEmpty() && held.getItem() instanceof RadioItem) return held;
        return itemStack;
    }

    /**
     * Drains the handheld radio's battery for one active tick.
     *
     * @return false if the battery is missing, has no energy storage or lacks enough energy; always true for blocks.
     */
    public boolean drainActiveTick(int amount) {
        // Blocks and non-positive amounts report success without touching any battery.
        if (isBlock || amount <= 0) return true;
        ItemStack battery = container.getItem(0);
        if (battery.isEmpty()) return false;
        IEnergyStorage energy = StackEnergy.of(battery);
        if (energy == null) return false;
        // A simulated extraction runs first, so a short battery loses nothing. With amount 3 and 2
        // stored, the method returns false and the stored 2 stays.
        if (energy.extractEnergy(amount, true) < amount) return false;
        energy.extractEnergy(amount, false);
        // setItem and then setChanged go through the overridden container, so the reduced charge
        // is written into the radio's "BatteryItem" tag.
        container.setItem(0, battery);
        container.setChanged();
        return true;
    }

    @Override
    public void removed(Player playerIn) {
        // The Active flag is read before the battery is written back and put back afterwards, so
        // closing the menu leaves it as it was.
        if (!isBlock && !playerIn.level().isClientSide) {
            ItemStack radio = liveHandheldStack();
            boolean wasActive = !radio.isEmpty() && StackNbt.get(radio).getBoolean("Active");
            syncBatteryToRadio();
            if (!radio.isEmpty() && radio.getItem() instanceof RadioItem) {
                StackNbt.modify(radio, t -> t.putBoolean("Active", wasActive));
            }
            // removeItemNoUpdate skips setChanged, so the radio keeps its "BatteryItem" tag; an
            // update here would sync an empty slot and delete it.
            container.removeItemNoUpdate(0);
        }
        super.removed(playerIn);
    }
    
    public int getMode() {
        if (isBlock) {
            BlockEntity be = player.level().getBlockEntity(blockPos);
            return be instanceof RadioBlockEntity radio ? radio.getMode() : 1;
        }
        ItemStack stack = liveHandheldStack();
        return stack.isEmpty() ? 1 : RadioModes.readMode(stack);
    }
    
    public void setMode(int mode) {
        int clamped = RadioModes.clampMode(mode);
        if (isBlock) {
            BlockEntity be = player.level().getBlockEntity(blockPos);
            if (be instanceof RadioBlockEntity radio) {
                radio.setMode(clamped);
            }
        } else {
            ItemStack stack = liveHandheldStack();
            if (!stack.isEmpty()) StackNbt.modify(stack, t -> t.putInt("Mode", clamped));
        }
    }
    
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player playerIn) {
        // The open handheld radio stays where it is while the menu is open.
        if (!isBlock && ((hand == InteractionHand.MAIN_HAND && slotId == 28 + playerIn.getInventory().selected)
                || (clickType == ClickType.SWAP
                    && button == (hand == InteractionHand.MAIN_HAND ? playerIn.getInventory().selected : 40)))) {
            return;
        }
        super.clicked(slotId, button, clickType, playerIn);
    }
    
    @Override
    public boolean clickMenuButton(Player playerIn, int buttonId) {
        // Button 0 toggles power, and buttons 1 to 3 select modes 0 to 2.
        if (buttonId == 0) {
            setActive(!isActive());
            return true;
        } else if (buttonId >= 1 && buttonId <= 3) {
            setMode(buttonId - 1);
            return true;
        }
        return false;
    }
    
    @Override
    public ItemStack quickMoveStack(Player playerIn, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        
        if (slot != null && slot.hasItem()) {
            ItemStack stackInSlot = slot.getItem();
            result = stackInSlot.copy();
            
            // The battery goes to player slots 1 to 36, filling from the end. A battery elsewhere
            // goes only to slot 0, so a full battery slot makes the shift-click fail. Other items
            // move between the main inventory (1 to 27) and the hotbar (28 to 36).
            if (index == 0) {
                if (!this.moveItemStackTo(stackInSlot, 1, 37, true)) {
                    return ItemStack.EMPTY;
                }
            } else {
                if (JammerMenu.isBattery(stackInSlot)) {
                    if (!this.moveItemStackTo(stackInSlot, 0, 1, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (index < 28) {
                    if (!this.moveItemStackTo(stackInSlot, 28, 37, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (index < 37) {
                    if (!this.moveItemStackTo(stackInSlot, 1, 28, false)) {
                        return ItemStack.EMPTY;
                    }
                }
            }
            
            if (stackInSlot.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            
            // If no item moved, returning EMPTY stops the caller's repeat loop.
            if (stackInSlot.getCount() == result.getCount()) {
                return ItemStack.EMPTY;
            }
            
            slot.onTake(playerIn, stackInSlot);
        }
        
        return result;
    }
    
    @Override
    public boolean stillValid(Player playerIn) {
        if (isBlock) {
            // Block menus stay open while the block is still a RadioBlock and the player is within
            // 8 blocks of its centre (64 squared).
            return player.level().getBlockState(blockPos).getBlock() instanceof RadioBlock
                && playerIn.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0;
        }
        // Handheld menus close as soon as that hand stops holding a RadioItem.
        ItemStack stack = playerIn.getItemInHand(hand);
        return !stack.isEmpty() && stack.getItem() instanceof RadioItem;
    }
    
    // Int packing helpers
    private static int getLowerShort(int value) {
        return value & 0xFFFF;
    }
    
    private static int getUpperShort(int value) {
        return (value >> 16) & 0xFFFF;
    }
    
    private static int combineShorts(int lower, int upper) {
        // The lower half is masked, so a value carrying higher bits cannot overwrite the upper
        // half.
        return (upper << 16) | (lower & 0xFFFF);
    }
}
