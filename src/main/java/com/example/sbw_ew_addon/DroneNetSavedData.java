/*
 * Keeps the level's placed drone nets in a map keyed by link id and persists them as an NBT list
 * under "Nets". New nets are built with a ground scan through DroneNetLink.create, and every
 * change calls setDirty so the level writes the data on its next save. tickAnchors removes nets
 * whose anchor blocks are gone, tells clients, and drops a net item at the span midpoint.
 */
package com.example.sbw_ew_addon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/** Per-level persistence for placed drone nets. */
public class DroneNetSavedData extends SavedData {

    private static final String KEY = "sbw_ew_drone_nets";

    /**
     * LinkedHashMap keeps insertion order, so save, all and snapshot list nets in the order they
     * were placed or loaded.
     */
    private final Map<UUID, DroneNetLink> nets = new LinkedHashMap<>();

    public static DroneNetSavedData get(ServerLevel level) {
        Factory<DroneNetSavedData> factory = new Factory<>(DroneNetSavedData::new, DroneNetSavedData::load);
        // Returns the level's stored instance, loading it through load on first access or creating
        // an empty one.
        return level.getDataStorage().computeIfAbsent(factory, KEY);
    }

    public Collection<DroneNetLink> all() { return nets.values(); }

    public DroneNetLink add(ServerLevel level, Vec3 a, Vec3 b,
                            BlockPos posA, Direction faceA, BlockPos posB, Direction faceB) {
        DroneNetLink link = DroneNetLink.create(level, UUID.randomUUID(), a, b, posA, faceA, posB, faceB);
        nets.put(link.id, link);
        setDirty();
        return link;
    }

    public boolean remove(UUID id) {
        if (nets.remove(id) != null) { setDirty(); return true; }
        return false;
    }

    /**
     * Distance is the smallest of bounds centre, A and B, compared in squared form; for example,
     * maxDist 3 gives bestD 9, so a net with A 2 blocks away (d 4) wins. Strict < keeps the
     * earlier net on ties, and the result is null when nothing is within range.
     */
    public DroneNetLink nearest(Vec3 pos, double maxDist) {
        DroneNetLink best = null;
        double bestD = maxDist * maxDist;
        for (DroneNetLink n : nets.values()) {
            double d = n.bounds().getCenter().distanceToSqr(pos);
            d = Math.min(d, n.a.distanceToSqr(pos));
            d = Math.min(d, n.b.distanceToSqr(pos));
            if (d < bestD) { bestD = d; best = n; }
        }
        return best;
    }

    /** Collapse nets whose anchor blocks were destroyed. */
    public void tickAnchors(ServerLevel level) {
        // Dead nets are collected first because removing from nets while iterating its values
        // would throw ConcurrentModificationException.
        List<DroneNetLink> dead = new ArrayList<>();
        for (DroneNetLink n : nets.values()) {
            if (n.anchorsMissing(level)) dead.add(n);
        }
        for (DroneNetLink n : dead) {
            nets.remove(n.id);
            setDirty();
            DroneNetSyncPacket.broadcastRemove(level, n.id);
            Vec3 mid = n.a.add(n.b).scale(0.5);
            ItemStack drop = new ItemStack(SbwEwAddon.DRONE_NET_ITEM.get());
            ItemEntity ent = new ItemEntity(level, mid.x, mid.y, mid.z, drop);
            ent.setDefaultPickUpDelay();
            level.addFreshEntity(ent);
        }
    }

    public static DroneNetSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        DroneNetSavedData data = new DroneNetSavedData();
        // Entries of any type other than compound are skipped.
        ListTag list = tag.getList("Nets", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            DroneNetLink link = DroneNetLink.load(list.getCompound(i));
            data.nets.put(link.id, link);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (DroneNetLink link : nets.values()) {
            list.add(link.save());
        }
        tag.put("Nets", list);
        return tag;
    }

    /**
     * A copy, so callers can iterate while nets are added or removed.
     */
    public List<DroneNetLink> snapshot() {
        return new ArrayList<>(nets.values());
    }
}
