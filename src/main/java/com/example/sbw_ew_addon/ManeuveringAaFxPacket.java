/*
 * Turns one missile burst into a fixed-size message and back. The public constructor takes a Vec3,
 * and the private one takes the raw doubles that decode reads. STREAM_CODEC hands writing to
 * encode and reading to decode. handle then passes the rebuilt message to ManeuveringAaClientFx on
 * the client's game thread.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-to-client message for one maneuvering AA missile burst: its kind (1 is the barrier burst,
 * anything else a normal one), where it happened and which way the missile faced.
 */
public class ManeuveringAaFxPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ManeuveringAaFxPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "maneuvering_aa_fx_packet"));
    public static final StreamCodec<FriendlyByteBuf, ManeuveringAaFxPacket> STREAM_CODEC = StreamCodec.of((buf, msg) -> ManeuveringAaFxPacket.encode(buf, msg), (buf) -> ManeuveringAaFxPacket.decode(buf));
    public final byte kind;
    public final double x;
    public final double y;
    public final double z;
    public final float yaw;
    public final float pitch;

    /**
     * Splits the Vec3 into three doubles, so the message holds only primitives that go straight
     * onto the buffer.
     */
    public ManeuveringAaFxPacket(byte kind, Vec3 pos, float yaw, float pitch) {
        this(kind, pos.x, pos.y, pos.z, yaw, pitch);
    }

    private ManeuveringAaFxPacket(byte kind, double x, double y, double z, float yaw, float pitch) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Wire order is kind, x, y, z, yaw, pitch; decode must read in the same order.
     */
    public static void encode(FriendlyByteBuf buf, ManeuveringAaFxPacket msg) {
        buf.writeByte(msg.kind);
        buf.writeDouble(msg.x);
        buf.writeDouble(msg.y);
        buf.writeDouble(msg.z);
        buf.writeFloat(msg.yaw);
        buf.writeFloat(msg.pitch);
    }

    public static ManeuveringAaFxPacket decode(FriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, so the reads happen in wire order: kind, x,
        // y, z, yaw, pitch. The total is 1 + 3×8 + 2×4 = 33 bytes.
        return new ManeuveringAaFxPacket(buf.readByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat());
    }

    public static void handle(ManeuveringAaFxPacket msg, IPayloadContext ctx) {
        // enqueueWork runs spawn later on the main client thread, not on the thread that received
        // the payload, so the effect can safely touch the world.
        ctx.enqueueWork(() -> ManeuveringAaClientFx.spawn(msg));
    }
}
