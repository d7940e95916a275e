/*
 * Carries one EMP beam effect from server to client: two endpoints, the targeted and shooting
 * entity ids, a duration in ticks, a style byte and an int seed. STREAM_CODEC pairs encode with
 * decode, and decode calls the buffer constructor, so both sides must write and read the same
 * fields in the same order. On arrival, handle queues EmpBeamClientFx.spawn on the client's main
 * work queue instead of running it during network handling.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class EmpBeamPacket implements CustomPacketPayload {

    public static final Type<EmpBeamPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "emp_beam_packet"));

    /**
     * The method references give StreamCodec.of its encoder and decoder; the packet keeps no
     * buffer state of its own.
     */
    public static final StreamCodec<FriendlyByteBuf, EmpBeamPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> EmpBeamPacket.encode(buf, pkt),
            EmpBeamPacket::decode
    );

    /**
     * Values for the style byte. The byte is written without any check, so any other value also
     * passes through the codec unchanged.
     */
    public static final byte STYLE_PRIMARY = 0;
    public static final byte STYLE_CHAIN = 1;

    /**
     * 光束起點 / 終點。
     */
    public final double x0, y0, z0, x1, y1, z1;
    /**
     * 被瞄準的 drone entity id。
     */
    public final int targetId;
    /**
     * 特效總時長（tick）。
     */
    public final int durationTicks;
    /**
     * 發射者 entity id。
     */
    public final int shooterId;
    public final byte style;
    /**
     * Written as a fixed 4-byte int, unlike the three ids, which are VarInts.
     */
    public final int seed;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public EmpBeamPacket(Vec3 from, Vec3 to, int targetId, int durationTicks,
                         int shooterId, byte style, int seed) {
        this.x0 = from.x;
        this.y0 = from.y;
        this.z0 = from.z;
        this.x1 = to.x;
        this.y1 = to.y;
        this.z1 = to.z;
        this.targetId = targetId;
        this.durationTicks = durationTicks;
        this.shooterId = shooterId;
        this.style = style;
        this.seed = seed;
    }

    /**
     * Reads in exactly the order encode writes: six doubles, three VarInts, one byte and one int.
     * Swapping any two reads would shift every later field.
     */
    public EmpBeamPacket(FriendlyByteBuf buf) {
        this.x0 = buf.readDouble();
        this.y0 = buf.readDouble();
        this.z0 = buf.readDouble();
        this.x1 = buf.readDouble();
        this.y1 = buf.readDouble();
        this.z1 = buf.readDouble();
        this.targetId = buf.readVarInt();
        this.durationTicks = buf.readVarInt();
        this.shooterId = buf.readVarInt();
        this.style = buf.readByte();
        this.seed = buf.readInt();
    }

    public static void encode(FriendlyByteBuf buf, EmpBeamPacket pkt) {
        buf.writeDouble(pkt.x0);
        buf.writeDouble(pkt.y0);
        buf.writeDouble(pkt.z0);
        buf.writeDouble(pkt.x1);
        buf.writeDouble(pkt.y1);
        buf.writeDouble(pkt.z1);
        buf.writeVarInt(pkt.targetId);
        buf.writeVarInt(pkt.durationTicks);
        buf.writeVarInt(pkt.shooterId);
        buf.writeByte(pkt.style);
        buf.writeInt(pkt.seed);
    }

    public static EmpBeamPacket decode(FriendlyByteBuf buf) {
        return new EmpBeamPacket(buf);
    }

    /**
     * enqueueWork defers the spawn so it runs on the main thread rather than while the packet is
     * being handled.
     */
    public static void handle(EmpBeamPacket pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> EmpBeamClientFx.spawn(pkt));
    }
}
