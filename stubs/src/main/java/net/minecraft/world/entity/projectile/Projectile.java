// Stand-in for the game (Minecraft): net.minecraft.world.entity.projectile.Projectile, a plain replacement written from the mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(@Nullable Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    @Nullable
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerUUID != null) cachedOwner = level().getEntity(ownerUUID);
        return cachedOwner;
    }

    // Aims along (x, y, z) at the given speed with a random spread, and faces that way.
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).normalize().add(
                getRandom().triangle(0.0, 0.0172275 * inaccuracy),
                getRandom().triangle(0.0, 0.0172275 * inaccuracy),
                getRandom().triangle(0.0, 0.0172275 * inaccuracy)).scale(velocity);
        setDeltaMovement(dir);
        double h = dir.horizontalDistance();
        setYRot((float) (Mth.atan2(dir.x, dir.z) * (180.0 / Math.PI)));
        setXRot((float) (Mth.atan2(dir.y, h) * (180.0 / Math.PI)));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only the owner UUID is written here. The game's Projectile also saves its LeftOwner and
        // HasBeenShot flags, and this stub keeps neither.
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) { ownerUUID = tag.getUUID("Owner"); cachedOwner = null; }
    }
}
