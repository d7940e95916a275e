/*
 * Stores a fiber cable stack and a link mode inside an Advanced Monitor item's NBT, and works out
 * from them whether the fiber link is active and how far the wire reaches. get and set keep the
 * cable under one key through StackIO, and getLinkMode and setLinkMode keep a 0/1 flag.
 * isFiberLinkActive needs both fiber mode and a stored cable. anchorPos finds the operator's body
 * by trying a live decoy entity, then stored body coordinates, then the monitors the player
 * carries, then the player itself. findLinkedMonitorWithFiber scans the player's items for a
 * monitor linked to a given drone with an active fiber link.
 */
package com.example.sbw_ew_addon;

import java.util.Iterator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Fyzický fiber kabel uložený v Advanced Monitoru.
 * Počet kusů ve stacku × {@link #BLOCKS_PER_UNIT} = max vzdálenost.
 */
public final class FiberOpticCable {
    /**
     * Key under which the cable stack is saved as a nested compound in the monitor's tag.
     */
    public static final String TAG_FIBER = "FiberCableItem";
    public static final String TAG_LINK_MODE = "LinkMode";

    /**
     * The link-mode accessors only ever write or return these two values; any other stored int
     * reads back as remote.
     */
    public static final int MODE_REMOTE = 0;
    public static final int MODE_FIBER = 1;

    /** Max vzdálenost pro přepnutí REMOTE ↔ FIBER. */
    public static final double MODE_SWITCH_MAX_DIST = 10.0D;

    /** 1 kus fiberu = 10 bloků drátu. */
    public static final double BLOCKS_PER_UNIT = 10.0D;

    private FiberOpticCable() {}

    /**
     * True only for a non-empty stack whose item is the fiber cable item; the stack count is not
     * checked.
     */
    public static boolean isFiberItem(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof FiberOpticCableItem;
    }

    /**
     * Returns ItemStack.EMPTY for a null or empty monitor, or when no cable has been stored.
     */
    public static ItemStack get(ItemStack monitor) {
        if (monitor == null || monitor.isEmpty()) return ItemStack.EMPTY;
        CompoundTag tag = StackNbt.getOrCreate(monitor);
        if (!tag.contains(TAG_FIBER)) return ItemStack.EMPTY;
        return StackIO.load(tag.getCompound(TAG_FIBER));
    }

    /**
     * A null or empty fiber removes the stored cable, so set(monitor, ItemStack.EMPTY) is how the
     * cable is taken out. Otherwise the whole stack, count included, is saved with a null level.
     * The tag is written back in both branches.
     */
    public static void set(ItemStack monitor, ItemStack fiber) {
        if (monitor == null || monitor.isEmpty()) return;
        CompoundTag tag = StackNbt.getOrCreate(monitor);
        if (fiber == null || fiber.isEmpty()) {
            tag.remove(TAG_FIBER);
            StackNbt.set(monitor, tag);
        } else {
            tag.put(TAG_FIBER, StackIO.save(fiber, (Level) null));
            StackNbt.set(monitor, tag);
        }
    }

    public static boolean isConnected(ItemStack monitor) {
        return !get(monitor).isEmpty();
    }

    /**
     * A null or empty monitor or a missing key gives MODE_REMOTE. A stored value such as 2 also
     * reads as remote, because only an exact 1 maps to MODE_FIBER.
     */
    public static int getLinkMode(ItemStack monitor) {
        if (monitor == null || monitor.isEmpty()) return MODE_REMOTE;
        CompoundTag tag = StackNbt.getOrCreate(monitor);
        if (!tag.contains(TAG_LINK_MODE)) return MODE_REMOTE;
        int m = tag.getInt(TAG_LINK_MODE);
        return m == MODE_FIBER ? MODE_FIBER : MODE_REMOTE;
    }

    /**
     * The mode is normalized before it is stored: passing 5 writes MODE_REMOTE, so the tag only
     * ever holds 0 or 1 from this method.
     */
    public static void setLinkMode(ItemStack monitor, int mode) {
        if (monitor == null || monitor.isEmpty()) return;
        StackNbt.modify(monitor, t -> t.putInt(TAG_LINK_MODE, mode == MODE_FIBER ? MODE_FIBER : MODE_REMOTE));
    }

    public static boolean isFiberMode(ItemStack monitor) {
        return getLinkMode(monitor) == MODE_FIBER;
    }

    /**
     * Fiber mode alone is not enough; a cable must also be stored, and if either check fails the
     * result is false.
     */
    public static boolean isFiberLinkActive(ItemStack monitor) {
        return isFiberMode(monitor) && isConnected(monitor);
    }

    /** Max vzdálenost drátu podle vloženého počtu fiberů. */
    public static double maxLengthBlocks(ItemStack monitor) {
        // Range scales with the stored stack count: a stack of 7 gives 7 × 10 = 70 blocks, and no
        // cable gives 0.
        ItemStack fiber = get(monitor);
        if (fiber.isEmpty()) return 0.0D;
        return fiber.getCount() * BLOCKS_PER_UNIT;
    }

    /**
     * Pozice těla operátora: živá decoy entita, jinak uložená pozice těla
     * ({@link AdvancedDroneChunkLoader#getBodyPos}), jinak monitor v inventáři, jinak hráč.
     */
    public static Vec3 anchorPos(Player player, CompoundTag tag) {
        // On a server level the decoy is looked up by UUID. On the client, e stays null because
        // the level is not a ServerLevel, so the code scans entities within 256 blocks of the
        // player's box for the same UUID instead.
        if (tag != null && tag.hasUUID("PilotDecoyUUID") && player.level() != null) {
            Entity e = player.level() instanceof ServerLevel sl
                    ? sl.getEntity(tag.getUUID("PilotDecoyUUID")) : null;
            if (e == null && player.level().isClientSide) {
                for (Entity ent : player.level().getEntities(player, player.getBoundingBox().inflate(256.0))) {
                    if (ent.getUUID().equals(tag.getUUID("PilotDecoyUUID"))) {
                        e = ent;
                        break;
                    }
                }
            }
            // A found decoy anchors at its vertical centre, which is its position plus half its
            // bounding-box height. A dead or missing decoy falls through to the next source.
            if (e != null && e.isAlive()) {
                return e.position().add(0.0D, e.getBbHeight() * 0.5D, 0.0D);
            }
        }
        // Stored body coordinates are raised 0.9 blocks, the same offset used for the player
        // fallback at the end.
        if (tag != null && tag.contains("PilotBodyX")) {
            return AdvancedDroneChunkLoader.getBodyPos(player, tag).add(0.0D, 0.9D, 0.0D);
        }
        // Reached only when the given tag names neither a live decoy nor stored body coordinates;
        // the monitors the player carries are then searched.
        Vec3 shared = findSharedOperatorBody(player);
        if (shared != null) return shared;
        return player.position().add(0.0D, 0.9D, 0.0D);
    }

    /** Hledá kotvu těla v monitorech hráče (offhand, pak inventář). */
    @Nullable
    private static Vec3 findSharedOperatorBody(Player player) {
        if (player == null) return null;
        // The offhand is checked before the main inventory, so a monitor in the offhand wins over
        // one in any inventory slot.
        ItemStack off = player.getOffhandItem();
        Vec3 fromOff = fiberAnchorFromMonitor(player, off);
        if (fromOff != null) return fromOff;
        for (ItemStack stack : player.getInventory().items) {
            Vec3 body = fiberAnchorFromMonitor(player, stack);
            if (body != null) return body;
        }
        return null;
    }

    /**
     * Applies the same decoy-then-stored-body lookup as anchorPos to one stack. It returns null
     * for anything that is not an Advanced Monitor or has neither source, and has no
     * player-position fallback.
     */
    @Nullable
    private static Vec3 fiberAnchorFromMonitor(Player player, ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof AdvancedMonitorItem)) {
            return null;
        }
        CompoundTag t = StackNbt.getOrCreate(stack);
        if (t.hasUUID("PilotDecoyUUID") && player.level() != null) {
            Entity e = player.level() instanceof ServerLevel sl
                    ? sl.getEntity(t.getUUID("PilotDecoyUUID")) : null;
            if (e == null && player.level().isClientSide) {
                for (Entity ent : player.level().getEntities(player, player.getBoundingBox().inflate(256.0))) {
                    if (ent.getUUID().equals(t.getUUID("PilotDecoyUUID"))) {
                        e = ent;
                        break;
                    }
                }
            }
            if (e != null && e.isAlive()) {
                return e.position().add(0.0D, e.getBbHeight() * 0.5D, 0.0D);
            }
        }
        if (t.contains("PilotBodyX")) {
            return AdvancedDroneChunkLoader.getBodyPos(player, t).add(0.0D, 0.9D, 0.0D);
        }
        return null;
    }

    /** První monitor (inventář, pak offhand) linknutý na daný dron s aktivním fiber režimem. */
    @Nullable
    public static ItemStack findLinkedMonitorWithFiber(Player player, String droneUuid) {
        // The order here is inventory first and offhand last, the reverse of
        // findSharedOperatorBody. The first matching stack itself is returned.
        if (player == null || droneUuid == null || droneUuid.isEmpty()) return null;
        for (ItemStack stack : player.getInventory().items) {
            if (matchesLinkedFiber(stack, droneUuid)) return stack;
        }
        ItemStack off = player.getOffhandItem();
        return matchesLinkedFiber(off, droneUuid) ? off : null;
    }

    /**
     * A monitor matches only if its Linked flag is set, its LinkedDrone string equals the given
     * UUID exactly, and its fiber link is active.
     */
    private static boolean matchesLinkedFiber(ItemStack stack, String droneUuid) {
        if (!(stack.getItem() instanceof AdvancedMonitorItem)) return false;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        return tag.getBoolean("Linked")
                && droneUuid.equals(tag.getString("LinkedDrone"))
                && isFiberLinkActive(stack);
    }
}
