/*
 * Runs a player-piloted rocket drone that sits nose-up until the first throttle press launches it.
 * After launch it flies each tick by its own speed model in travel, with steering, braking,
 * coasting decay, and a stall that drops the nose and adds sink. Speed, EMP countdown, the launch
 * flag and the animation state live in synced entity data, so the client HUD and animations read
 * the values the server writes. baseTick counts down EMP and flare cooldown, plays looped and
 * sonic-boom sounds, and copies flight values into the pilot's monitor item. Touching ground or an
 * entity after leaving the ground calls destroy, which frees linked pilots, explodes, damages
 * nearby vehicles and carves a crater, once.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.tools.DamageHandler;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

public class GuidedRocketEntity extends AdvancedDroneEntity {

    /**
     * Also used as the starting health and as the maximum shown in the HUD health line.
     */
    public static final float MAX_ROCKET_HEALTH = 120.0F;
    /**
     * Ceiling for throttled acceleration: at 0.055 per tick from the 0.16 launch speed, the rocket
     * reaches it on the 67th throttled tick.
     */
    public static final float MAX_SPEED = 3.8F;

    public static final int EMP_DISABLE_TICKS = 60;

    private static final EntityDataAccessor<Float> ROCKET_SPEED = SynchedEntityData.defineId(GuidedRocketEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Remaining ticks of EMP lockout; while above zero, steering, throttle and brake input are
     * ignored.
     */
    private static final EntityDataAccessor<Integer> EMP_TICKS = SynchedEntityData.defineId(GuidedRocketEntity.class, EntityDataSerializers.INT);
    /**
     * Becomes true on the first throttle tick; until then travel holds the rocket still and move
     * never detonates it.
     */
    private static final EntityDataAccessor<Boolean> LAUNCHED = SynchedEntityData.defineId(GuidedRocketEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Animation state as a GuidedRocketAnimation ordinal, also used as the flight-state label for
     * the HUD and the monitor tag.
     */
    private static final EntityDataAccessor<Integer> ANIMATION = SynchedEntityData.defineId(GuidedRocketEntity.class, EntityDataSerializers.INT);

    /**
     * Set at the start of destroy, so any later call returns before exploding again.
     */
    private boolean warheadDetonating;
    /**
     * Armed by the first move while airborne, so the ground the rocket launched from does not set
     * it off.
     */
    private boolean impactArmed;
    /**
     * Counts IGNITION frames; travel post-decrements it, so a start of 8 gives 8 ticks of IGNITION
     * before THRUST.
     */
    private int ignitionTicks;
    /**
     * Server-side ticks until flares may fire again; tryReleaseHeatFlares sets it to 120 and
     * baseTick lowers it by one each tick.
     */
    private int flareCooldown;

    public GuidedRocketEntity(EntityType<? extends DroneEntity> type, Level level) {
        super(type, level);
        this.setHealth(MAX_ROCKET_HEALTH);
        // A pitch of -90 points the nose straight up, the attitude travel keeps until launch.
        this.setXRot(-90.0F);
        // The rocket's own flight model (stall sink included) is its only pull; no vehicle gravity.
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ROCKET_SPEED, 0.0F);
        builder.define(EMP_TICKS, 0);
        builder.define(LAUNCHED, false);
        builder.define(ANIMATION, GuidedRocketAnimation.IDLE.ordinal());
    }

    @Override
    public float getMaxHealth() {
        return MAX_ROCKET_HEALTH;
    }

    public float getRocketSpeed() {
        return this.entityData.get(ROCKET_SPEED);
    }

    public boolean isLaunched() {
        return this.entityData.get(LAUNCHED);
    }

    public int getEmpDisableTicks() {
        return this.entityData.get(EMP_TICKS);
    }

    public GuidedRocketAnimation getRocketAnimation() {
        // Clamps the synced ordinal, so an out-of-range value picks the first or last state
        // instead of throwing.
        return GuidedRocketAnimation.values()[Mth.clamp(this.entityData.get(ANIMATION), 0, GuidedRocketAnimation.values().length - 1)];
    }

    private void setAnimation(GuidedRocketAnimation value) {
        this.entityData.set(ANIMATION, value.ordinal());
    }

    @Override
    public boolean engineRunning() {
        // Always false; thrust comes from the rocket speed set in travel, which also sets the base
        // power to zero each tick.
        return false;
    }

    @Override
    public void travel() {
        // A netted rocket loses all speed and skips steering, launch and animation updates for
        // this tick.
        if (this.isNetTrapped()) {
            this.setDeltaMovement(Vec3.ZERO);
            this.entityData.set(ROCKET_SPEED, 0.0F);
            return;
        }

        boolean emp = this.getEmpDisableTicks() > 0;
        // Inputs are masked under EMP, so an EMP'd rocket can neither launch, accelerate nor
        // brake.
        boolean throttle = this.upInputDown() && !emp;
        boolean braking = this.downInputDown() && !emp;

        float speed = this.getRocketSpeed();
        // Before launch the rocket stays vertical and motionless; only a throttle press gets past
        // this block.
        if (!this.isLaunched()) {
            this.setXRot(-90.0F);
            this.setDeltaMovement(Vec3.ZERO);
            this.setPower(0.0F);
            if (!throttle) {
                this.setAnimation(emp ? GuidedRocketAnimation.EMP_DISABLED : GuidedRocketAnimation.IDLE);
                return;
            }

            // Launch primes speed to 0.16 and the throttle step below adds 0.055, so the first
            // flying tick moves at 0.215.
            this.entityData.set(LAUNCHED, true);
            this.ignitionTicks = 8;
            speed = 0.16F;
            if (!this.level().isClientSide()) {
                this.level().playSound(null, this.blockPosition(), ModSounds.ROCKET_IGNITION.get(), SoundSource.BLOCKS, 1.6F, 1.0F);
            }
        }

        if (!emp) {
            // Steering is per tick: 1.8 degrees of yaw and 1.25 degrees of pitch while a key is
            // held, and negative pitch raises the nose. The clamp applies before the key step.
            float yaw = this.getYaw(1.0F);
            float pitch = Mth.clamp(this.getPitch(1.0F), -89.0F, 89.0F);

            if (this.leftInputDown()) {
                yaw -= 1.8F;
            }
            if (this.rightInputDown()) {
                yaw += 1.8F;
            }
            if (this.forwardInputDown()) {
                pitch -= 1.25F;
            }
            if (this.backInputDown()) {
                pitch += 1.25F;
            }

            this.setYRot(yaw);
            this.setXRot(pitch);
        }

        if (throttle) {
            speed = Math.min(MAX_SPEED, speed + 0.055F);
            // Post-decrement: with 8 primed, the counter values 8 down to 1 give IGNITION, then
            // THRUST once it has reached 0.
            if (this.ignitionTicks-- > 0) {
                this.setAnimation(GuidedRocketAnimation.IGNITION);
            } else {
            // The thrust sound plays on the tick the state switches into THRUST, so it plays again
            // after any brake or coast phase; baseTick repeats it while thrusting.
            if (!this.level().isClientSide() && this.getRocketAnimation() != GuidedRocketAnimation.THRUST) {
                this.level().playSound(null, this.blockPosition(), ModSounds.ROCKET_THRUST.get(), SoundSource.BLOCKS, 0.75F, 1.0F);
            }
                this.setAnimation(GuidedRocketAnimation.THRUST);
            }
        } else if (braking) {
            speed = Math.max(0.0F, speed - 0.13F);
            this.setAnimation(GuidedRocketAnimation.BRAKE);
        } else {
            // Coasting decays both by a factor and by a fixed step, e.g. 2.0 becomes
            // 2.0*0.996-0.004 = 1.988, or 2.0*0.991-0.002 = 1.98 under EMP.
            speed = Math.max(0.0F, speed * (emp ? 0.991F : 0.996F) - (emp ? 0.002F : 0.004F));
            this.setAnimation(emp ? GuidedRocketAnimation.EMP_DISABLED : GuidedRocketAnimation.COAST);
        }

        // Stall applies only when the rocket is not EMP'd, not throttling and below 1.05. Under
        // 0.42 the nose drops 2.6 degrees per tick instead of 1.15, with pitch capped at 82
        // degrees nose-down.
        boolean stallFall = !emp && !throttle && speed < 1.05F;
        if (stallFall) {
            float noseDownRate = speed < 0.42F ? 2.6F : 1.15F;
            this.setXRot(Mth.clamp(this.getXRot() + noseDownRate, -89.0F, 82.0F));
        }

        this.entityData.set(ROCKET_SPEED, speed);
        this.setPower(0.0F);

        Vec3 desired = Vec3.directionFromRotation(this.getXRot(), this.getYRot()).normalize().scale(speed);
        if (stallFall) {
            // Sink grows as speed falls; for example, speed 0.5 gives 0.018 + 0.55*0.055 = 0.048
            // blocks per tick downward.
            double gravity = 0.018 + (1.05 - speed) * 0.055;
            desired = desired.add(0.0, -Math.min(0.16, gravity), 0.0);
        }
        Vec3 current = this.getDeltaMovement();
        // Under EMP the rocket keeps its current heading and only the magnitude follows the
        // decaying speed; the length check avoids normalizing a zero vector.
        if (emp && current.lengthSqr() > 1.0E-6) {
            desired = current.normalize().scale(speed);
        }

        // Velocity eases toward the target instead of snapping: 38 percent of the gap per tick
        // under throttle, 24 percent otherwise, 8 percent under EMP.
        this.setDeltaMovement(current.lerp(desired, emp ? 0.08 : (throttle ? 0.38 : 0.24)));
    }

    @Override
    public void baseTick() {
        super.baseTick();

        // EMP countdown and HUD sync run on the server only; the client gets the countdown through
        // synced entity data.
        if (!this.level().isClientSide()) {
            int emp = this.getEmpDisableTicks();
            if (emp > 0) {
                this.entityData.set(EMP_TICKS, emp - 1);
            }
            this.syncRocketHud();
        } else if (this.isLaunched() && this.getRocketAnimation() == GuidedRocketAnimation.THRUST) {
        }

        if (!this.level().isClientSide()) {
            if (this.flareCooldown > 0) {
                this.flareCooldown--;
            }
            // Repeats the thrust sound every 58 ticks while thrusting.
            if (this.isLaunched() && this.getRocketAnimation() == GuidedRocketAnimation.THRUST && this.tickCount % 58 == 0) {
                this.level().playSound(null, this.blockPosition(), ModSounds.ROCKET_THRUST.get(), SoundSource.BLOCKS, 0.72F, 1.0F);
            }

            // Hysteresis: the boom plays once on reaching 2.85, and the persistent flag clears
            // only below 2.55, so speed hovering near 2.85 does not replay it.
            boolean supersonic = this.getRocketSpeed() >= 2.85F;
            if (supersonic && !this.getPersistentData().getBoolean("RocketSonicBoom")) {
                this.getPersistentData().putBoolean("RocketSonicBoom", true);
                this.level().playSound(null, this.blockPosition(), ModSounds.ROCKET_SONIC_BOOM.get(), SoundSource.BLOCKS, 2.4F, 1.0F);
            } else if (!supersonic && this.getRocketSpeed() < 2.55F) {
                this.getPersistentData().remove("RocketSonicBoom");
            }
        }
    }

    private void syncRocketHud() {
        // The pilot is looked up each tick by the stored controller UUID string; if it is not a
        // server player, or has no active monitor, the sync is skipped.
        Player pilot = EntityFindUtil.findPlayer(this.level(), this.entityData.get(CONTROLLER));
        if (!(pilot instanceof ServerPlayer)) {
            return;
        }

        ItemStack monitor = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(pilot);
        if (monitor.isEmpty()) {
            return;
        }

        CompoundTag tag = StackNbt.getOrCreate(monitor);
        tag.putFloat("RocketSpeed", this.getRocketSpeed());
        tag.putFloat("RocketHealth", this.getHealth());
        tag.putInt("RocketEmpTicks", this.getEmpDisableTicks());
        tag.putString("RocketState", this.getRocketAnimation().animationName());

        // While EMP is active the monitor tag gets fixed jam values; they are removed only when
        // RocketEmpActive shows this method set them.
        if (this.getEmpDisableTicks() > 0) {
            tag.putBoolean("RocketEmpActive", true);
            tag.putFloat("JamIntensity", 0.82F);
            tag.putInt("JamState", 2);
        } else if (tag.getBoolean("RocketEmpActive")) {
            tag.remove("RocketEmpActive");
            tag.remove("JamIntensity");
            tag.remove("JamState");
        }
        StackNbt.set(monitor, tag);
    }

    /**
     * Extends but never shortens the lockout: the new count is the larger of the remaining ticks
     * and the request, and at least 1. Held keys and mouse motion are cleared, so no input is
     * still held when the lockout ends.
     */
    public void applyEmpDisruption(int ticks) {
        this.entityData.set(EMP_TICKS, Math.max(this.getEmpDisableTicks(), Math.max(1, ticks)));
        this.setLeftInputDown(false);
        this.setRightInputDown(false);
        this.setForwardInputDown(false);
        this.setBackInputDown(false);
        this.setUpInputDown(false);
        this.setDownInputDown(false);
        this.mouseInput(0.0, 0.0);
        this.setAnimation(GuidedRocketAnimation.EMP_DISABLED);
    }

    /**
     * Runs after the base move has set collision flags. The first airborne move arms the warhead,
     * and any later ground, horizontal or vertical collision on the server calls destroy.
     */
    @Override
    public void move(@NotNull MoverType type, @NotNull Vec3 movement) {
        super.move(type, movement);
        if (this.isLaunched() && !this.onGround()) {
            this.impactArmed = true;
        }
        if (!this.level().isClientSide() && this.isLaunched() && this.impactArmed && (this.onGround() || this.horizontalCollision || this.verticalCollision)) {
            this.destroy();
        }
    }

    @Override
    public void hitEntityCrash(Player player, Entity target) {
        // Any entity other than the rocket itself or its controlling player, matched by UUID
        // string, sets off the warhead.
        if (target != this && !(target instanceof Player p && this.entityData.get(CONTROLLER).equals(p.getStringUUID()))) {
            this.destroy();
        }
    }

    @Override
    public boolean tryReleaseHeatFlares() {
        // Flares need a launched rocket on the server and an expired cooldown; the return value
        // reports whether they fired.
        if (this.level().isClientSide() || !this.isLaunched() || this.flareCooldown > 0) {
            return false;
        }

        this.flareCooldown = 120;
        Vector3f rightF = this.getRightDirection();
        Vector3f forwardF = this.getForwardDirection();
        Vec3 right = new Vec3(rightF.x, rightF.y, rightF.z).normalize();
        Vec3 forward = new Vec3(forwardF.x, forwardF.y, forwardF.z).normalize();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);

        // Six mirrored pairs fan out as t runs from 0 to 1. The side offset grows from 0.32 to
        // 1.47, backward from 0.20 to 1.35, lift from 0.14 to 0.86, and launch speed from 0.62 to
        // 1.17.
        for (int i = 0; i < 6; i++) {
            double t = i / 5.0;
            double side = 0.32 + t * 1.15;
            double back = -0.20 - t * 1.15;
            double lift = 0.14 + t * 0.72;

            Vec3 leftDir = right.scale(-side).add(up.scale(lift)).add(forward.scale(back)).normalize();
            Vec3 rightDir = right.scale(side).add(up.scale(lift)).add(forward.scale(back)).normalize();

            // Each spawn point is shifted to its own side by 32 percent of side and backward by 20
            // percent of back, so left and right flares start apart.
            spawnRocketFlare(leftDir, 0.62F + (float)t * 0.55F, right.scale(-side * 0.32).add(forward.scale(back * 0.2)));
            spawnRocketFlare(rightDir, 0.62F + (float)t * 0.55F, right.scale(side * 0.32).add(forward.scale(back * 0.2)));
        }

        this.level().playSound(null, this.blockPosition(), ModSounds.ROCKET_FLARES.get(), SoundSource.BLOCKS, 1.8F, 1.0F);
        return true;
    }

    private void spawnRocketFlare(Vec3 direction, float speed, Vec3 offset) {
        HeatFlareEntity flare = SbwEwAddon.HEAT_FLARE.get().create(this.level());
        // EntityType.create can return null, in which case this flare is skipped.
        if (flare == null) {
            return;
        }
        flare.launchFrom(this, direction, speed, 2.0F);
        // The offset is added after launchFrom has placed the flare.
        flare.setPos(flare.getX() + offset.x, flare.getY() + offset.y, flare.getZ() + offset.z);
        this.level().addFreshEntity(flare);
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(SbwEwAddon.GUIDED_ROCKET_ITEM.get());
    }

    @Override
    public void destroy() {
        // A second call, whether during this detonation or later, returns here, as does any call
        // on a removed rocket.
        if (this.warheadDetonating || this.isRemoved()) {
            return;
        }

        this.warheadDetonating = true;
        this.setAnimation(GuidedRocketAnimation.DESTROY);

        // On the server, pilots are freed first, then the explosion, vehicle damage and crater
        // follow. The client only changes the animation and runs the base destroy.
        if (this.level() instanceof ServerLevel server) {
            releaseRocketPilots(server);
            Vec3 center = this.position().add(0.0, 0.6, 0.0);
            this.createCustomExplosion().damage(760.0F).radius(18.0F).explode();
            // Vehicles take a separate distance-scaled hit, centered 0.6 above the rocket.
            damageVehicles(server, center);
            DestructiveRocket.carveCrater(this, center);
        }

        super.destroy();
    }

    private void releaseRocketPilots(ServerLevel server) {
        // A player counts as linked if any main-inventory slot or the offhand holds a monitor
        // whose LinkedDrone equals this rocket's UUID.
        String rocketId = this.getStringUUID();
        for (ServerPlayer player : server.players()) {
            boolean linked = false;
            for (ItemStack stack : player.getInventory().items) {
                if (isLinkedRocketMonitor(stack, rocketId)) {
                    linked = true;
                }
            }
            if (isLinkedRocketMonitor(player.getOffhandItem(), rocketId)) {
                linked = true;
            }
            if (!linked) {
                continue;
            }

            // For linked players, clones are cleaned up and every matching monitor is unlinked.
            // The no-gravity, invisible, swimming, sprinting and camera overrides are then reset.
            AdvancedDroneChunkLoader.forceCleanupPlayerClones(player);
            for (ItemStack stack : player.getInventory().items) {
                unlinkRocketMonitor(stack, player, rocketId);
            }
            unlinkRocketMonitor(player.getOffhandItem(), player, rocketId);

            AdvancedDroneChunkLoader.releaseNoPhysics(player);
            player.setNoGravity(false);
            player.setInvisible(false);
            player.setSwimming(false);
            player.setSprinting(false);
            player.refreshDimensions();
            if (player.getCamera() != player) {
                player.setCamera(player);
            }
        }
    }

    /**
     * Matches only AdvancedMonitorItem stacks; an empty or other stack fails the instanceof check.
     */
    private static boolean isLinkedRocketMonitor(ItemStack stack, String rocketId) {
        return stack.getItem() instanceof AdvancedMonitorItem
                && rocketId.equals(StackNbt.get(stack).getString("LinkedDrone"));
    }

    /**
     * Turns off Using, clears HUD effect keys and writes the tag back, all before disLink.
     */
    private static void unlinkRocketMonitor(ItemStack stack, ServerPlayer player, String rocketId) {
        if (!isLinkedRocketMonitor(stack, rocketId)) {
            return;
        }
        CompoundTag tag = StackNbt.getOrCreate(stack);
        tag.putBoolean("Using", false);
        AdvancedMonitorItem.clearTransientHudEffects(tag);
        StackNbt.set(stack, tag);
        MonitorLink.disLink(stack, player);
    }

    private void damageVehicles(ServerLevel server, Vec3 center) {
        // The query box reaches 22 blocks each way, wider than the 20-block radius, and the
        // distance check below trims its corners.
        AABB box = new AABB(center, center).inflate(22.0);
        DamageSource source = ModDamageTypes.causeCustomExplosionDamage(server.registryAccess(), this, null);
        for (VehicleEntity vehicle : server.getEntitiesOfClass(VehicleEntity.class, box, Entity::isAlive)) {
            if (vehicle == this) {
                continue;
            }
            double distance = vehicle.getBoundingBox().getCenter().distanceTo(center);
            if (distance > 20.0) {
                continue;
            }
            // Quadratic falloff with a floor of 30: at 10 blocks, 1400*0.5*0.5 = 350; at 18
            // blocks, 14 rises to 30.
            float falloff = 1.0F - (float)distance / 20.0F;
            DamageHandler.doDamage(vehicle, source, Math.max(30.0F, 1400.0F * falloff * falloff));
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only speed, EMP ticks, the launch flag and flare cooldown persist; ignitionTicks,
        // impactArmed and warheadDetonating return to defaults after a reload.
        tag.putFloat("RocketSpeed", this.getRocketSpeed());
        tag.putInt("RocketEmpTicks", this.getEmpDisableTicks());
        tag.putBoolean("RocketLaunched", this.isLaunched());
        tag.putInt("RocketFlareCooldown", this.flareCooldown);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as zero or false, so a tag without them loads an unlaunched,
        // stationary rocket.
        this.entityData.set(ROCKET_SPEED, tag.getFloat("RocketSpeed"));
        this.entityData.set(EMP_TICKS, tag.getInt("RocketEmpTicks"));
        this.entityData.set(LAUNCHED, tag.getBoolean("RocketLaunched"));
        this.flareCooldown = tag.getInt("RocketFlareCooldown");
    }
}
