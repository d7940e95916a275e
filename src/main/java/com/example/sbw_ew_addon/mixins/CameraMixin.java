/*
 * Moves the client camera onto a drone while the player holds a linked, in-use AdvancedMonitorItem
 * or an active DroneInterceptorItem. It hooks Camera.setup just before its first setRotation call
 * and cancels the rest of setup whenever it places the camera itself. The stack found gives the
 * drone id, and the id finds the drone. The camera type and observing state then choose between a
 * computed first-person pose and the drone's own camera methods. Static fields keep the last
 * placed pose across calls; they drive position smoothing, a reset when the drone id changes, and
 * a hold of up to six calls when the drone cannot be found.
 */
package com.example.sbw_ew_addon.mixins;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;
import com.example.sbw_ew_addon.AdvancedMonitorItem;
import com.example.sbw_ew_addon.DroneInterceptorItem;
import com.example.sbw_ew_addon.GuidedRocketEntity;
import com.example.sbw_ew_addon.StackNbt;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector4d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * FPV camera driver: places the camera on a linked or observed drone,
 * with camera smoothing and a short hold when the drone goes missing.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    /**
     * Camera's own setters; calling them and then cancelling setup replaces the pose vanilla would
     * have computed for this frame.
     */
    @Shadow(aliases = {"Lnet/minecraft/client/Camera;setRotation(FF)V"})
    protected abstract void setRotation(float pYRot, float pXRot);

    @Shadow(aliases = {"Lnet/minecraft/client/Camera;setPosition(DDD)V"})
    protected abstract void setPosition(double x, double y, double z);

    /**
     * Last pose this mixin applied, held in static fields so every Camera instance shares it and
     * it survives between setup calls; it is read only while hasLastCam is true.
     */
    @Unique private static double sbw_ew_addon$lastCamX;
    @Unique private static double sbw_ew_addon$lastCamY;
    @Unique private static double sbw_ew_addon$lastCamZ;
    @Unique private static float sbw_ew_addon$lastCamYaw;
    @Unique private static float sbw_ew_addon$lastCamPitch;
    @Unique private static boolean sbw_ew_addon$hasLastCam;
    /**
     * Counts consecutive setup calls in which the drone was not found while a stored pose existed;
     * reset to 0 whenever the drone is found or the FPV stack goes away.
     */
    @Unique private static int sbw_ew_addon$missingDroneTicks;
    /**
     * Id of the drone the stored pose belongs to, compared with the current id so that switching
     * drones drops the old pose.
     */
    @Unique private static String sbw_ew_addon$lastDroneId = "";

    /**
     * Runs inside setup just before its first setRotation call, so vanilla has not posed the
     * camera yet; ci.cancel() returns from setup and keeps the pose set here, while a plain return
     * lets vanilla carry on.
     */
    @Inject(at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setRotation(FF)V", ordinal = 0), method = "setup(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZF)V", cancellable = true)
    private void onSetup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTicks, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;

        ItemStack stack = sbw_ew_addon$findFpvCamStack(player);
        String droneId = sbw_ew_addon$fpvDroneId(stack);
        // Without an FPV stack or a drone id, all saved state is cleared so a later session starts
        // fresh, and vanilla setup runs unchanged.
        if (stack.isEmpty() || droneId == null || droneId.isEmpty()) {
            sbw_ew_addon$hasLastCam = false;
            sbw_ew_addon$lastDroneId = "";
            sbw_ew_addon$missingDroneTicks = 0;
            return;
        }

        // This tag is read only by the stored-position fallback further down.
        CompoundTag data = StackNbt.getOrCreate(stack);
        // Switching to another drone drops the stored pose, so neither smoothing nor the
        // missing-drone hold reuses the previous drone's view.
        if (!droneId.equals(sbw_ew_addon$lastDroneId)) {
            sbw_ew_addon$hasLastCam = false;
            sbw_ew_addon$lastDroneId = droneId;
        }

        DroneEntity drone = EntityFindUtil.findDrone(player.level(), droneId);
        // An observing interceptor forces the computed first-person pose whatever the camera type,
        // and it also turns off smoothing below.
        boolean hardLock = DroneInterceptorItem.isObserving(stack);
        if (drone != null) {
            sbw_ew_addon$missingDroneTicks = 0;
            CameraType type = mc.options.getCameraType();
            // THIRD_PERSON_BACK counts as first person here; only the remaining front view goes to
            // the drone's own camera methods.
            boolean firstPerson = hardLock
                    || type == CameraType.FIRST_PERSON
                    || type == CameraType.THIRD_PERSON_BACK;

            if (firstPerson) {
                Vector4d worldPos;
                // Rockets use their interpolated position raised by 1.1, plus their look vector.
                // The third-person view sits 6.4 back along that vector and 3.2 higher; otherwise
                // the camera sits 1.15 ahead. Example: a rocket at y 64 flying level along +Z gets
                // a third-person camera 6.4 behind it at y 64 + 1.1 + 3.2 = 68.3.
                if (drone instanceof GuidedRocketEntity rocket) {
                    double x = Mth.lerp(partialTicks, rocket.xo, rocket.getX());
                    double y = Mth.lerp(partialTicks, rocket.yo, rocket.getY()) + 1.1D;
                    double z = Mth.lerp(partialTicks, rocket.zo, rocket.getZ());
                    Vec3 forward = Vec3.directionFromRotation(rocket.getPitch(partialTicks), rocket.getYaw(partialTicks));
                    if (AdvancedMonitorItem.isRocketThirdPersonView()) {
                        worldPos = new Vector4d(x - forward.x * 6.4D, y - forward.y * 6.4D + 3.2D, z - forward.z * 6.4D, 1.0D);
                    } else {
                        worldPos = new Vector4d(x + forward.x * 1.15D, y + forward.y * 1.15D, z + forward.z * 1.15D, 1.0D);
                    }
                } else {
                    // Other drones use the offset (0, 0.075, 0.18) in the drone's local frame, so
                    // the camera follows the drone's yaw, tilt and roll.
                    Matrix4d matrix4d = sbw_ew_addon$getDroneTransform(drone, partialTicks);
                    worldPos = sbw_ew_addon$transformPosition(matrix4d, 0.0D, 0.075D, 0.18D);
                }
                float yaw = drone.getYaw(partialTicks);
                float pitch = drone.getPitch(partialTicks);

                // In rocket third person, yaw and pitch are recomputed so the camera aims at a
                // point 0.8 ahead of the rocket and 1.0 above its position.
                if (drone instanceof GuidedRocketEntity && AdvancedMonitorItem.isRocketThirdPersonView()) {
                    Vec3 forward = Vec3.directionFromRotation(drone.getPitch(partialTicks), drone.getYaw(partialTicks));
                    double tx = Mth.lerp(partialTicks, drone.xo, drone.getX()) + forward.x * 0.8D;
                    double ty = Mth.lerp(partialTicks, drone.yo, drone.getY()) + 1.0D + forward.y * 0.8D;
                    double tz = Mth.lerp(partialTicks, drone.zo, drone.getZ()) + forward.z * 0.8D;
                    double dx = tx - worldPos.x;
                    double dy = ty - worldPos.y;
                    double dz = tz - worldPos.z;
                    // atan2(-dx, dz) follows the game's yaw convention: a target straight along +Z
                    // (dx 0, dz > 0) gives yaw 0, and one along +X gives -90. Pitch comes out
                    // positive when the target is below (dy < 0), which tilts the view down.
                    yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                    pitch = (float) Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz)));
                }

                // Only jumps between 2 and 16 blocks (squared 4 to 256) are blended; smaller and
                // larger moves are taken as they are. Example: last x 0 and new x 10 give distSq
                // 100, so x becomes 0 + 0.35 * 10 = 3.5.
                if (sbw_ew_addon$hasLastCam && !hardLock) {
                    double dx = worldPos.x - sbw_ew_addon$lastCamX;
                    double dy = worldPos.y - sbw_ew_addon$lastCamY;
                    double dz = worldPos.z - sbw_ew_addon$lastCamZ;
                    double distSq = dx * dx + dy * dy + dz * dz;
                    if (distSq > 4.0D && distSq < 256.0D) {
                        double blend = 0.35D;
                        worldPos.x = Mth.lerp(blend, sbw_ew_addon$lastCamX, worldPos.x);
                        worldPos.y = Mth.lerp(blend, sbw_ew_addon$lastCamY, worldPos.y);
                        worldPos.z = Mth.lerp(blend, sbw_ew_addon$lastCamZ, worldPos.z);
                        // rotLerp blends yaw the short way across the ±180 wrap; pitch has no
                        // wrap, so plain lerp is used.
                        yaw = Mth.rotLerp((float) blend, sbw_ew_addon$lastCamYaw, yaw);
                        pitch = Mth.lerp((float) blend, sbw_ew_addon$lastCamPitch, pitch);
                    }
                }

                this.setRotation(yaw, pitch);
                this.setPosition(worldPos.x, worldPos.y, worldPos.z);
                // The pose actually applied, smoothed or not, becomes the base for the next call's
                // blend and for the missing-drone hold.
                sbw_ew_addon$lastCamX = worldPos.x;
                sbw_ew_addon$lastCamY = worldPos.y;
                sbw_ew_addon$lastCamZ = worldPos.z;
                sbw_ew_addon$lastCamYaw = yaw;
                sbw_ew_addon$lastCamPitch = pitch;
                sbw_ew_addon$hasLastCam = true;
                ci.cancel();
            } else {
                // The front view defers to the drone's own camera methods. Either result may be
                // null, and setup is cancelled only if at least one was applied. This branch
                // leaves the stored pose untouched.
                Vec2 vec2 = drone.getCameraRotation(partialTicks, player, false, false);
                if (vec2 != null) {
                    this.setRotation(vec2.x, vec2.y);
                }
                Vec3 vec3 = drone.getCameraPosition(partialTicks, player, false, false);
                if (vec3 != null) {
                    this.setPosition(vec3.x, vec3.y, vec3.z);
                }
                if (vec2 != null || vec3 != null) {
                    ci.cancel();
                }
            }
            return;
        }

        // When the drone is not found, the last pose is held for up to six setup calls in a row;
        // because of the pre-increment, the seventh call fails the check and falls through.
        if (sbw_ew_addon$hasLastCam && ++sbw_ew_addon$missingDroneTicks <= 6) {
            this.setPosition(sbw_ew_addon$lastCamX, sbw_ew_addon$lastCamY, sbw_ew_addon$lastCamZ);
            this.setRotation(sbw_ew_addon$lastCamYaw, sbw_ew_addon$lastCamPitch);
            ci.cancel();
            return;
        }

        // Used only when there is no stored pose: the camera goes to the PosX/PosY/PosZ saved on
        // the stack, raised by 0.075, and looks where the player looks.
        if (!sbw_ew_addon$hasLastCam && data.contains("PosX") && data.contains("PosY") && data.contains("PosZ")) {
            this.setPosition(data.getDouble("PosX"), data.getDouble("PosY") + 0.075D, data.getDouble("PosZ"));
            this.setRotation(player.getYRot(), player.getXRot());
            ci.cancel();
            return;
        }

        // Nothing is left to show, so the state is reset and AdvancedMonitorItem is asked to end
        // the FPV camera; on the next call the hold is skipped, and only the stack-position
        // fallback can still apply.
        sbw_ew_addon$hasLastCam = false;
        sbw_ew_addon$missingDroneTicks = 0;
        AdvancedMonitorItem.endFpvCameraIfNeeded();
    }

    /**
     * Checks the main hand before the off hand and accepts a monitor only if its tag has both
     * Using and Linked true. Otherwise it falls back to DroneInterceptorItem.findActive, whose
     * result onSetup checks for emptiness.
     */
    @Unique
    private static ItemStack sbw_ew_addon$findFpvCamStack(LocalPlayer player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        if (main.getItem() instanceof AdvancedMonitorItem
                && StackNbt.get(main).getBoolean("Using") && StackNbt.get(main).getBoolean("Linked")) {
            return main;
        }
        if (off.getItem() instanceof AdvancedMonitorItem
                && StackNbt.get(off).getBoolean("Using") && StackNbt.get(off).getBoolean("Linked")) {
            return off;
        }
        return DroneInterceptorItem.findActive(player);
    }

    /**
     * A monitor yields its LinkedDrone id, an observing interceptor its ObservedDrone id, and
     * anything else null. A missing key gives an empty string, which onSetup treats the same as
     * null.
     */
    @Unique
    private static String sbw_ew_addon$fpvDroneId(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        CompoundTag data = StackNbt.getOrCreate(stack);
        if (stack.getItem() instanceof AdvancedMonitorItem) {
            return data.getString("LinkedDrone");
        }
        if (DroneInterceptorItem.isObserving(stack)) {
            return data.getString("ObservedDrone");
        }
        return null;
    }

    /** Interpolated drone pose: position, then yaw, body pitch and roll. */
    @Unique
    private static Matrix4d sbw_ew_addon$getDroneTransform(DroneEntity vehicle, float partialTick) {
        Matrix4d matrix4d = new Matrix4d();
        matrix4d.translate(
                Mth.lerp(partialTick, vehicle.xo, vehicle.getX()),
                Mth.lerp(partialTick, vehicle.yo, vehicle.getY()),
                Mth.lerp(partialTick, vehicle.zo, vehicle.getZ()));
        // JOML post-multiplies, so a local point is rolled first, then pitched, then yawed, and
        // finally translated; the camera offset therefore turns with the drone's own axes.
        matrix4d.rotate(Axis.YP.rotationDegrees(-vehicle.getYaw(partialTick)));
        matrix4d.rotate(Axis.XP.rotationDegrees(vehicle.getBodyPitch(partialTick)));
        matrix4d.rotate(Axis.ZP.rotationDegrees(vehicle.getRoll(partialTick)));
        return matrix4d;
    }

    @Unique
    private static Vector4d sbw_ew_addon$transformPosition(Matrix4d matrix4d, double x, double y, double z) {
        // With w = 1 the matrix translation applies, so the result is a world position; transform
        // writes into the new vector and returns it.
        return matrix4d.transform(new Vector4d(x, y, z, 1.0D));
    }
}
