/*
 * Defines an invisible, invulnerable, silent entity with no gravity, linked to a player by UUID
 * and holding a drone entity id. It never moves, keeps a zero-size bounding box at its position,
 * and cannot be picked, pushed, hit or collided with. On the server it discards itself once its
 * owner can no longer be found in its level.
 */
package com.example.sbw_ew_addon;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DroneChunkAnchorEntity extends Entity {
    private UUID ownerId;
    /**
     * Stays -1 until setDroneEntityId is called, and reads as 0 when loaded from a tag without
     * "DroneId".
     */
    private int droneEntityId = -1;

    public DroneChunkAnchorEntity(EntityType<? extends DroneChunkAnchorEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
        this.setSilent(true);
        this.setInvisible(true);
        this.refreshDimensions();
    }

    public void setOwner(UUID id) {
        this.ownerId = id;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public void setDroneEntityId(int id) {
        this.droneEntityId = id;
    }

    /**
     * Places the anchor at an exact point with no velocity and a zero-volume box.
     */
    public void snapTo(Vec3 pos) {
        this.setPos(pos.x, pos.y, pos.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.setBoundingBox(new AABB(pos.x, pos.y, pos.z, pos.x, pos.y, pos.z));
    }

    @Override
    public void tick() {
        // These are re-applied every tick, so no motion or fall distance builds up and the box
        // stays a point at the current position.
        this.noPhysics = true;
        this.setDeltaMovement(Vec3.ZERO);
        this.fallDistance = 0;
        Vec3 p = this.position();
        this.setBoundingBox(new AABB(p.x, p.y, p.z, p.x, p.y, p.z));

        // Remove the anchor once its owner is no longer in this level
        if (!this.level().isClientSide) {
            // The owner check waits until tickCount exceeds 5, so a new anchor survives its first
            // ticks even without an owner set.
            if (this.tickCount > 5) {
                // A missing owner UUID, or an owner not present in this level, removes the anchor.
                if (this.ownerId == null || this.level().getPlayerByUUID(this.ownerId) == null) {
                    this.discard();
                }
            }
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        return true;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        // The anchor is not saved with the chunk, so it does not persist across unloads.
        return false;
    }

    @Override
    public boolean isCurrentlyGlowing() {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) this.ownerId = tag.getUUID("Owner");
        this.droneEntityId = tag.getInt("DroneId");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.ownerId != null) tag.putUUID("Owner", this.ownerId);
        tag.putInt("DroneId", this.droneEntityId);
    }
}
