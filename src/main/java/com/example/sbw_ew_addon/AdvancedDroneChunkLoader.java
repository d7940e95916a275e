/*
 * Runs on the server to park a player's body while they fly a drone or observe through an
 * interceptor, to keep the drone's chunks loaded, and to undo all of it on exit, damage or death.
 * tickPilot drives each tick: it settles who controls the drone, snapshots the body into the
 * session item's tag through beginFpvPark, and then calls parkOnDrone. parkOnDrone either hides
 * the player as a ghost under the drone with a decoy left at the body spot, or, while a container
 * is open, puts the player back at the body. Session state lives in the held item's tag
 * (PilotBody*, Fpv* and decoy UUID keys), read and written through StackNbt, while OWNER_DECOY
 * keeps one registered decoy per owner across calls. The teardown paths endFpvPark,
 * scrubFpvSession, forceCleanupPlayerClones and ejectFromFpv each remove the decoy before clearing
 * tags, and the lookups at the end find the session item and decide which entities stay hidden
 * from targeting.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.example.sbw_ew_addon.mixins.ChunkMapEntityAccessor;
import com.example.sbw_ew_addon.mixins.TrackedEntityInvoker;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class AdvancedDroneChunkLoader {
    /**
     * Ticket lifetime is 200 ticks, so a load expires about ten seconds after the last refresh.
     * The value is an entity id compared with Integer::compareTo, so tickets placed for different
     * entities stay distinct.
     */
    public static final TicketType<Integer> DRONE_TICKET = TicketType.create("sbw_ew_addon:drone", Integer::compareTo, 200);

    /**
     * Chunk radius of the region ticket placed around the drone, and the floor for the tracking
     * range in refreshNearbyTracking.
     */
    private static final int LOAD_RADIUS = 12;

    /**
     * Smaller radius used for the ticket placed at the point ahead of a moving drone.
     */
    private static final int AHEAD_RADIUS = 8;

    /**
     * Number of extra ticks after entering a park during which parkOnDrone resends the chunk
     * center even though the drone has not crossed a chunk.
     */
    private static final int ENTER_RESYNC_TICKS = 3;

    /**
     * Maps an owner's UUID to the one decoy registered for them; a concurrent map, written by
     * registerOwnedDecoy and discardAllOwnedDecoys and read by ensureDecoy and isDecoyStillValid.
     */
    private static final ConcurrentHashMap<UUID, UUID> OWNER_DECOY = new ConcurrentHashMap<>();

    private AdvancedDroneChunkLoader() {
    }

    /**
     * Spectators keep noPhysics on and every other player gets it turned off, so this clears the
     * ghost setting without breaking spectator movement. A null player is a no-op.
     */
    public static void releaseNoPhysics(@Nullable Player player) {
        if (player == null) return;

        player.noPhysics = player.isSpectator();
    }

    public static void verifyNoStaleGhost(ServerPlayer player) {
        // Checks at most once every 20 ticks, and never while a monitor or interceptor session is
        // active, because then the ghost flags are expected.
        if (player == null || player.tickCount % 20 != 0) return;
        if (!findActiveFpvSession(player).isEmpty()) return;
        if (!DroneInterceptorItem.findActive(player).isEmpty()) return;
        // Only acts on a player that still looks like a ghost per hasGhostFlags, so ordinary
        // players are left untouched.
        if (!hasGhostFlags(player)) return;

        if (FpvGhostTracker.isGhost(player)) FpvGhostTracker.sync(player, false);
        player.setInvisible(false);
        player.setInvulnerable(false);
        player.setNoGravity(false);
        releaseNoPhysics(player);
        player.refreshDimensions();

        // setPos with unchanged coordinates rebuilds the bounding box from the refreshed
        // dimensions, replacing the zero-size box that parking leaves behind.
        player.setPos(player.getX(), player.getY(), player.getZ());
        if (player.getCamera() != player) player.setCamera(player);
    }

    /**
     * Called every parked tick, so the tickets keep getting refreshed before their 200-tick
     * lifetime runs out.
     */
    public static void keepLoaded(ServerLevel level, DroneEntity drone) {
        ChunkPos center = new ChunkPos(drone.blockPosition());
        ServerChunkCache source = level.getChunkSource();
        // Region ticket of radius LOAD_RADIUS around the drone's chunk, keyed by the drone's
        // entity id.
        source.addRegionTicket(DRONE_TICKET, center, LOAD_RADIUS, drone.getId(), true);
        // Synchronously loads the 5x5 chunks nearest the drone, so the ground right around it
        // exists this tick and not only once the ticket is processed.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                source.getChunk(center.x + dx, center.z + dz, true);
            }
        }
        Vec3 motion = drone.getDeltaMovement();
        // Only adds the look-ahead ticket when horizontal speed is above 0.01 blocks per tick. The
        // distance ahead is 32 blocks plus 100 times the speed, capped at 64 extra: at 0.5 blocks
        // per tick that gives 32 + 50 = 82 blocks, and at 1.0 it is capped at 96.
        if (motion.horizontalDistanceSqr() > 1.0E-4) {
            double scale = 32.0 + Math.min(64.0, Math.sqrt(motion.horizontalDistanceSqr()) * 100.0);
            Vec3 ahead = drone.position().add(motion.normalize().scale(scale));
            ChunkPos forward = new ChunkPos(BlockPos.containing(ahead));
            source.addRegionTicket(DRONE_TICKET, forward, AHEAD_RADIUS, drone.getId(), true);
            source.getChunk(forward.x, forward.z, true);
        }

        // Keeps the drone itself visible even though the pilot is made invisible while parked.
        drone.setInvisible(false);

        refreshNearbyTracking(level, drone);
    }

    /**
     * Re-sends the drone's tracking state to nearby players, so clients that lost it while the
     * pilot's own chunk view moved pick it up again.
     */
    private static void refreshNearbyTracking(ServerLevel level, DroneEntity drone) {

        // Runs on one tick in 16, because the low four bits of tickCount are zero only every 16th
        // tick.
        if ((drone.tickCount & 0x0F) != 0) return;

        // Range in blocks is the larger of the server view distance and LOAD_RADIUS, times 16,
        // plus 48. For example, a view distance of 10 gives max(10, 12) = 12, so 12 * 16 + 48 =
        // 240 blocks, and 57600 squared.
        int viewChunks = Math.max(level.getServer().getPlayerList().getViewDistance(), LOAD_RADIUS);
        double range = viewChunks * 16.0 + 48.0;
        double rangeSq = range * range;

        Object tracked = null;
        // Reads the chunk map's tracked-entity table through the mixin accessor, keyed by entity
        // id; any failure leaves tracked null and the method returns.
        try {
            Int2ObjectMap<?> map = ((ChunkMapEntityAccessor) level.getChunkSource().chunkMap).sbwEw$entityMap();
            tracked = map.get(drone.getId());
        } catch (Throwable ignored) {
        }
        if (tracked == null) return;
        for (ServerPlayer p : level.players()) {
            // Players outside the squared range are skipped; each remaining player gets the
            // tracked entry's updatePlayer call, with failures swallowed per player.
            if (p.distanceToSqr(drone) > rangeSq) continue;
            try {
                ((TrackedEntityInvoker) tracked).sbwEw$updatePlayer(p);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns the stored body position when PilotBodyX is present and the player's live position
     * otherwise; only the X key is checked, so Y and Z are read as stored.
     */
    public static Vec3 getBodyPos(Player player, CompoundTag tag) {
        if (tag != null && tag.contains("PilotBodyX")) {
            return new Vec3(tag.getDouble("PilotBodyX"), tag.getDouble("PilotBodyY"), tag.getDouble("PilotBodyZ"));
        }
        return player.position();
    }

    /**
     * Must run before parkOnDrone each tick, since parkOnDrone relies on the PilotBody* snapshot
     * and the FpvParkActive flag set here.
     */
    public static void beginFpvPark(ServerPlayer player, CompoundTag tag) {

        // A stale park is wiped completely, so the snapshot below is taken again from the player's
        // current state rather than reused from an earlier session.
        if (isStaleFpvPark(player, tag)) {
            removeDecoy(player, tag);
            tag.remove("PilotBodyX");
            tag.remove("PilotBodyY");
            tag.remove("PilotBodyZ");
            tag.remove("PilotBodyYRot");
            tag.remove("PilotBodyXRot");
            tag.remove("FpvParkActive");
            tag.remove("FpvLastChunkX");
            tag.remove("FpvLastChunkZ");
            tag.remove("FpvEnterResync");
            tag.remove("FpvNoGravityWas");
            tag.remove("FpvInvulnWas");
            tag.remove("FpvInvisibleWas");
        }
        // The first enter is when FpvParkActive is not yet set, or when no body position is
        // recorded, which the block below forces to true.
        boolean firstEnter = !tag.getBoolean("FpvParkActive");
        // The body position, rotation and the three flags are snapshotted only once per park, so
        // later ticks never overwrite them with ghost state.
        if (!tag.contains("PilotBodyX")) {
            tag.putDouble("PilotBodyX", player.getX());
            tag.putDouble("PilotBodyY", player.getY());
            tag.putDouble("PilotBodyZ", player.getZ());
            tag.putFloat("PilotBodyYRot", player.getYRot());
            tag.putFloat("PilotBodyXRot", player.getXRot());
            tag.putBoolean("FpvNoGravityWas", player.isNoGravity());
            tag.putBoolean("FpvInvulnWas", player.isInvulnerable());
            tag.putBoolean("FpvInvisibleWas", player.isInvisible());
            firstEnter = true;
        }
        tag.putBoolean("FpvParkActive", true);
        // On a first enter, parkOnDrone's chunk crossing tracking is reset, the decoy damage grace
        // is re-armed, and the resync countdown starts at ENTER_RESYNC_TICKS.
        if (firstEnter) {

            tag.remove("FpvLastChunkX");
            tag.remove("FpvLastChunkZ");

            tag.remove("FpvDecoyGraceUsed");
            tag.putInt("FpvEnterResync", ENTER_RESYNC_TICKS);
        }

        FpvChunkTracker.clear(player.getUUID());
    }

    /**
     * Returns false when the tag has no park markers at all, and false when a body or park flag is
     * set without a decoy UUID.
     */
    private static boolean isStaleFpvPark(ServerPlayer player, CompoundTag tag) {
        if (!tag.contains("PilotBodyX") && !tag.getBoolean("FpvParkActive") && !tag.hasUUID("PilotDecoyUUID")) {
            return false;
        }
        // With a decoy UUID recorded, the park is stale unless that entity is a live decoy owned
        // by this player. A missing entity, a dead one, one with no owner, or one owned by someone
        // else all count as stale.
        if (tag.hasUUID("PilotDecoyUUID")) {
            Entity existing = player.serverLevel().getEntity(tag.getUUID("PilotDecoyUUID"));
            if (existing instanceof PilotDecoyEntity decoy && decoy.isAlive()) {
                return decoy.getOwnerUUID().map(id -> !id.equals(player.getUUID())).orElse(true);
            }
            return true;
        }
        return false;
    }

    /**
     * CONTROLLER holds the controlling player's UUID as a string. When it is already this player,
     * only LINKED is set.
     */
    public static void ensureControllerOwnership(ServerPlayer player, DroneEntity drone) {
        if (drone == null || player == null) return;
        String mine = player.getStringUUID();
        String controller = drone.getEntityData().get(DroneEntity.CONTROLLER);
        if (mine.equals(controller)) {
            drone.getEntityData().set(DroneEntity.LINKED, true);
            return;
        }
        // The values "none", "undefined" and empty are treated as no controller, so control is
        // taken without looking up a previous player.
        if (controller != null && !controller.isEmpty()
                && !controller.equals("none") && !controller.equals("undefined")) {
            try {
                UUID oldId = UUID.fromString(controller);
                Player old = player.serverLevel().getPlayerByUUID(oldId);
                // The previous controller keeps the drone only if they still carry a monitor
                // linked to this drone and are actively using an advanced monitor in a hand.
                // Otherwise control moves to this player.
                if (old != null && playerHoldsLinkedMonitorFor(old, drone.getStringUUID())) {

                    if (!findActiveAdvancedMonitor(old).isEmpty()) return;
                }
            } catch (IllegalArgumentException ignored) {

            }
        }
        drone.getEntityData().set(DroneEntity.CONTROLLER, mine);
        drone.getEntityData().set(DroneEntity.LINKED, true);
    }

    /**
     * Scans the main inventory list first and the offhand last, and matches only monitors whose
     * tag has Linked set and a LinkedDrone equal to the drone's UUID string.
     */
    public static boolean playerHoldsLinkedMonitorFor(Player player, String droneUuid) {
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof AdvancedMonitorItem) {
                CompoundTag tag = StackNbt.get(stack);
                if (tag.getBoolean("Linked") && droneUuid.equals(tag.getString("LinkedDrone"))) return true;
            }
        }
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof AdvancedMonitorItem) {
            CompoundTag tag = StackNbt.get(off);
            return tag.getBoolean("Linked") && droneUuid.equals(tag.getString("LinkedDrone"));
        }
        return false;
    }

    /**
     * Does nothing unless the drone is alive and the player has an advanced monitor in hand with
     * both Using and Linked set.
     */
    public static void tickPilot(ServerPlayer player, DroneEntity drone) {
        if (player == null || drone == null || !drone.isAlive() || drone.isRemoved()) return;
        ItemStack mon = findActiveAdvancedMonitor(player);
        if (mon.isEmpty()) return;
        CompoundTag tag = StackNbt.getOrCreate(mon);
        if (!tag.getBoolean("Using") || !tag.getBoolean("Linked")) return;
        // Ownership, park setup and parking run in that order, because parkOnDrone needs the
        // snapshot written by beginFpvPark.
        try {

            ensureControllerOwnership(player, drone);
            beginFpvPark(player, tag);
            parkOnDrone(player, drone, tag);
        } catch (Throwable t) {
            try {
                endFpvPark(player, tag);
            } catch (Throwable ignored) {
            }
            tag.putBoolean("Using", false);
        } finally {
            // The tag is written back to the monitor on success and on failure alike.
            StackNbt.set(mon, tag);
        }
    }

    public static void parkOnDrone(ServerPlayer player, DroneEntity drone, CompoundTag tag) {
        if (player == null || drone == null || tag == null) return;
        // Rotation comes from the snapshot taken at entry, and non-finite values fall back to 0,
        // so the ghost and the decoy keep the body's original facing.
        float yRot = tag.contains("PilotBodyYRot") ? tag.getFloat("PilotBodyYRot") : player.getYRot();
        float xRot = tag.contains("PilotBodyXRot") ? tag.getFloat("PilotBodyXRot") : player.getXRot();
        if (!Float.isFinite(yRot)) yRot = 0.0F;
        if (!Float.isFinite(xRot)) xRot = 0.0F;

        // While a container other than the player's own inventory is open, the player is moved
        // back to the stored body instead of being parked. This only happens when the coordinates
        // are finite and X and Z lie within 30,000,000.
        if (player.containerMenu != player.inventoryMenu && tag.contains("PilotBodyX")) {
            double bx = tag.getDouble("PilotBodyX");
            double by = tag.getDouble("PilotBodyY");
            double bz = tag.getDouble("PilotBodyZ");
            if (Double.isFinite(bx) && Double.isFinite(by) && Double.isFinite(bz)
                    && Math.abs(bx) < 30_000_000 && Math.abs(bz) < 30_000_000) {
                // Going back to the body drops the decoy, clears the ghost flags without restoring
                // the snapshot, teleports both server and client, and clears chunk tracking so the
                // next park resends the chunk center.
                removeDecoy(player, tag);
                restoreCastration(player, tag, false);
                player.absMoveTo(bx, by, bz, yRot, xRot);
                player.setPos(bx, by, bz);
                player.connection.teleport(bx, by, bz, yRot, xRot);
                safeMovePlayer(player);
                keepLoaded(player.serverLevel(), drone);
                tag.remove("FpvLastChunkX");
                tag.remove("FpvLastChunkZ");
                tag.remove("FpvEnterResync");
                sendFpvChunkCenter(player, false, null);
                return;
            }
        }

        // Ghost path: the decoy stands in for the body before the player is made invisible,
        // invulnerable and physics-free.
        ensureDecoy(player, tag);
        applyCastration(player);

        double x = drone.getX();
        // The ghost sits in a free cell just under the drone, and its box is shrunk to a point
        // with motion and fall distance cleared.
        double y = ghostParkY(player.serverLevel(), drone);
        double z = drone.getZ();
        player.setPos(x, y, z);
        player.setBoundingBox(new AABB(x, y, z, x, y, z));
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.setYRot(yRot);
        player.setXRot(xRot);
        player.yHeadRot = yRot;
        player.yBodyRot = yRot;

        ChunkPos droneChunk = new ChunkPos(drone.blockPosition());
        // The chunk center is forced and the client teleported on the first parked tick and
        // whenever the drone enters a new chunk, both stored as FpvLastChunkX and FpvLastChunkZ.
        boolean first = !tag.contains("FpvLastChunkX");
        boolean crossed = first
                || tag.getInt("FpvLastChunkX") != droneChunk.x
                || tag.getInt("FpvLastChunkZ") != droneChunk.z;
        int resyncLeft = tag.getInt("FpvEnterResync");
        if (first) {

            forceClientChunkCenter(player, droneChunk);
            player.connection.teleport(x, y, z, yRot, xRot);
            tag.putInt("FpvLastChunkX", droneChunk.x);
            tag.putInt("FpvLastChunkZ", droneChunk.z);
            safeMovePlayer(player);
        } else if (crossed) {
            forceClientChunkCenter(player, droneChunk);
            player.connection.teleport(x, y, z, yRot, xRot);
            tag.putInt("FpvLastChunkX", droneChunk.x);
            tag.putInt("FpvLastChunkZ", droneChunk.z);
            safeMovePlayer(player);
        } else {

            // Inside the same chunk, the center is resent while the entry countdown lasts: with
            // ENTER_RESYNC_TICKS at 3, that covers the three ticks after entry. Chunk tracking is
            // refreshed once every 8 ticks.
            if (resyncLeft > 0) {
                forceClientChunkCenter(player, droneChunk);
                tag.putInt("FpvEnterResync", resyncLeft - 1);
            }
            if ((player.tickCount & 7) == 0) {
                safeMovePlayer(player);
            }
        }
        keepLoaded(player.serverLevel(), drone);
        // A radius-3 ticket keyed by the player's id keeps the stored body's chunk loaded, so the
        // decoy's area stays in memory while the player flies away.
        if (tag.contains("PilotBodyX")) {
            ChunkPos bodyChunk = new ChunkPos(BlockPos.containing(
                    tag.getDouble("PilotBodyX"), tag.getDouble("PilotBodyY"), tag.getDouble("PilotBodyZ")));
            player.serverLevel().getChunkSource().addRegionTicket(
                    DRONE_TICKET, bodyChunk, 3, player.getId(), true);
        }
    }

    /**
     * Tries 2.5 blocks below the drone first, then steps up in 0.5 steps to 3 blocks above it. For
     * a drone at y = 100 that is 97.5, 98, ... 103. If no free cell is found, the drone's own Y is
     * used.
     */
    private static double ghostParkY(ServerLevel level, DroneEntity drone) {
        double x = drone.getX(), z = drone.getZ();
        double preferred = drone.getY() - 2.5;
        if (isGhostAirCell(level, x, preferred, z)) return preferred;
        for (double y = preferred; y <= drone.getY() + 3.0; y += 0.5) {
            if (isGhostAirCell(level, x, y, z)) return y;
        }

        return drone.getY();
    }

    /**
     * A cell counts as free when it is air or its block has an empty collision shape, such as
     * grass or a torch.
     */
    private static boolean isGhostAirCell(ServerLevel level, double x, double y, double z) {
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockState state = level.getBlockState(pos);
        return state.isAir() || state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Sends the mod's own center packet with radius 16, then the vanilla chunk cache center
     * packet, both for the drone's chunk.
     */
    private static void forceClientChunkCenter(ServerPlayer player, ChunkPos droneChunk) {
        sendFpvChunkCenter(player, true, droneChunk);
        player.connection.send(new ClientboundSetChunkCacheCenterPacket(droneChunk.x, droneChunk.z));
    }

    /**
     * Updates chunk tracking for the player's new position; any failure is ignored so a parked
     * tick keeps going.
     */
    private static void safeMovePlayer(ServerPlayer player) {
        try {
            player.serverLevel().getChunkSource().move(player);
        } catch (Throwable ignored) {

        }
    }

    /**
     * An inactive packet always carries radius 0 and, when no center is given, chunk 0,0.
     */
    private static void sendFpvChunkCenter(ServerPlayer player, boolean active, @Nullable ChunkPos center) {

        int radius = active ? 16 : 0;
        int cx = center != null ? center.x : 0, cz = center != null ? center.z : 0;
        PacketDistributor.sendToPlayer(player, new FpvChunkCenterPacket(active, cx, cz, radius));
    }

    /**
     * Makes the player invisible, gravity-free, physics-free and invulnerable, and collapses the
     * bounding box to a point at the current position.
     */
    private static void applyCastration(ServerPlayer player) {
        player.setInvisible(true);
        player.setNoGravity(true);

        player.noPhysics = true;
        player.setInvulnerable(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.setBoundingBox(new AABB(player.getX(), player.getY(), player.getZ(),
                player.getX(), player.getY(), player.getZ()));

        // The ghost sync is sent immediately when the tracker does not yet mark the player, and
        // after that only on ticks where the masked bits of tickCount are all zero.
        if (!FpvGhostTracker.isGhost(player)) {
            FpvGhostTracker.sync(player, true);
        } else if ((player.tickCount & 0x27) == 0) {
            FpvGhostTracker.sync(player, true);
        }
    }

    /**
     * With full set, the three flags return to the values snapshotted at park entry, and a missing
     * key counts as false. Otherwise all three are simply turned off.
     */
    private static void restoreCastration(ServerPlayer player, CompoundTag tag, boolean full) {
        releaseNoPhysics(player);

        if (FpvGhostTracker.isGhost(player)) FpvGhostTracker.sync(player, false);
        player.refreshDimensions();
        if (full) {
            player.setNoGravity(tag.contains("FpvNoGravityWas") && tag.getBoolean("FpvNoGravityWas"));
            player.setInvulnerable(tag.contains("FpvInvulnWas") && tag.getBoolean("FpvInvulnWas"));
            player.setInvisible(tag.contains("FpvInvisibleWas") && tag.getBoolean("FpvInvisibleWas"));
        } else {
            player.setInvisible(false);
            player.setNoGravity(false);
            player.setInvulnerable(false);
        }
    }

    public static void ensureDecoy(ServerPlayer player, CompoundTag tag) {
        // Nothing happens without a stored body position, since that is where a decoy would stand.
        if (!tag.contains("PilotBodyX")) return;
        double bx = tag.getDouble("PilotBodyX");
        double by = tag.getDouble("PilotBodyY");
        double bz = tag.getDouble("PilotBodyZ");
        float yRot = tag.contains("PilotBodyYRot") ? tag.getFloat("PilotBodyYRot") : player.getYRot();
        float xRot = tag.contains("PilotBodyXRot") ? tag.getFloat("PilotBodyXRot") : player.getXRot();

        if (tag.hasUUID("PilotDecoyUUID")) {
            UUID id = tag.getUUID("PilotDecoyUUID");
            Entity existing = player.serverLevel().getEntity(id);
            // When the recorded decoy is alive and a different decoy is registered for this owner,
            // the other decoys are discarded and this one is kept and registered. Otherwise this
            // one is just registered.
            if (existing instanceof PilotDecoyEntity decoy && decoy.isAlive()) {

                UUID registered = OWNER_DECOY.get(player.getUUID());
                if (registered != null && !registered.equals(id)) {
                    discardAllOwnedDecoys(player.serverLevel(), player.getUUID(), id, decoy.position());
                } else {
                    registerOwnedDecoy(player.getUUID(), id);
                }
                decoy.applyPose(yRot, xRot);
                // The body position follows the decoy, so a decoy that was moved changes where the
                // player returns.
                tag.putDouble("PilotBodyX", decoy.getX());
                tag.putDouble("PilotBodyY", decoy.getY());
                tag.putDouble("PilotBodyZ", decoy.getZ());
                return;
            }
            tag.remove("PilotDecoyUUID");
        }
        // A dead or missing decoy is replaced. If spawnFor returns null, no UUID is stored and the
        // next tick tries again.
        PilotDecoyEntity decoy = PilotDecoyEntity.spawnFor(player, bx, by, bz, yRot, xRot);
        if (decoy != null) {
            tag.putUUID("PilotDecoyUUID", decoy.getUUID());
        }
    }

    /**
     * The decoy UUID is taken out of the tag before anything else, so a failure later in teardown
     * cannot leave a reference to a discarded decoy.
     */
    public static void removeDecoy(ServerPlayer player, CompoundTag tag) {
        UUID tagged = null;
        if (tag.hasUUID("PilotDecoyUUID")) {
            tagged = tag.getUUID("PilotDecoyUUID");
            tag.remove("PilotDecoyUUID");
        }

        // Discards every decoy owned by this player near their position, then the tagged entity in
        // case it lies outside that scan. It then drops the registry entry and notifies
        // VoiceIntegrationManager.
        discardAllOwnedDecoys(player.serverLevel(), player.getUUID(), null, player.position());

        if (tagged != null) {
            Entity existing = player.serverLevel().getEntity(tagged);
            if (existing != null && existing.isAlive()) {
                existing.discard();
            }
        }
        OWNER_DECOY.remove(player.getUUID());
        VoiceIntegrationManager.onFpvDecoyRemoved(player.getUUID());
    }

    public static void registerOwnedDecoy(UUID owner, UUID decoyId) {
        if (owner == null || decoyId == null) return;
        OWNER_DECOY.put(owner, decoyId);
    }

    /**
     * The two-argument remove drops the entry only while it still maps to this decoy, so a late
     * unregister cannot erase a newer registration.
     */
    public static void unregisterOwnedDecoy(UUID owner, UUID decoyId) {
        if (owner == null || decoyId == null) return;
        OWNER_DECOY.remove(owner, decoyId);
    }

    /**
     * Centers the scan on the owner when they are in this level; otherwise the center is null and
     * the scan falls back to the world origin.
     */
    public static void discardAllOwnedDecoys(ServerLevel level, UUID owner, @Nullable UUID keep) {
        Vec3 near = null;
        if (level.getPlayerByUUID(owner) != null) near = level.getPlayerByUUID(owner).position();
        discardAllOwnedDecoys(level, owner, keep, near);
    }

    public static void discardAllOwnedDecoys(ServerLevel level, UUID owner, @Nullable UUID keep, @Nullable Vec3 near) {
        if (level == null || owner == null) return;

        // The registered decoy is discarded by UUID first, unless it is the one to keep, which
        // also covers a decoy outside the box scanned below.
        UUID registered = OWNER_DECOY.get(owner);
        if (registered != null && (keep == null || !registered.equals(keep))) {
            Entity e = level.getEntity(registered);
            if (e != null) e.discard();
            OWNER_DECOY.remove(owner, registered);
        }

        double cx = near != null ? near.x : 0.0;
        double cy = near != null ? near.y : 64.0;
        double cz = near != null ? near.z : 0.0;
        // The scan spans 384 blocks each way horizontally and the full build height. For an owner
        // at x = 1000 that covers x 616 to 1384.
        AABB scan = new AABB(cx - 384, level.getMinBuildHeight(), cz - 384,
                cx + 384, level.getMaxBuildHeight(), cz + 384);
        for (PilotDecoyEntity decoy : level.getEntities(
                SbwEwAddon.PILOT_DECOY.get(), scan, d -> true)) {
            // Every decoy in the box whose owner matches is discarded, except the one passed as
            // keep.
            if (keep != null && decoy.getUUID().equals(keep)) continue;
            if (decoy.getOwnerUUID().map(owner::equals).orElse(false)) {
                decoy.discard();
            }
        }

        // Leaves the registry pointing at keep, or empty when nothing is kept.
        if (keep == null) OWNER_DECOY.remove(owner);
        else OWNER_DECOY.put(owner, keep);
    }

    /**
     * A decoy stays valid only on the server with a present owner, whose registered decoy, if any,
     * is this one, and who has an active session whose tag still shows a park.
     */
    public static boolean isDecoyStillValid(PilotDecoyEntity decoy) {
        if (decoy == null || !decoy.isAlive() || decoy.level().isClientSide) return false;
        UUID ownerId = decoy.getOwnerUUID().orElse(null);
        if (ownerId == null) return false;
        if (!(decoy.level().getPlayerByUUID(ownerId) instanceof ServerPlayer owner)) return false;
        UUID registered = OWNER_DECOY.get(ownerId);
        if (registered != null && !registered.equals(decoy.getUUID())) return false;
        ItemStack session = findActiveFpvSession(owner);
        if (session.isEmpty()) return false;
        CompoundTag tag = StackNbt.get(session);
        return tag.getBoolean("FpvParkActive") || tag.contains("PilotBodyX");
    }

    /**
     * The ghost flags are checked before anything changes, because the steps below clear the marks
     * that hasGhostFlags looks at.
     */
    public static void forceCleanupPlayerClones(ServerPlayer player) {
        if (player == null || player.level().isClientSide) return;
        boolean ghost = hasGhostFlags(player);

        // The first monitor or interceptor with a stored body is found in the inventory, with the
        // offhand checked last. Its park is ended with Using and Observing cleared, so endFpvPark
        // can return the player to the body.
        ItemStack bodySession = ItemStack.EMPTY;
        for (ItemStack stack : player.getInventory().items) {
            if (isFpvSessionItem(stack) && StackNbt.get(stack).contains("PilotBodyX")) {
                bodySession = stack;
                break;
            }
        }
        if (bodySession.isEmpty()
                && isFpvSessionItem(player.getOffhandItem())
                && StackNbt.get(player.getOffhandItem()).contains("PilotBodyX")) {
            bodySession = player.getOffhandItem();
        }
        if (!bodySession.isEmpty()) {
            CompoundTag tag = StackNbt.getOrCreate(bodySession);
            tag.putBoolean("Using", false);
            tag.putBoolean("Observing", false);
            endFpvPark(player, tag);
            StackNbt.set(bodySession, tag);
        }

        // Every remaining session item is then scrubbed, so stale tags in other stacks cannot
        // restart a park.
        for (ItemStack stack : player.getInventory().items) {
            scrubFpvSession(player, stack);
        }
        scrubFpvSession(player, player.getOffhandItem());

        discardAllOwnedDecoys(player.serverLevel(), player.getUUID(), null, player.position());
        FpvChunkTracker.clear(player.getUUID());
        if (FpvGhostTracker.isGhost(player)) {
            FpvGhostTracker.sync(player, false);
        }
        if (ghost) {
            player.setInvisible(false);
            releaseNoPhysics(player);
            player.setNoGravity(false);
        }
        // The camera is taken back from a drone and an inactive chunk center packet is sent.
        if (player.getCamera() instanceof DroneEntity) {
            player.setCamera(player);
        }
        sendFpvChunkCenter(player, false, null);
    }

    /**
     * Same scrub as forceCleanupPlayerClones, except endFpvPark is never called, so the player is
     * not moved back to a stored body position.
     */
    public static void discardFpvStateWithoutRestore(ServerPlayer player) {
        if (player == null || player.level().isClientSide) return;
        boolean ghost = hasGhostFlags(player);
        for (ItemStack stack : player.getInventory().items) {
            scrubFpvSession(player, stack);
        }
        scrubFpvSession(player, player.getOffhandItem());
        FpvChunkTracker.clear(player.getUUID());
        if (FpvGhostTracker.isGhost(player)) {
            FpvGhostTracker.sync(player, false);
        }
        if (ghost) {
            player.setInvisible(false);
            releaseNoPhysics(player);
            player.setNoGravity(false);
        }
        if (player.getCamera() instanceof DroneEntity) {
            player.setCamera(player);
        }
        sendFpvChunkCenter(player, false, null);
    }

    /**
     * A player still carries a ghost's flags: the ghost mark, no physics outside spectator, or
     * invisible and invulnerable together. An invisibility potion alone is not a ghost.
     */
    private static boolean hasGhostFlags(ServerPlayer player) {
        return FpvGhostTracker.isGhost(player) || (player.noPhysics && !player.isSpectator())
                || (player.isInvisible() && player.isInvulnerable());
    }

    private static boolean isFpvSessionItem(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.getItem() instanceof AdvancedMonitorItem
                || stack.getItem() instanceof DroneInterceptorItem);
    }

    /**
     * A stack counts as dirty if it is in use, observing, parked, or holds a body position or
     * either decoy UUID; clean stacks are not rewritten.
     */
    private static void scrubFpvSession(ServerPlayer player, ItemStack stack) {
        if (!isFpvSessionItem(stack)) return;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        boolean dirty = tag.getBoolean("Using")
                || tag.getBoolean("Observing")
                || tag.getBoolean("FpvParkActive")
                || tag.contains("PilotBodyX")
                || tag.hasUUID("PilotDecoyUUID")
                || tag.hasUUID("OperatorDecoyUUID");
        if (!dirty) return;
        tag.putBoolean("Using", false);
        tag.putBoolean("Observing", false);
        // removeDecoy must run before clearLegacyParkTags because it reads PilotDecoyUUID. Since
        // the *Was keys are then gone, the full restore sets all three flags to false.
        removeDecoy(player, tag);
        clearLegacyParkTags(tag);
        restoreCastration(player, tag, true);
        StackNbt.set(stack, tag);
    }

    public static void endPilot(ServerPlayer player) {
        forceCleanupPlayerClones(player);
    }

    public static void endFpvPark(ServerPlayer player, ItemStack session) {
        // An empty or null session still gets the teardown run on a throwaway tag, so the player's
        // flags are cleared even without an item.
        if (session == null || session.isEmpty()) {
            endFpvPark(player, new CompoundTag());
            return;
        }
        CompoundTag tag = StackNbt.getOrCreate(session);
        endFpvPark(player, tag);
        StackNbt.set(session, tag);
    }

    public static void endFpvPark(ServerPlayer player, CompoundTag tag) {
        if (player == null) return;
        if (tag == null) tag = new CompoundTag();
        // The decoy, chunk tracking, chunk center and resync counter are reset first, whether or
        // not a park was recorded.
        try {
            removeDecoy(player, tag);
            FpvChunkTracker.clear(player.getUUID());

            sendFpvChunkCenter(player, false, null);
            tag.remove("FpvEnterResync");

            // Without park markers there is no body to restore, so only the flags are reset.
            if (!tag.getBoolean("FpvParkActive") && !tag.contains("PilotBodyX")) {
                restoreCastration(player, tag, true);
                player.setInvisible(false);
                releaseNoPhysics(player);
                return;
            }
            // The flags are restored from the snapshot before their keys are removed. The
            // PilotBody* keys are left in the tag so SbwEwAddon.restorePilotBody can read them.
            restoreCastration(player, tag, true);
            tag.remove("FpvParkActive");
            tag.remove("FpvNoGravityWas");
            tag.remove("FpvInvulnWas");
            tag.remove("FpvInvisibleWas");
            tag.remove("FpvLastChunkX");
            tag.remove("FpvLastChunkZ");

            tag.remove("FpvDecoyGraceUsed");
            SbwEwAddon.restorePilotBody(player, tag);
        } catch (Throwable t) {
            try {
                player.setInvisible(false);
                releaseNoPhysics(player);
                player.setNoGravity(false);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Prefers the active session and falls back to any held one. It only updates a body position
     * that already exists, so it never starts a park.
     */
    public static void syncPilotBodyFromDecoy(PilotDecoyEntity decoy) {
        if (decoy == null || decoy.level().isClientSide) return;
        UUID ownerId = decoy.getOwnerUUID().orElse(null);
        if (ownerId == null) return;
        if (!(decoy.level().getPlayerByUUID(ownerId) instanceof ServerPlayer owner)) return;
        ItemStack session = findActiveFpvSession(owner);
        if (session.isEmpty()) session = findHeldFpvSession(owner);
        if (session.isEmpty()) return;
        CompoundTag tag = StackNbt.getOrCreate(session);
        if (!tag.contains("PilotBodyX")) return;
        tag.putDouble("PilotBodyX", decoy.getX());
        tag.putDouble("PilotBodyY", decoy.getY());
        tag.putDouble("PilotBodyZ", decoy.getZ());
        StackNbt.set(session, tag);
    }

    @Nullable
    private static PilotDecoyEntity findLiveDecoy(ServerPlayer player, CompoundTag tag) {
        if (!tag.hasUUID("PilotDecoyUUID")) return null;
        Entity e = player.serverLevel().getEntity(tag.getUUID("PilotDecoyUUID"));
        return e instanceof PilotDecoyEntity decoy && decoy.isAlive() ? decoy : null;
    }

    /**
     * Returns false when no session is found or the session shows no use, observation or body;
     * otherwise it ejects the pilot and returns true, whether or not the hurt was accepted.
     */
    public static boolean hurtPilotViaDecoy(ServerPlayer player, DamageSource source, float amount) {
        ItemStack session = findActiveFpvSession(player);
        if (session.isEmpty()) session = findHeldFpvSession(player);
        if (session.isEmpty()) return false;
        CompoundTag tag = StackNbt.getOrCreate(session);
        boolean active = tag.getBoolean("Using")
                || tag.getBoolean("Observing")
                || tag.contains("PilotBodyX");
        if (!active) return false;

        // The first hit of a park is halved, since FpvDecoyGraceUsed is then set. For example, 10
        // damage applies 5, and a later hit applies the full 10.
        boolean firstHit = !tag.getBoolean("FpvDecoyGraceUsed");
        if (firstHit) tag.putBoolean("FpvDecoyGraceUsed", true);
        PilotDecoyEntity decoy = findLiveDecoy(player, tag);
        // The decoy's motion and fall distance are captured before ejecting and then given to the
        // player, so the returned body keeps falling as the decoy was.
        Vec3 fallMotion = decoy != null ? decoy.getDeltaMovement() : Vec3.ZERO;
        float fallDist = decoy != null ? decoy.fallDistance : 0.0F;
        if (decoy != null) syncPilotBodyFromDecoy(decoy);

        ejectFromFpv(player, "tips.sbw_ew_addon.monitor.decoy_hit");
        player.setDeltaMovement(fallMotion);
        player.fallDistance = fallDist;
        applyBlastKnockback(player, source, amount);
        player.hurtMarked = true;

        // Invulnerability and invulnerable time are cleared so the hurt can land. If it is
        // refused, both are restored; if it lands, hurt timers are set and an entity event is sent
        // to the player.
        boolean wasInvuln = player.isInvulnerable();
        int wasIframes = player.invulnerableTime;
        player.setInvulnerable(false);
        player.invulnerableTime = 0;
        float applied = firstHit ? amount * 0.5F : amount;
        boolean accepted = player.hurt(source, applied);
        if (!accepted) {
            player.setInvulnerable(wasInvuln);
            player.invulnerableTime = wasIframes;
        } else {
            player.hurtDuration = 10;
            player.hurtTime = 10;
            player.connection.send(new ClientboundEntityEventPacket(player, (byte) 2));
        }
        return true;
    }

    public static void verifyOperatorCanFly(ServerPlayer player) {
        // Checks every 10 ticks whether the player is dead, dying or at zero health while a
        // session is active, then ejects them and discards their decoys.
        if (player == null || player.tickCount % 10 != 0) return;
        boolean downed = !player.isAlive()
                || player.isDeadOrDying()
                || player.getHealth() <= 0.0F;
        if (!downed) return;
        if (findActiveFpvSession(player).isEmpty() && DroneInterceptorItem.findActive(player).isEmpty()) return;
        ejectFromFpv(player, "tips.sbw_ew_addon.monitor.decoy_hit");
        discardAllOwnedDecoys(player.serverLevel(), player.getUUID(), null, player.position());
    }

    private static void applyBlastKnockback(ServerPlayer player, DamageSource source, float amount) {
        // Only explosion damage pushes the player. The origin is the source position, or else the
        // direct entity's position; with neither, there is no push.
        if (source == null || !source.is(DamageTypeTags.IS_EXPLOSION)) return;

        Vec3 origin = source.getSourcePosition();
        if (origin == null && source.getDirectEntity() != null) {
            origin = source.getDirectEntity().position();
        }
        if (origin == null) return;

        Vec3 away = player.position().add(0, player.getBbHeight() * 0.5, 0).subtract(origin);
        if (away.lengthSqr() < 1.0E-6) return;
        // Power is 0.14 times the square root of the damage, capped at 1.8, with an upward push of
        // 0.35 times that. For example, 16 damage gives 0.14 * 4 = 0.56 outward and 0.196 up. The
        // cap is reached near 165 damage.
        double power = Math.min(1.8, 0.14 * Math.sqrt(Math.max(0.0F, amount)));
        Vec3 push = away.normalize().scale(power).add(0, power * 0.35, 0);
        player.setDeltaMovement(player.getDeltaMovement().add(push));
        player.hurtMarked = true;
    }

    public static void ejectFromFpv(ServerPlayer player, String tipKey) {
        // An active interceptor takes priority and is stopped through DroneInterceptorItem. The
        // monitor path below runs only without one.
        ItemStack interceptor = DroneInterceptorItem.findActive(player);
        if (!interceptor.isEmpty()) {
            DroneInterceptorItem.stopObserving(
                    player, interceptor, tipKey);
            discardAllOwnedDecoys(player.serverLevel(), player.getUUID(), null, player.position());
            return;
        }
        ItemStack mon = findActiveAdvancedMonitor(player);
        if (mon.isEmpty()) mon = findHeldAdvancedMonitor(player);
        if (mon.isEmpty()) return;
        CompoundTag tag = StackNbt.getOrCreate(mon);
        // Returns silently unless the monitor tag has Using set.
        if (!tag.getBoolean("Using")) return;
        tag.putBoolean("Using", false);
        endFpvPark(player, tag);
        StackNbt.set(mon, tag);
        discardAllOwnedDecoys(player.serverLevel(), player.getUUID(), null, player.position());
        // Releases every movement input and zeroes mouse input on the linked drone, so it does not
        // keep flying on the last held keys.
        DroneEntity drone = JammerBlockEntity.findDroneByUuid(player.level(), tag.getString("LinkedDrone"));
        if (drone != null) {
            drone.setLeftInputDown(false);
            drone.setRightInputDown(false);
            drone.setForwardInputDown(false);
            drone.setBackInputDown(false);
            drone.setUpInputDown(false);
            drone.setDownInputDown(false);
            drone.mouseInput(0, 0);
        }
        if (player.getCamera() instanceof DroneEntity) {
            player.setCamera(player);
        }
        // Shows the tip in red above the hotbar, since the second argument selects the action bar.
        player.displayClientMessage(Component.translatable(tipKey).withStyle(ChatFormatting.RED), true);
    }

    private static void discardOrphanDecoys(ServerPlayer player) {
        discardAllOwnedDecoys(player.serverLevel(), player.getUUID(), null, player.position());
    }

    /**
     * Strips every park, snapshot, chunk and decoy key, including OperatorDecoyUUID, without
     * touching the player.
     */
    public static void clearLegacyParkTags(CompoundTag tag) {
        if (tag == null) return;
        tag.remove("PilotBodyX");
        tag.remove("PilotBodyY");
        tag.remove("PilotBodyZ");
        tag.remove("PilotBodyYRot");
        tag.remove("PilotBodyXRot");
        tag.remove("FpvParkActive");
        tag.remove("FpvNoGravityWas");
        tag.remove("FpvInvulnWas");
        tag.remove("FpvInvisibleWas");
        tag.remove("OperatorDecoyUUID");
        tag.remove("PilotDecoyUUID");
        tag.remove("FpvLastChunkX");
        tag.remove("FpvLastChunkZ");
        tag.remove("FpvEnterResync");
        tag.remove("FpvDecoyGraceUsed");
    }

    /**
     * The main hand is checked before the offhand, and a monitor counts only with both Using and
     * Linked set.
     */
    public static ItemStack findActiveAdvancedMonitor(Player player) {
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof AdvancedMonitorItem
                && StackNbt.get(main).getBoolean("Using")
                && StackNbt.get(main).getBoolean("Linked")) {
            return main;
        }
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof AdvancedMonitorItem
                && StackNbt.get(off).getBoolean("Using")
                && StackNbt.get(off).getBoolean("Linked")) {
            return off;
        }
        return ItemStack.EMPTY;
    }

    /**
     * An active advanced monitor wins over an active interceptor.
     */
    public static ItemStack findActiveFpvSession(Player player) {
        if (player == null) return ItemStack.EMPTY;
        ItemStack mon = findActiveAdvancedMonitor(player);
        if (!mon.isEmpty()) return mon;
        return DroneInterceptorItem.findActive(player);
    }

    /**
     * Returns a monitor held in either hand whatever its tag says; the main hand wins.
     */
    public static ItemStack findHeldAdvancedMonitor(Player player) {
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof AdvancedMonitorItem) {
            return main;
        }
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof AdvancedMonitorItem) {
            return off;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Order is held monitor, interceptor in the main hand, interceptor in the offhand, then the
     * first interceptor anywhere in the main inventory list.
     */
    public static ItemStack findHeldFpvSession(Player player) {
        ItemStack mon = findHeldAdvancedMonitor(player);
        if (!mon.isEmpty()) return mon;
        if (player == null) return ItemStack.EMPTY;
        ItemStack main = player.getMainHandItem();
        if (main.getItem() instanceof DroneInterceptorItem) {
            return main;
        }
        ItemStack off = player.getOffhandItem();
        if (off.getItem() instanceof DroneInterceptorItem) {
            return off;
        }
        for (ItemStack inv : player.getInventory().items) {
            if (inv.getItem() instanceof DroneInterceptorItem) {
                return inv;
            }
        }
        return ItemStack.EMPTY;
    }

    public static boolean isChunkAnchor(Entity entity) {
        return entity instanceof DroneChunkAnchorEntity
                || entity instanceof PilotDecoyEntity;
    }

    /**
     * Anchors and parked ghost players are never targetable. Decoys are not covered here and are
     * handled by shouldHideFromSeek.
     */
    public static boolean isNonTargetableEwEntity(Entity entity) {
        if (entity == null) return false;
        if (entity instanceof DroneChunkAnchorEntity) return true;
        return isFpvParkedGhost(entity);
    }

    public static boolean shouldHideFromSeek(Entity target, @Nullable Entity seeker) {
        if (isNonTargetableEwEntity(target)) return true;
        // A decoy is hidden only from its own side: its owner, a drone the owner controls, or an
        // entity whose UUID is the owner's.
        if (target instanceof PilotDecoyEntity decoy) {
            return isOwnDecoy(decoy, seeker);
        }
        return false;
    }

    public static boolean isOwnDecoy(PilotDecoyEntity decoy, @Nullable Entity seeker) {
        UUID owner = decoy.getOwnerUUID().orElse(null);
        if (owner == null) return false;
        if (seeker instanceof Player player) return owner.equals(player.getUUID());
        // A drone seeker matches when its CONTROLLER string equals the owner's UUID string; a null
        // seeker never matches.
        if (seeker instanceof DroneEntity drone) {
            String ctrl = drone.getEntityData().get(DroneEntity.CONTROLLER);
            return ctrl != null && owner.toString().equals(ctrl);
        }
        if (seeker != null) return owner.equals(seeker.getUUID());
        return false;
    }

    /**
     * Checks from strongest to weakest sign: the ghost tracker mark, then a held monitor in use
     * and linked, then an active interceptor, then any active session. Each session check also
     * needs a park flag, a body position, or for the first two invisibility.
     */
    public static boolean isFpvParkedGhost(Entity entity) {
        if (!(entity instanceof Player player)) return false;
        if (FpvGhostTracker.isGhost(player)) return true;
        ItemStack held = findHeldAdvancedMonitor(player);
        if (!held.isEmpty()) {
            CompoundTag tag = StackNbt.get(held);
            if (tag.getBoolean("Using") && tag.getBoolean("Linked")
                    && (tag.getBoolean("FpvParkActive") || tag.contains("PilotBodyX") || player.isInvisible())) {
                return true;
            }
        }
        ItemStack interceptor =
                DroneInterceptorItem.findActive(player);
        if (!interceptor.isEmpty()) {
            CompoundTag tag = StackNbt.get(interceptor);
            if (tag.getBoolean("FpvParkActive") || tag.contains("PilotBodyX") || player.isInvisible()) {
                return true;
            }
        }
        ItemStack active = findActiveFpvSession(player);
        if (!active.isEmpty()) {
            CompoundTag tag = StackNbt.get(active);
            if (tag.getBoolean("FpvParkActive") || tag.contains("PilotBodyX")) {
                return true;
            }
        }

        // Without any session, a non-spectator that is invisible, invulnerable, physics-free and
        // has no container open still counts as a parked ghost.
        return !player.isSpectator()
                && player.isInvisible()
                && player.isInvulnerable()
                && player.containerMenu == player.inventoryMenu
                && player.noPhysics;
    }

    /**
     * True only for an active session whose tag has FpvParkActive while no container is open,
     * which matches the ghost branch of parkOnDrone.
     */
    public static boolean isCastratedFpvGhost(Player player) {
        ItemStack session = findActiveFpvSession(player);
        return !session.isEmpty()
                && StackNbt.get(session).getBoolean("FpvParkActive")
                && player.containerMenu == player.inventoryMenu;
    }

}
