/*
 * Client-to-server payload with an empty body. Each received packet counts as one hack click and
 * is passed, on the server thread, to DroneHack.attempt for the player's active interceptor.
 */
package com.example.sbw_ew_addon;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Carries one hack attack click to the server - nothing else rides on it. */
public class DroneHackPacket implements CustomPacketPayload {
    public static final Type<DroneHackPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "drone_hack_packet"));

    /**
     * Both sides of the codec delegate to encode and decode, which write and read nothing.
     */
    public static final StreamCodec<FriendlyByteBuf, DroneHackPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> DroneHackPacket.encode(buf, msg),
                    buf -> DroneHackPacket.decode(buf)
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(FriendlyByteBuf buf, DroneHackPacket msg) {
        // nothing to serialize - the click itself is the message
    }

    public static DroneHackPacket decode(FriendlyByteBuf buf) {
        return new DroneHackPacket();
    }

    public static void handle(DroneHackPacket msg, IPayloadContext ctx) {
        // The work is queued onto the main server thread, because DroneHack reads and writes item
        // and entity state.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                ItemStack stack = DroneInterceptorItem.findActive(player);
                // The click is dropped when no active interceptor is found or it is failing;
                // attempt itself starts a run when none is active.
                if (!stack.isEmpty() && !DroneInterceptorItem.isFailing(stack)) {
                    DroneHack.attempt(player, stack);
                }
            }
        });
    }
}
