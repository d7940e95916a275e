/*
 * Carries a drone input frame from client to server: a key bitmask and two mouse deltas. encode
 * and decode use the same order, short then two doubles, and any change must keep them matched.
 * handle queues its work on the server thread. It looks for the monitor in the main hand and then
 * the off hand, and reads the control state from that stack's NBT. It forwards input only when the
 * linked drone exists, is controlled by this player and lies within the mode's disconnect range,
 * and jam or damage-lag rolls may discard a frame.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 工作原理：在服务端校验操作者是否使用高级监视器驱动无人机，若是则直接调用无人机的 processInput/mouseInput */
public class AdvancedVehicleMovementPacket implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AdvancedVehicleMovementPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "advanced_vehicle_movement_packet"));
    public static final StreamCodec<FriendlyByteBuf, AdvancedVehicleMovementPacket> STREAM_CODEC = StreamCodec.of((buf, msg) -> encode(buf, msg), buf -> decode(buf));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private final short keys;
    private final double speedX;
    private final double speedY;

    public AdvancedVehicleMovementPacket(short keys, double speedX, double speedY) {
        this.keys = keys;
        this.speedX = speedX;
        this.speedY = speedY;
    }

    public static void encode(FriendlyByteBuf buf, AdvancedVehicleMovementPacket msg) {
        buf.writeShort(msg.keys);
        buf.writeDouble(msg.speedX);
        buf.writeDouble(msg.speedY);
    }

    public static AdvancedVehicleMovementPacket decode(FriendlyByteBuf buf) {
        return new AdvancedVehicleMovementPacket(buf.readShort(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(AdvancedVehicleMovementPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            if (player == null) return;
            ItemStack stack = player.getMainHandItem();
            // The main hand takes priority, so a monitor in the off hand is used only when the
            // main hand holds something else.
            if (!(stack.getItem() instanceof AdvancedMonitorItem)) stack = player.getOffhandItem();
            if (!(stack.getItem() instanceof AdvancedMonitorItem)) return;

            CompoundTag tag = StackNbt.getOrCreate(stack);
            // Using and Linked must both be set. If either is missing or false, the input is
            // ignored.
            if (!tag.getBoolean("Using") || !tag.getBoolean("Linked")) return;
            /** 电磁脉冲中禁止控制 */
            if (tag.getBoolean("EmpForced")) return;
            /** 干扰等级达到 3 时禁止无人机控制 */
            if (tag.getInt("JamState") >= 3) return;
            if (tag.getBoolean("DistRangeCut")) return;
            /** 受击后短时间卡顿（45% 概率丢输入） */
            if (tag.getInt("DamageLagTicks") > 0 && player.level().random.nextFloat() < 0.45f) return;

            /** 校验操作者是否真正拥有并正在控制该无人机 */
            DroneEntity drone = JammerBlockEntity.findDroneByUuid(player.level(), tag.getString("LinkedDrone"));
            if (drone == null || drone.getPersistentData().getBoolean("EmpKill")) return;

            // This call runs before the controller comparison below, so any controller it assigns
            // is already in place when that check reads CONTROLLER.
            AdvancedDroneChunkLoader.ensureControllerOwnership(player, drone);

            String controller = drone.getEntityData().get(DroneEntity.CONTROLLER);
            if (controller == null || !controller.equals(player.getStringUUID())) return;

            /** 超出当前模式的断连距离时丢弃输入 */
            int att = tag.contains("Mode") ? tag.getInt("Mode") : 1;
            Vec3 src = AdvancedDroneChunkLoader.getBodyPos(player, tag);
            double dist = src.distanceTo(drone.position());
            // A distance equal to the disconnect range is already out of range because the
            // comparison is >=.
            if (dist >= AdvancedMonitorSignals.disconnectRange(att)) return;
            /** 干扰等级达到 2 时 40% 概率丢弃输入 */
            int jam = tag.getInt("JamState");
            if (jam >= 2 && player.level().random.nextFloat() < 0.40f) return;

            drone.processInput(msg.keys);
            drone.mouseInput(msg.speedX, msg.speedY);
        });
    }
}
