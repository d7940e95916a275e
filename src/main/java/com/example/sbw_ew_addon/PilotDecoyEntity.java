package com.example.sbw_ew_addon;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The pilot's body, left standing where the pilot was while they fly a drone. It falls and can be
 * pushed like a body; where it ends up becomes the saved body position, and damage to it reaches
 * the pilot (who is thrown out of FPV). It removes itself once its pilot is no longer parked.
 */
public class PilotDecoyEntity extends LivingEntity {
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(PilotDecoyEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Boolean> SPEAKING =
            SynchedEntityData.defineId(PilotDecoyEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * The first ticks are exempt from the validity check, giving the owner's session time to show
     * the park that spawned the decoy.
     */
    private static final int GRACE_TICKS = 5;
    /** A voice packet keeps the talking flag up this long (voice frames come every 20 ms). */
    private static final int SPEAK_HOLD_TICKS = 6;

    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float poseYRot;
    private float poseXRot;
    private int speakingTicks;
    @Nullable
    private Vec3 lastSyncedPos;

    public PilotDecoyEntity(EntityType<? extends PilotDecoyEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Makes the owner's decoy at the given spot and pose, adds it to the player's level and
     * registers it as the owner's decoy. Null when it could not be created or added.
     */
    @Nullable
    public static PilotDecoyEntity spawnFor(ServerPlayer player, double x, double y, double z, float yRot, float xRot) {
        ServerLevel level = player.serverLevel();
        PilotDecoyEntity decoy = SbwEwAddon.PILOT_DECOY.get().create(level);
        if (decoy == null) return null;
        decoy.getEntityData().set(OWNER, Optional.of(player.getUUID()));
        // Positioned and posed before being added, so it never shows at the origin for a tick.
        decoy.moveTo(x, y, z, yRot, xRot);
        decoy.applyPose(yRot, xRot);
        decoy.setCustomName(player.getName());
        if (!level.addFreshEntity(decoy)) return null;
        AdvancedDroneChunkLoader.registerOwnedDecoy(player.getUUID(), decoy.getUUID());
        return decoy;
    }

    public Optional<UUID> getOwnerUUID() {
        return this.getEntityData().get(OWNER);
    }

    /** Turns the body to the pilot's saved facing; the body and head follow the yaw. */
    public void applyPose(float yRot, float xRot) {
        this.poseYRot = yRot;
        this.poseXRot = xRot;
        this.setYRot(yRot);
        this.setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
        this.yHeadRot = yRot;
        this.yBodyRot = yRot;
    }

    /** Called for each voice packet the pilot sends through the body; the flag drops soon after. */
    public void pulseSpeaking() {
        this.speakingTicks = SPEAK_HOLD_TICKS;
        if (!this.getEntityData().get(SPEAKING)) this.getEntityData().set(SPEAKING, true);
    }

    public void clearSpeaking() {
        this.speakingTicks = 0;
        if (this.getEntityData().get(SPEAKING)) this.getEntityData().set(SPEAKING, false);
    }

    public boolean isSpeaking() {
        return this.getEntityData().get(SPEAKING);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(SPEAKING, false);
    }

    @Override
    public void tick() {
        super.tick();
        // The saved facing is put back every tick, so nothing turns the body.
        this.setYRot(this.poseYRot);
        this.setXRot(this.poseXRot);
        this.yHeadRot = this.poseYRot;
        this.yBodyRot = this.poseYRot;
        if (this.level().isClientSide) return;

        if (this.speakingTicks > 0 && --this.speakingTicks == 0) {
            this.getEntityData().set(SPEAKING, false);
        }
        if (this.tickCount > GRACE_TICKS && !AdvancedDroneChunkLoader.isDecoyStillValid(this)) {
            this.discard();
            return;
        }
        // When the body has been pushed or has fallen, the pilot's saved body follows it.
        Vec3 pos = this.position();
        if (this.lastSyncedPos == null || this.lastSyncedPos.distanceToSqr(pos) > 1.0E-6) {
            this.lastSyncedPos = pos;
            AdvancedDroneChunkLoader.syncPilotBodyFromDecoy(this);
        }
    }

    /**
     * Damage to the body is damage to the pilot, who is ejected from FPV; the body itself takes
     * none. Only damage that ignores invulnerability (the kill command, the void) hurts the body,
     * so that it never passes a kill on to the pilot.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide || !this.isAlive()) return false;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurt(source, amount);
        }
        UUID ownerId = getOwnerUUID().orElse(null);
        if (ownerId != null && this.level().getPlayerByUUID(ownerId) instanceof ServerPlayer pilot) {
            return AdvancedDroneChunkLoader.hurtPilotViaDecoy(pilot, source, amount);
        }
        return false;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        if (!this.level().isClientSide) {
            getOwnerUUID().ifPresent(owner -> AdvancedDroneChunkLoader.unregisterOwnedDecoy(owner, this.getUUID()));
        }
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return this.equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        this.equipment.put(slot, stack);
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        getOwnerUUID().ifPresent(owner -> tag.putUUID("Owner", owner));
        tag.putFloat("PoseYRot", this.poseYRot);
        tag.putFloat("PoseXRot", this.poseXRot);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.getEntityData().set(OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        applyPose(tag.getFloat("PoseYRot"), tag.getFloat("PoseXRot"));
    }
}
