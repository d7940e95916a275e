/*
 * A short-lived burning flare. It is launched from a shooter with part of the shooter's velocity
 * plus random spread, falls under drag and gravity, then slides with friction once grounded until
 * it settles. Its burn life is a tick deadline compared against tickCount. It is chosen at launch
 * (240 to 360 ticks), synced to clients through BURN_LIFE, and on the server cut once, on first
 * ground contact, to 30 to 60 more ticks. The flare is discarded in water or at the deadline. A
 * static counter tracks server-side flares in the world.
 */
package com.example.sbw_ew_addon;

import com.example.sbw_ew_addon.client.ClientHooks;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class HeatFlareEntity extends Entity {
    private static final EntityDataAccessor<Integer> BURN_LIFE =
        SynchedEntityData.defineId(HeatFlareEntity.class, EntityDataSerializers.INT);

    /**
     * The count is shared by all server levels: it goes up on add and down on remove, and never
     * goes below zero.
     */
    private static int activeCount = 0;

    /**
     * Ground contact leaves GROUND_BURN_MIN + nextInt(GROUND_BURN_EXTRA) ticks, that is 30 to 60.
     */
    private static final int GROUND_BURN_MIN = 30;
    private static final int GROUND_BURN_EXTRA = 31;

    /**
     * This local copy of the synced burn life starts at the same 300 as the synced default.
     */
    private int localBurnLife = 300;
    private boolean settled;
    private boolean groundBurnApplied;

    public HeatFlareEntity(EntityType<? extends HeatFlareEntity> type, Level level) {
        super(type, level);
        this.noCulling = true;
    }

    public static int getActiveCount() {
        return activeCount;
    }

    public RandomSource getRandom() {
        return this.random;
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!this.level().isClientSide()) {
            activeCount++;
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (!this.level().isClientSide() && activeCount > 0) {
            activeCount--;
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BURN_LIFE, 300);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients refresh their local copy whenever the server changes the synced value.
        if (BURN_LIFE.equals(key)) {
            this.localBurnLife = this.entityData.get(BURN_LIFE);
        }
    }

    public void initBurnLife() {
        // nextInt(121) yields 0 to 120, so the burn life is 240 to 360 ticks.
        this.localBurnLife = 240 + this.random.nextInt(121);
        this.entityData.set(BURN_LIFE, this.localBurnLife);
    }

    public int getBurnLife() {
        // Falls back to the synced value when the local copy is zero or negative.
        return this.localBurnLife > 0 ? this.localBurnLife : this.entityData.get(BURN_LIFE);
    }

    private void applyGroundBurnShorten() {
        if (this.groundBurnApplied || !this.onGround() || this.level().isClientSide()) {
            return;
        }
        this.groundBurnApplied = true;
        // The deadline only ever gets shorter. Landing at tick 50 with a roll of 10 gives a
        // candidate of 90, which replaces 300. At tick 340 with a burn life of 360, any candidate
        // of 370 or more is ignored.
        int groundRemaining = GROUND_BURN_MIN + this.random.nextInt(GROUND_BURN_EXTRA);
        int candidate = this.tickCount + groundRemaining;
        if (candidate < getBurnLife()) {
            this.localBurnLife = candidate;
            this.entityData.set(BURN_LIFE, this.localBurnLife);
        }
    }

    @Override
    public void tick() {
        super.tick();

        if (!this.settled) {
            if (!this.onGround()) {
                Vec3 v = this.getDeltaMovement();
                // Each airborne tick keeps 98% of the speed and subtracts 0.04 from the vertical
                // speed as gravity.
                this.setDeltaMovement(v.x * 0.98, v.y * 0.98 - 0.04, v.z * 0.98);
                this.move(MoverType.SELF, this.getDeltaMovement());
            } else {
                applyGroundBurnShorten();
                Vec3 v = this.getDeltaMovement();
                // On the ground, horizontal speed keeps 60% per tick and vertical speed is zeroed.
                // The flare settles once the squared horizontal speed falls below 1e-4, a speed
                // under 0.01.
                double dx = v.x * 0.6;
                double dz = v.z * 0.6;
                if ((dx * dx + dz * dz) < 1.0e-4) {
                    this.setDeltaMovement(Vec3.ZERO);
                    this.settled = true;
                } else {
                    this.setDeltaMovement(dx, 0.0, dz);
                    this.move(MoverType.SELF, this.getDeltaMovement());
                }
            }
        } else {
            // A settled flare still gets the one-time shortening if the ground flag is not yet
            // set.
            applyGroundBurnShorten();
        }

        if (this.level().isClientSide()) {
            ClientHooks.spawnHeatFlareFx(this);
        }

        // Water ends the flare at once; otherwise it is removed when its age reaches the burn
        // life.
        if (this.isInWater() || this.tickCount >= this.getBurnLife()) {
            this.discard();
        }
    }

    public void launchFrom(Entity shooter, Vec3 pLook, float pVelocity, float pInaccuracy) {
        // Rerolls the burn life and clears both flags, so the next ground contact applies the
        // shortening again.
        initBurnLife();
        this.settled = false;
        this.groundBurnApplied = false;
        this.setPos(shooter.getX() + shooter.getDeltaMovement().x,
            shooter.getY() + 0.25 + shooter.getDeltaMovement().y,
            shooter.getZ() + shooter.getDeltaMovement().z);
        // The inaccuracy is scaled by 0.0172275 and used as a triangular spread on each axis of
        // the normalized look before the result is scaled by the velocity.
        double inaccuracy = (double)pInaccuracy * 0.0172275;
        Vec3 vec3 = pLook.normalize().add(
            this.random.triangle(0.0, inaccuracy),
            this.random.triangle(0.0, inaccuracy),
            this.random.triangle(0.0, inaccuracy)
        ).scale((double)pVelocity);
        // 35% of the shooter's own motion is added to the launch vector.
        this.setDeltaMovement(shooter.getDeltaMovement().scale(0.35).add(vec3));
        double h = vec3.horizontalDistance();
        // Yaw and pitch come from the launch vector alone, without the shooter's share. The
        // previous rotations are set equal so the first frame doesn't interpolate from zero.
        this.setYRot((float)(Mth.atan2(vec3.x, vec3.z) * (180.0 / Math.PI)));
        this.setXRot((float)(Mth.atan2(vec3.y, h) * (180.0 / Math.PI)));
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double pDistance) {
        // The flare is rendered only within 96 blocks of the camera.
        return pDistance < 96.0 * 96.0;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Without a BurnLife key the default 300 remains. Missing flags read as false.
        if (tag.contains("BurnLife")) {
            this.localBurnLife = tag.getInt("BurnLife");
            this.entityData.set(BURN_LIFE, this.localBurnLife);
        }
        this.groundBurnApplied = tag.getBoolean("GroundBurn");
        this.settled = tag.getBoolean("Settled");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Saves the effective burn life, using the synced fallback if needed.
        tag.putInt("BurnLife", getBurnLife());
        tag.putBoolean("GroundBurn", this.groundBurnApplied);
        tag.putBoolean("Settled", this.settled);
    }
}
