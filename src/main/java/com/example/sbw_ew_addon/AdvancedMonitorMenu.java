/*
 * Backs an in-hand GUI for the monitor item: two slots hold a working copy of its battery and
 * fiber spool, loaded from the stack's NBT when the menu opens and written back each time a slot
 * changes and again on close. Buttons change the view mode, switch between remote and fiber link,
 * or soft-unlink the bound drone; pulling the spool out while fiber-linked also soft-unlinks. On
 * the server, values are read from and written to the held stack. Six data slots carry mode, link
 * mode and battery figures to the client, which caches them in the client fields. The syncingSlots
 * flag keeps NBT writes from re-entering the sync.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.item.material.BatteryItem;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 高级监视器菜单：电池槽位与光缆槽位。
 * Button 0~2 切换模式，Button 20 = 遥控连接，Button 21 = 光纤连接，Button 10 = 软断开。
 * 光纤连接状态下移除光缆槽位将触发软断开（Soft Unlink）。
 */
public class AdvancedMonitorMenu extends AbstractContainerMenu {
    /**
     * Slot 0 holds the battery and slot 1 the fiber spool; on the server its contents are mirrored
     * into the monitor's NBT, so it is a copy rather than storage of its own.
     */
    public final Container container; 
    public final Player player;
    public final InteractionHand hand;
    /**
     * The stack in the hand is preferred when it is a monitor, so NBT writes land on the live
     * stack; the passed stack is only a fallback.
     */
    public final ItemStack itemStack;
    public final ContainerData data;

    /**
     * Client-side caches that are filled by the data slots' set calls; energy values are rebuilt
     * from two 16-bit halves.
     */
    public int clientEnergy = 0;
    public int clientMaxEnergy = 0;
    public int clientLinkMode = 0; // 客户端连接方式缓存


    // 客户端工厂构造函数
    public AdvancedMonitorMenu(int windowId, Inventory playerInv, FriendlyByteBuf buf) {
        // The buffer must begin with the hand enum; passing EMPTY makes the monitor come from the
        // player's own hand on the client.
        this(windowId, playerInv, buf.readEnum(InteractionHand.class), ItemStack.EMPTY);
    }

    // 主构造函数
    public AdvancedMonitorMenu(int windowId, Inventory playerInv, InteractionHand hand, ItemStack itemStack) {
        super(SbwEwAddon.ADVANCED_MONITOR_MENU.get(), windowId);
        this.player = playerInv.player;
        this.hand = hand;
        ItemStack handStack = playerInv.player.getItemInHand(hand);
        this.itemStack = handStack.getItem() instanceof AdvancedMonitorItem ? handStack : itemStack;
        // Any change to the container, not only changes made through a slot, writes the slots back
        // into the monitor.
        SimpleContainer container = new SimpleContainer(2) {
            @Override
            public void setChanged() {
                super.setChanged();
                syncSlotsToMonitor();
            }
        };
        // 从物品 NBT 加载槽位内容
        ItemStack monitor = this.itemStack;
        // this.container is still null while loading, so the setItem calls below reach
        // syncSlotsToMonitor but return at once instead of writing the just-loaded items back.
        if (!monitor.isEmpty()) {
            // [槽位0] 电池
            if (StackNbt.get(monitor).contains("BatteryItem")) {
                container.setItem(0, StackIO.load(StackNbt.get(monitor).getCompound("BatteryItem")));
            }
            // [槽位1] 光缆
            ItemStack fiberDrum = FiberOpticCable.get(monitor);
            if (!fiberDrum.isEmpty()) {
                container.setItem(1, fiberDrum);
            }
        }
        this.container = container;
        
        // 初始化连接方式缓存
        this.clientLinkMode = FiberOpticCable.getLinkMode(this.itemStack);

        // Menu slot indices follow this order: 0 battery, 1 spool, 2–28 main inventory, 29–37
        // hotbar, which quickMoveStack relies on.
        setupSlots(playerInv);
        this.data = createDataSlots();
        addDataSlots(this.data);
    }

    private void setupSlots(Inventory playerInv) {
        // [槽位0] 电池
        addSlot(new Slot(this.container, 0, 62, 105) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Accepts battery items and any non-empty stack that carries stored energy.
                return isBattery(stack);
            }
        });

        // [槽位1] 光缆
        addSlot(new Slot(this.container, 1, 98, 105) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return FiberOpticCable.isFiberItem(stack);
            }

            @Override
            public int getMaxStackSize() {
                // A full stack of 64 spools is allowed regardless of the spool item's own limit.
                return 64;
            }

            @Override
            public void setChanged() {
                super.setChanged();
                syncSlotsToMonitor();
            }
        });

        // 玩家背包
        for (int i = 0; i < 3; i++) for (int j = 0; j < 9; j++)
            addSlot(new Slot(playerInv, j + i * 9 + 9, 8 + j * 18, 176 + i * 18));
        // 玩家快捷栏
        for (int k = 0; k < 9; k++)
            addSlot(new Slot(playerInv, k, 8 + k * 18, 234));
    }

    // 定义 6 个数据槽位；能量值拆分为高低 16 位同步
    private ContainerData createDataSlots() {
        // Each value is split into 16-bit halves because data slots are sent as shorts; e.g.
        // 100000 energy (0x186A0) goes as lower 0x86A0 = 34464 and upper 1, and is rebuilt as
        // 65536 + 34464.
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> getMode();
                    case 1 -> getLowerShort(getBatteryEnergy());
                    case 2 -> getUpperShort(getBatteryEnergy());
                    case 3 -> getLowerShort(getBatteryMaxEnergy());
                    case 4 -> getUpperShort(getBatteryMaxEnergy());
                    case 5 -> getLinkMode();
                    default -> 0;
                };
            }
            @Override
            public void set(int index, int value) {
                // Runs on the client as values arrive; each half-update keeps the other half of
                // the cached value, so the order in which index 1 and index 2 arrive does not
                // matter.
                try {
                    switch (index) {
                        // Mode is not cached; it is written straight into the held stack's NBT via
                        // setMode.
                        case 0 -> setMode(value);
                        case 1 -> clientEnergy = combineShorts(value, getUpperShort(clientEnergy));
                        case 2 -> clientEnergy = combineShorts(getLowerShort(clientEnergy), value);
                        case 3 -> clientMaxEnergy = combineShorts(value, getUpperShort(clientMaxEnergy));
                        case 4 -> clientMaxEnergy = combineShorts(getLowerShort(clientMaxEnergy), value);
                        case 5 -> clientLinkMode = value; // 同步连接方式
                    }
                } catch (Throwable ignored) {}
            }
            @Override
            public int getCount() {
                return 6;
            }
        };
    }

    public static boolean isBattery(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof BatteryItem || StackEnergy.has(stack));
    }

    public int getBatteryEnergy() {
        ItemStack battery = this.container.getItem(0);
        if (battery.isEmpty()) return 0;
        return StackEnergy.stored(battery);
    }

    public int getBatteryMaxEnergy() {
        ItemStack battery = this.container.getItem(0);
        if (battery.isEmpty()) return 0;
        return StackEnergy.max(battery);
    }

    /**
     * Gives 1 when no monitor is held, the tag is missing or reading fails, and clamps the stored
     * value to 0–2, so a stored 5 reads as 2.
     */
    public int getMode() {
        try {
            ItemStack monitor = this.player.getItemInHand(this.hand);
            if (monitor.isEmpty() || !(monitor.getItem() instanceof AdvancedMonitorItem)) {
                return 1;
            } else {
                int mode = StackNbt.get(monitor).contains("Mode") ? StackNbt.get(monitor).getInt("Mode") : 1;
                return Math.max(0, Math.min(2, mode));
            }
        } catch (Throwable ignored) {
            return 1;
        }
    }

    // 获取连接方式
    public int getLinkMode() {
        try {
            ItemStack monitor = this.player.getItemInHand(this.hand);
            if (!monitor.isEmpty() && monitor.getItem() instanceof AdvancedMonitorItem) {
                return FiberOpticCable.getLinkMode(monitor);
            }
        } catch (Throwable ignored) {}
        return this.clientLinkMode;
    }

    public boolean isLinked() {
        try {
            ItemStack monitor = this.player.getItemInHand(this.hand);
            return !monitor.isEmpty() && StackNbt.get(monitor).getBoolean("Linked");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only a monitor in the menu's hand is changed; the value is clamped to 0–2 before it is
     * stored.
     */
    public void setMode(int mode) {
        ItemStack monitor = player.getItemInHand(hand);
        if (monitor.isEmpty() || !(monitor.getItem() instanceof AdvancedMonitorItem)) return;

        StackNbt.modify(monitor, t -> t.putInt("Mode", Math.max(0, Math.min(2, mode))));
    }

    @Override
    public boolean clickMenuButton(Player playerIn, int buttonId) {
        // Buttons 0–2 set the mode but are ignored in fiber mode; 20/21 pick remote or fiber link;
        // 10 soft-unlinks only while linked. Ids it handles return true even when nothing changes,
        // and unknown ids return false.
        if (playerIn == null) return false;
        try {
            if (buttonId >= 0 && buttonId <= 2) {
                ItemStack target = playerIn.getItemInHand(this.hand);
                if (target.isEmpty() || !(target.getItem() instanceof AdvancedMonitorItem)) return true;
                if (FiberOpticCable.isFiberMode(target)) {
                    return true;
                }
                setMode(buttonId);
                return true;
            }
            // 20 -> 连接方式 0 (遥控), 21 -> 连接方式 1 (光纤)
            if (buttonId == 20 || buttonId == 21) {
                return trySetLinkMode(playerIn, buttonId == 21 ? 1 : 0);
            }
            if (buttonId != 10) return false;
            if (!isLinked()) return true;
            performSoftUnlink(playerIn);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // 切换连接方式逻辑
    private boolean trySetLinkMode(Player playerIn, int wantMode) {
        // Asking for the current link mode does nothing. While unlinked, the mode switches with no
        // checks; while linked, a live drone more than 10 blocks from the anchor blocks the
        // switch, and fiber mode also needs a connected spool.
        ItemStack monitor = playerIn.getItemInHand(hand);
        if (!(monitor.getItem() instanceof AdvancedMonitorItem)) return true;
        int cur = FiberOpticCable.getLinkMode(monitor);
        if (cur == wantMode) return true;
        
        
        // 物理连接性检查
        CompoundTag nbt = StackNbt.getOrCreate(monitor);
        if (nbt.getBoolean("Linked")) {
             // 只有在已连接状态下才进行物理距离检查
             DroneEntity drone = JammerBlockEntity.findDroneByUuid(playerIn.level(), nbt.getString("LinkedDrone"));
             // A drone that is not found or not alive skips the distance check, so the switch may
             // proceed.
             if (drone != null && drone.isAlive()) {
                 Vec3 start = FiberOpticCable.anchorPos(playerIn, nbt);
                 double dist = start.distanceTo(drone.position());
                 if (dist > 10.0) {
                     playerIn.displayClientMessage(net.minecraft.network.chat.Component.translatable("tips.sbw_ew_addon.fiber.mode_too_far").withStyle(net.minecraft.ChatFormatting.RED), true);
                     return true;
                 }
             }
             
             if (wantMode == 1) {
                if (!FiberOpticCable.isConnected(monitor)) { // 确保光缆已接入
                     playerIn.displayClientMessage(net.minecraft.network.chat.Component.translatable("tips.sbw_ew_addon.fiber.need_spool").withStyle(net.minecraft.ChatFormatting.RED), true);
                     return true;
                }
             }
        }
        
        FiberOpticCable.setLinkMode(monitor, wantMode);
        // Set directly so a GUI on this side shows the new mode before the data slot update
        // arrives.
        this.clientLinkMode = wantMode; // 立即更新客户端 UI
        
        // 切换到遥控连接时，将 Mode 复位为 1
        if (wantMode == 0) {
             nbt.putInt("Mode", 1);
             StackNbt.set(monitor, nbt);

        }
        
        playerIn.displayClientMessage(Component.translatable(wantMode == 1 ? "tips.sbw_ew_addon.fiber.mode_fiber" : "tips.sbw_ew_addon.fiber.mode_remote").withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    /**
     * Re-entry guard: writes made during a sync or a slot refresh can call setChanged again, and
     * this flag turns those nested calls into no-ops.
     */
    private boolean syncingSlots = false;

    private void syncSlotsToMonitor() {
        // Returns on the client, during construction while container is null, and on nested calls.
        if (this.container == null || syncingSlots || player.level().isClientSide) return;
        syncingSlots = true;
        try {
            ItemStack monitor = this.itemStack;
            // Writes go to the stack captured at construction, not to whatever the hand holds now.
            if (monitor.isEmpty() || !(monitor.getItem() instanceof AdvancedMonitorItem)) return;
            CompoundTag tag = StackNbt.getOrCreate(monitor);

            // [槽位0] 电池同步
            ItemStack battery = container.getItem(0);
            if (battery.isEmpty()) {
                tag.remove("BatteryItem");
                StackNbt.set(monitor, tag);
            } else {
                tag.put("BatteryItem", StackIO.save(battery, (Level) null));
                StackNbt.set(monitor, tag);
            }

            // [槽位1] 光缆同步
            boolean wasLinked = tag.getBoolean("Linked");
            boolean wasFiberMode = FiberOpticCable.isFiberMode(monitor);
            ItemStack before = FiberOpticCable.get(monitor);
            ItemStack now = container.getItem(1);

            FiberOpticCable.set(monitor, now);

            // 如果处于光纤连接的绑定状态，且光缆被移除，则执行软断开
            if (wasLinked && wasFiberMode && !before.isEmpty() && now.isEmpty()) {
                String droneUuid = tag.getString("LinkedDrone");
                DroneEntity drone = com.example.sbw_ew_addon.JammerBlockEntity.findDroneByUuid(player.level(), droneUuid);
                AdvancedMonitorItem.softUnlinkKeepSpool(player, monitor, drone);
                this.clientLinkMode = 0; // 立即更新客户端 UI

                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.fiber.removed_unlink")
                        .withStyle(ChatFormatting.GOLD), true);
                // The menu closes after the unlink, which then runs removed and a final sync.
                player.closeContainer();
            }
        } finally {
            syncingSlots = false;
        }
    }

    // 软断开：解除绑定并关闭界面
    private void performSoftUnlink(Player playerIn) {
        ItemStack monitor = playerIn.getItemInHand(hand);
        if (!(monitor.getItem() instanceof AdvancedMonitorItem)) return;
        CompoundTag tag = StackNbt.getOrCreate(monitor);
        if (!tag.getBoolean("Linked")) return;

        String droneUuid = tag.getString("LinkedDrone");
        DroneEntity drone =
                com.example.sbw_ew_addon.JammerBlockEntity.findDroneByUuid(playerIn.level(), droneUuid);

        // 复用监视器的软断开工具
        AdvancedMonitorItem.softUnlinkKeepSpool(playerIn, monitor, drone);
        this.clientLinkMode = 0; // 立即更新客户端 UI
        
        // 软断开后，按物品数据刷新光缆槽位（不触发同步）
        syncingSlots = true;
        try {
            container.setItem(1, FiberOpticCable.get(monitor)); 
        } finally {
            syncingSlots = false;
        }

        playerIn.displayClientMessage(Component.translatable("tips.sbw_ew_addon.monitor.soft_unlink")
                .withStyle(ChatFormatting.YELLOW), true);
        playerIn.closeContainer();
    }

    @Override
    public ItemStack quickMoveStack(Player playerIn, int index) {
        // Items from slot 0 or 1 go to the player area, filling from the hotbar end. Player items
        // route batteries to slot 0 and spools to slot 1; anything else moves between the main
        // inventory (2–28) and the hotbar (29–37).
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack itemstack1 = slot.getItem();
            itemstack = itemstack1.copy();
            int containerSize = 2; 

            if (index == 0 || index == 1) {
                if (!this.moveItemStackTo(itemstack1, containerSize, this.slots.size(), true)) return ItemStack.EMPTY;
            } else {
                if (isBattery(itemstack1)) {
                    if (!this.moveItemStackTo(itemstack1, 0, 1, false)) return ItemStack.EMPTY;
                } else if (FiberOpticCable.isFiberItem(itemstack1)) {
                    if (!this.moveItemStackTo(itemstack1, 1, 2, false)) return ItemStack.EMPTY;
                } else {
                    if (index < containerSize + 27) {
                        if (!this.moveItemStackTo(itemstack1, containerSize + 27, this.slots.size(), false)) return ItemStack.EMPTY;
                    } else if (index < this.slots.size()) {
                        if (!this.moveItemStackTo(itemstack1, containerSize, containerSize + 27, false)) return ItemStack.EMPTY;
                    }
                }
            }
            if (itemstack1.isEmpty()) slot.set(ItemStack.EMPTY);
            else slot.setChanged();
            // Returning EMPTY when no items moved stops the caller's repeated shift-click loop.
            if (itemstack1.getCount() == itemstack.getCount()) return ItemStack.EMPTY;
            slot.onTake(playerIn, itemstack1);
        }
        return itemstack;
    }

    @Override
    public void removed(Player playerIn) {
        // Contents are saved one last time, then emptied with removeItemNoUpdate, which skips
        // setChanged, so the empty slots are not written back over the NBT just saved.
        if (!playerIn.level().isClientSide) {
            syncSlotsToMonitor();
            // 槽位内容已写入物品 NBT，清空临时容器
            this.container.removeItemNoUpdate(0);
            this.container.removeItemNoUpdate(1);
        }
        super.removed(playerIn);
    }

    @Override
    public boolean stillValid(Player playerIn) {
        // The menu stays open only for its own player while a monitor is in the same hand;
        // switching the held item closes it.
        if (playerIn == null || playerIn != this.player) return false;
        try {
            ItemStack monitor = playerIn.getItemInHand(this.hand);
            return !monitor.isEmpty() && monitor.getItem() instanceof AdvancedMonitorItem;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int getLowerShort(int value) { return value & 0xFFFF; }
    private static int getUpperShort(int value) { return (value >> 16) & 0xFFFF; }
    /**
     * Inverse of the two helpers above; lower is masked, so a value with high bits set cannot
     * spill into the upper half.
     */
    private static int combineShorts(int lower, int upper) { return (upper << 16) | (lower & 0xFFFF); }
}
