/*
 * Finds the monitor item stack linked to a given drone UUID among the players of a server level.
 * With server optimizations off, find scans each player's main inventory and offhand. With them
 * on, it keeps a static map from drone UUID to the holding player and stack, rebuilds that map
 * lazily in maybeRebuild, and rechecks the cached entry on each lookup. Any failed check sets the
 * dirty flag so the next lookup rebuilds, and markDirty, clear and onPlayerLeave let other code
 * force that rebuild too.
 */
package com.example.sbw_ew_addon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Indexes all currently linked Drone Monitors by drone UUID for O(1) lookup.
 * Replaces full-inventory linear scans when server optimizations are enabled.
 */
public final class LinkedMonitorIndex {
    private LinkedMonitorIndex() {}

    /**
     * Holds one entry per drone UUID, and each rebuild clears and refills it as a whole.
     */
    private static final Map<UUID, Entry> BY_DRONE = new ConcurrentHashMap<>();
    /**
     * Starts true so the first optimized lookup builds the map.
     */
    private static volatile boolean dirty = true;
    /**
     * Game time and level of the last rebuild. A rebuild happens when the index is dirty or the
     * game time or the level differs, so this runs at most once per tick and level otherwise.
     */
    private static long lastBuildGameTime = Long.MIN_VALUE;
    /**
     * Compared by reference, so a lookup for another level rebuilds the map with only that level's
     * players.
     */
    private static ServerLevel lastBuildLevel;

    public record Entry(UUID playerId, ItemStack stack) {}

    public static void markDirty() {
        dirty = true;
    }

    public static void clear() {
        BY_DRONE.clear();
        dirty = true;
    }

    /**
     * Returns the linked stack or ItemStack.EMPTY. A cached entry counts only if its player is
     * still in this level and alive, and the stack is still a monitor whose Linked flag and
     * LinkedDrone string still match. Entry holds the stack by reference, so changes made to it
     * since the rebuild show up here.
     */
    public static ItemStack find(ServerLevel level, UUID droneUuid) {
        if (droneUuid == null) return ItemStack.EMPTY;
        if (!ModConfigs.COMMON.serverOptimizations.get()) {
            return scanFallback(level, droneUuid.toString());
        }
        maybeRebuild(level);
        Entry e = BY_DRONE.get(droneUuid);
        if (e == null) return ItemStack.EMPTY;
        Player p = level.getPlayerByUUID(e.playerId());
        if (p == null || !p.isAlive()) {
            // Setting dirty forces a rebuild on the next call, even within the same game tick.
            dirty = true;
            return ItemStack.EMPTY;
        }
        ItemStack st = e.stack();
        if (st.isEmpty() || !SbwEwAddon.isMonitorItem(st)) {
            dirty = true;
            return ItemStack.EMPTY;
        }
        CompoundTag tag = StackNbt.get(st);
        if (!tag.getBoolean("Linked") || !droneUuid.toString().equals(tag.getString("LinkedDrone"))) {
            dirty = true;
            return ItemStack.EMPTY;
        }
        return st;
    }

    private static void maybeRebuild(ServerLevel level) {
        long t = level.getGameTime();
        if (!dirty && t == lastBuildGameTime && level == lastBuildLevel) return;
        BY_DRONE.clear();
        for (Player p : level.players()) {
            indexPlayer(p);
        }
        dirty = false;
        lastBuildGameTime = t;
        lastBuildLevel = level;
    }

    private static void indexPlayer(Player p) {
        UUID pid = p.getUUID();
        // Only the main inventory list and the offhand are indexed; armor slots are not looked at.
        for (ItemStack st : p.getInventory().items) {
            putIfLinked(pid, st);
        }
        putIfLinked(pid, p.getOffhandItem());
    }

    private static void putIfLinked(UUID playerId, ItemStack st) {
        if (!SbwEwAddon.isMonitorItem(st)) return;
        CompoundTag tag = StackNbt.get(st);
        if (!tag.getBoolean("Linked")) return;
        String id = tag.getString("LinkedDrone");
        // An empty id or the string none means the monitor is not linked to a drone.
        if (id == null || id.isEmpty() || "none".equals(id)) return;
        try {
            // putIfAbsent keeps the first stack seen for a drone, in player order and then slot
            // order; ids that are not valid UUIDs throw IllegalArgumentException and are skipped.
            BY_DRONE.putIfAbsent(UUID.fromString(id), new Entry(playerId, st));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Compares the LinkedDrone string directly and returns the first match, checking the main
     * inventory before the offhand for each player.
     */
    private static ItemStack scanFallback(ServerLevel level, String droneUuid) {
        for (Player p : level.players()) {
            for (ItemStack st : p.getInventory().items) {
                if (!SbwEwAddon.isMonitorItem(st)) continue;
                CompoundTag tag = StackNbt.get(st);
                if (tag.getBoolean("Linked") && droneUuid.equals(tag.getString("LinkedDrone"))) {
                    return st;
                }
            }
            ItemStack off = p.getOffhandItem();
            if (SbwEwAddon.isMonitorItem(off)) {
                CompoundTag tag = StackNbt.get(off);
                if (tag.getBoolean("Linked") && droneUuid.equals(tag.getString("LinkedDrone"))) {
                    return off;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Drops the player's entries right away and still marks the map dirty so the next lookup
     * rebuilds it.
     */
    public static void onPlayerLeave(UUID playerId) {
        BY_DRONE.entrySet().removeIf(e -> e.getValue().playerId().equals(playerId));
        dirty = true;
    }
}
