/*
 * Carries one fiber-optic cable link's state from the server to clients: the link's UUID, an
 * active flag, a tension value and a list of cable points. STREAM_CODEC routes to encode and to
 * the buffer constructor, and handle applies a received packet through FiberOpticClientFx on the
 * client's main thread. broadcast picks recipients by distance to the cable's two ends or by a
 * matching linked monitor they carry; sendTo targets a single player.
 */
package com.example.sbw_ew_addon;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Server → client: sync a fiber-optic cable link's state to clients.
 *
 * <ul>
 *   <li><b>active</b>: whether the cable link is active</li>
 *   <li><b>tension</b>: cable tension</li>
 *   <li><b>pins</b>: cable points (up to 96 points are sent; the first and last are the endpoints)</li>
 * </ul>
 */
public class FiberCableSyncPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FiberCableSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "fiber_cable_sync_packet"));

    /**
     * Wire layout, read back in the same order: UUID, boolean, float tension, VarInt point count,
     * then three floats per point.
     */
    public static final StreamCodec<FriendlyByteBuf, FiberCableSyncPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> FiberCableSyncPacket.encode(buf, pkt),
                    buf -> FiberCableSyncPacket.decode(buf)
            );

    public final UUID linkId;
    public final boolean active;
    public final float tension;
    public final java.util.List<net.minecraft.world.phys.Vec3> pins;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public FiberCableSyncPacket(UUID linkId, boolean active, float tension, java.util.List<net.minecraft.world.phys.Vec3> pins) {
        this.linkId = linkId;
        this.active = active;
        this.tension = tension;
        // A null pin list becomes an empty immutable list, so encode and broadcast can call size
        // and isEmpty without a null check.
        this.pins = pins == null ? java.util.List.of() : pins;
    }

    public FiberCableSyncPacket(FriendlyByteBuf buf) {
        this.linkId = buf.readUUID();
        this.active = buf.readBoolean();
        this.tension = buf.readFloat();
        // n is the count encode wrote, already capped at FiberWinch.MAX_PINS.
        int n = buf.readVarInt();
        java.util.List<net.minecraft.world.phys.Vec3> list = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new net.minecraft.world.phys.Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()));
        }
        this.pins = java.util.Collections.unmodifiableList(list);
    }

    public static void encode(FriendlyByteBuf buf, FiberCableSyncPacket pkt) {
        buf.writeUUID(pkt.linkId);
        buf.writeBoolean(pkt.active);
        buf.writeFloat(pkt.tension);
        // Points beyond FiberWinch.MAX_PINS are not sent; the count written first always equals
        // the number of points that follow.
        int n = Math.min(pkt.pins.size(), FiberWinch.MAX_PINS);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            net.minecraft.world.phys.Vec3 p = pkt.pins.get(i);
            // Coordinates are narrowed from double to float, which keeps each axis to four bytes
            // at some cost in precision.
            buf.writeFloat((float) p.x);
            buf.writeFloat((float) p.y);
            buf.writeFloat((float) p.z);
        }
    }

    public static FiberCableSyncPacket decode(FriendlyByteBuf buf) {
        return new FiberCableSyncPacket(buf);
    }

    public static void handle(FiberCableSyncPacket pkt, net.neoforged.neoforge.network.handling.IPayloadContext ctx) {
        // enqueueWork moves the update off the network thread onto the client's main thread before
        // any client state is touched.
        ctx.enqueueWork(() -> FiberOpticClientFx.applySync(pkt));
    }

    public static void broadcast(net.minecraft.server.level.ServerLevel level, UUID linkId, boolean active, float tension, java.util.List<net.minecraft.world.phys.Vec3> pins) {
        FiberCableSyncPacket pkt = new FiberCableSyncPacket(linkId, active, tension, pins);
        // With no points there are no endpoints to measure from, so every player in this level
        // receives the packet. This is also the path for an inactive link sent through the
        // two-endpoint overload.
        if (pins == null || pins.isEmpty()) {
            // no endpoints: send to every player in the level
            for (net.minecraft.server.level.ServerPlayer sp : level.players()) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, pkt);
            }
            return;
        }
        net.minecraft.world.phys.Vec3 from = pins.get(0);
        net.minecraft.world.phys.Vec3 to = pins.get(pins.size() - 1);
        // Distances are compared squared, and 256 × 256 = 65,536. A player 200 blocks from the
        // first point (40,000) therefore receives the packet even when far from the last point.
        double range = 256.0;
        for (net.minecraft.server.level.ServerPlayer sp : level.players()) {
            double distFrom = sp.position().distanceToSqr(from);
            double distTo   = sp.position().distanceToSqr(to);
            boolean owns = ownsFiberLink(sp, linkId);
            if (owns || distFrom <= range * range || distTo <= range * range) {
                // players holding the fiber-linked monitor, or within range of either endpoint
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, pkt);
            }
        }
    }

    public static void sendTo(net.minecraft.server.level.ServerPlayer player, UUID linkId, boolean active,
                              float tension, java.util.List<net.minecraft.world.phys.Vec3> pins) {
        // Unlike broadcast, a null player or a null link id sends nothing.
        if (player == null || linkId == null) return;
        FiberCableSyncPacket pkt = new FiberCableSyncPacket(linkId, active, tension, pins);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, pkt);
    }

    private static boolean ownsFiberLink(net.minecraft.server.level.ServerPlayer player, UUID linkId) {
        if (player == null || linkId == null) return false;
        String id = linkId.toString();
        // Searches the main inventory list and the offhand; armor slots are not checked.
        for (ItemStack stack : player.getInventory().items) {
            if (matchesFiberLink(stack, id)) return true;
        }
        return matchesFiberLink(player.getOffhandItem(), id);
    }

    private static boolean matchesFiberLink(ItemStack stack, String droneId) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof AdvancedMonitorItem)) return false;
        CompoundTag cTag = StackNbt.getOrCreate(stack);
        // A match needs a monitor that is linked, in fiber mode, and stores this link's UUID
        // string under LinkedDrone.
        return cTag.getBoolean("Linked")
                && FiberOpticCable.isFiberMode(stack)
                && droneId.equals(cTag.getString("LinkedDrone"));
    }

    /** Two-point cable from two endpoints; no pins when inactive. */
    public static void broadcast(net.minecraft.server.level.ServerLevel level, UUID linkId, boolean active,
                                 net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to) {
        // Tension is always sent as 0 here. An inactive link sends an empty point list, which the
        // other overload delivers to every player in the level.
        broadcast(level, linkId, active, 0f, active ? java.util.List.of(from, to) : java.util.List.of());
    }
}
