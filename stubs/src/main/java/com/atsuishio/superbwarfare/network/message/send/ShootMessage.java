// Stand-in for the war mod: com.atsuishio.superbwarfare.network.message.send.ShootMessage, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.network.message.send;

import java.util.UUID;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.ShootParameters;
import com.atsuishio.superbwarfare.item.gun.GunItem;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Vector3f;

/**
 * Client to server: fire the gun in the main hand. Carries the spread, whether the player is
 * zoomed, and the lock (target entity UUID or target position, either may be null).
 */
public class ShootMessage implements CustomPacketPayload {
    public static final Type<ShootMessage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("superbwarfare", "shoot"));

    public static final StreamCodec<FriendlyByteBuf, ShootMessage> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> ShootMessage.encode(buf, msg),
            buf -> ShootMessage.decode(buf));

    private final double spread;
    private final boolean zoom;
    private final UUID targetEntityUUID;
    private final Vector3f targetPos;

    public ShootMessage(double spread, boolean zoom, UUID targetEntityUUID, Vector3f targetPos) {
        this.spread = spread;
        this.zoom = zoom;
        this.targetEntityUUID = targetEntityUUID;
        this.targetPos = targetPos;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(FriendlyByteBuf buf, ShootMessage msg) {
        buf.writeDouble(msg.spread);
        buf.writeBoolean(msg.zoom);
        buf.writeBoolean(msg.targetEntityUUID != null);
        if (msg.targetEntityUUID != null) {
            buf.writeLong(msg.targetEntityUUID.getMostSignificantBits());
            buf.writeLong(msg.targetEntityUUID.getLeastSignificantBits());
        }
        buf.writeBoolean(msg.targetPos != null);
        if (msg.targetPos != null) {
            buf.writeFloat(msg.targetPos.x);
            buf.writeFloat(msg.targetPos.y);
            buf.writeFloat(msg.targetPos.z);
        }
    }

    public static ShootMessage decode(FriendlyByteBuf buf) {
        double spread = buf.readDouble();
        boolean zoom = buf.readBoolean();
        UUID uuid = buf.readBoolean() ? new UUID(buf.readLong(), buf.readLong()) : null;
        Vector3f pos = buf.readBoolean() ? new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()) : null;
        return new ShootMessage(spread, zoom, uuid, pos);
    }

    /** On the server: reloads an empty gun if the player carries ammo, fires it, and spends one round (not in creative). */
    public static void handle(ShootMessage msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (player == null) {
                return;
            }
            ItemStack stack = player.getMainHandItem();
            if (!(stack.getItem() instanceof GunItem gun)) {
                return;
            }
            GunData data = GunData.from(stack);
            if (!data.hasEnoughAmmoToShoot(player) && !data.reload(player)) {
                return;
            }
            Vec3 pos = msg.targetPos == null ? null : new Vec3(msg.targetPos.x, msg.targetPos.y, msg.targetPos.z);
            gun.shoot(new ShootParameters(data, player, pos, msg.targetEntityUUID, msg.spread, msg.zoom));
            if (!player.getAbilities().instabuild && data.ammo.get() > 0) {
                data.ammo.set(data.ammo.get() - 1);
            }
        });
    }
}
