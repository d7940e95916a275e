/*
 * Client-to-server request with an empty body that asks the server to fire heat flares from the
 * player's controlled advanced drone. The handler runs on the server thread. It finds the player's
 * active advanced monitor item and requires its NBT flags Using and Linked. It then resolves the
 * drone named by LinkedDrone and requires it to be an AdvancedDroneEntity. The player receives a
 * sound packet only when the release reports success.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C2S：服务端校验正在使用且已链接的高级监视器后，让对应高级无人机释放热诱弹。 */
public class ReleaseFlaresPacket implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<ReleaseFlaresPacket> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "release_flares_packet"));
	public static final StreamCodec<FriendlyByteBuf, ReleaseFlaresPacket> STREAM_CODEC =
			StreamCodec.of(ReleaseFlaresPacket::encode, ReleaseFlaresPacket::decode);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Nothing is written; the packet type alone carries the request.
	 */
	public static void encode(FriendlyByteBuf buf, ReleaseFlaresPacket msg) {
	}

	public static ReleaseFlaresPacket decode(FriendlyByteBuf buf) {
		return new ReleaseFlaresPacket();
	}

	public static void handle(ReleaseFlaresPacket msg, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			ServerPlayer player = (ServerPlayer) ctx.player();
			if (player == null) {
				return;
			}
			ItemStack mon = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(player);
			// An empty stack means no active advanced monitor was found, so there is nothing to
			// act on.
			if (mon.isEmpty()) {
				return;
			}
			CompoundTag tag = StackNbt.getOrCreate(mon);
			if (!tag.getBoolean("Using") || !tag.getBoolean("Linked")) {
				return;
			}
			// The drone is looked up by the string in LinkedDrone, in the player's current level
			// only.
			DroneEntity drone = EntityFindUtil.findDrone(player.level(), tag.getString("LinkedDrone"));
			if (!(drone instanceof AdvancedDroneEntity advanced)) {
				return;
			}
			// The sound is sent back only to the requesting player, and only when the drone
			// accepted the release.
			if (advanced.tryReleaseHeatFlares()) {
				PacketDistributor.sendToPlayer(player, new FlareReleaseSoundPacket());
			}
		});
	}
}
