/*
 * An invisible panel kept in front of its owner's eyes while IglaGunShieldTracker reports the
 * owner holding the Igla. On the server it repositions every tick and removes itself when the
 * owner is missing, dead or no longer holding it. hurt absorbs a hit only when canAbsorb passes
 * and isHighPenetration fails. blocksSegment tests a line segment against a rectangle built from
 * the same eye-relative centre that snapToOwner uses. Only the owner's UUID is saved.
 */
package com.example.sbw_ew_addon;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Невидимый щит перед игроком, пока в руке «Игла».
 * Слабый урон поглощается, взрыв / обход брони / мощное оружие / большой урон — пробивают.
 */
public class IglaGunShieldEntity extends Entity {
    /** Макс. урон за удар, поглощаемый без пробоя. */
    public static final float MAX_ABSORB = 17.5f;
    /** Полуширина полотна поперёк взгляда. */
    public static final double HALF_WIDTH = 0.56;
    /** Полувысота полотна. */
    public static final double HALF_HEIGHT = 0.68;

    /**
     * Stays null until setOwner or loading; while null, getOwnerPlayer returns null and the shield
     * removes itself on its next server tick.
     */
    private UUID ownerId;
    private int life;

    public IglaGunShieldEntity(EntityType<? extends IglaGunShieldEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setInvisible(true);
        this.setNoGravity(true);
        this.setSilent(true);
    }

    public void setOwner(Player pPlayer) {
        this.ownerId = pPlayer.getUUID();
        this.life = 0;
    }

    @Nullable
    public Player getOwnerPlayer() {
        // Always null on the client, because the lookup requires a server level.
        if (this.ownerId == null || !(this.level() instanceof ServerLevel sl))
            return null;
        Entity e = sl.getEntity(this.ownerId);
        if (e instanceof Player p)
            return p;
        return null;
    }

    public UUID getOwnerId() {
        return this.ownerId;
    }

    public void snapToOwner(Player pPlayer) {
        Vec3 look = pPlayer.getLookAngle();
        // The centre sits 0.58 blocks along the look and 0.34 below the eye. The entity's position
        // is placed HALF_HEIGHT lower, at the panel's bottom edge: an eye at y 65.62 looking level
        // gives a centre of 65.28 and an entity y of 64.60.
        Vec3 c = pPlayer.getEyePosition().add(look.scale(0.58)).add(0.0, -0.34, 0.0);
        this.setPos(c.x, c.y - HALF_HEIGHT, c.z);
        this.setYRot(pPlayer.getYRot());
        this.setXRot(pPlayer.getXRot());
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
        this.life = 0;
    }

    @Override
    public void tick() {
        super.tick();
        this.life++;
        if (this.level().isClientSide())
            return;
        Player owner = this.getOwnerPlayer();
        // The owner is looked up only in this level, so one not found here also removes the
        // shield.
        if (owner == null || !owner.isAlive() || !IglaGunShieldTracker.isHoldingEwIgla(owner)) {
            this.discard();
            return;
        }
        this.snapToOwner(owner);
        if (this.life > 200 && this.tickCount % 40 == 0)
            this.life = 0;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    /**
     * Пробивающие хиты: мощное оружие / снаряды по id, взрыв, обход брони, большой урон.
     */
    public static boolean isHighPenetration(DamageSource source, float amount) {
        // Together with canAbsorb's 17.5 limit, no hit above 17.5 is ever absorbed.
        if (amount >= 18f)
            return true;
        if (source.is(DamageTypeTags.IS_EXPLOSION))
            return true;
        if (source.is(DamageTypeTags.BYPASSES_ARMOR))
            return true;
        Entity att = source.getEntity();
        if (att instanceof LivingEntity le) {
            // Matched by substring against the registry id of the attacker's main-hand item; for
            // example, an id containing "sniper" counts.
            ResourceLocation hid = BuiltInRegistries.ITEM.getKey(le.getMainHandItem().getItem());
            if (ewIglaHighPower(hid.toString()))
                return true;
        }
        Entity dir = source.getDirectEntity();
        if (dir != null) {
            // The direct entity's type id is checked the same way, for example a projectile type
            // whose id contains "rocket".
            ResourceLocation eid = BuiltInRegistries.ENTITY_TYPE.getKey(dir.getType());
            if (ewIglaHighPower(eid.toString()))
                return true;
        }
        return false;
    }

    private static boolean ewIglaHighPower(String lower) {
        // Lowercased with the ROOT locale; null becomes an empty string, which matches no keyword.
        String s = lower == null ? "" : lower.toLowerCase(java.util.Locale.ROOT);
        return s.contains("sniper") || s.contains("anti_materiel") || s.contains("antimateriel") || s.contains("m82") || s.contains("awm")
                || s.contains("awp") || s.contains("svd") || s.contains("railgun") || s.contains("cannon") || s.contains("autocannon")
                || s.contains("rocket") || s.contains("missile") || s.contains("grenade") || s.contains("javelin") || s.contains("igla")
                || s.contains("rpg");
    }

    /** Пересекает ли отрезок плоскость щита в пределах его размеров. */
    public boolean blocksSegment(Vec3 segFrom, Vec3 segTo) {
        Player owner = this.getOwnerPlayer();
        if (owner == null || segFrom == null || segTo == null)
            return false;
        // The look direction is the plane normal, and right = look × world up. When the player
        // looks straight up or down that product nearly vanishes, so the horizontal direction from
        // yaw is used instead. up = right × look completes the basis.
        Vec3 n = owner.getLookAngle().normalize();
        Vec3 right = n.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0e-5)
            right = Vec3.directionFromRotation(0, owner.getYRot()).cross(new Vec3(0.0, 1.0, 0.0));
        right = right.normalize();
        Vec3 up = right.cross(n).normalize();
        Vec3 c = owner.getEyePosition().add(n.scale(0.58)).add(0.0, -0.34, 0.0);
        Vec3 dir = segTo.subtract(segFrom);
        double denom = dir.dot(n);
        if (Math.abs(denom) < 1.0e-6)
            return false;
        // t is where the segment meets the plane; only 0 ≤ t ≤ 1 lies between the two endpoints.
        double t = c.subtract(segFrom).dot(n) / denom;
        if (t < 0.0 || t > 1.0)
            return false;
        Vec3 p = segFrom.add(dir.scale(t)).subtract(c);
        // The hit point must lie within ±0.56 along right and ±0.68 along up, a 1.12 by 1.36
        // rectangle.
        return Math.abs(p.dot(right)) <= HALF_WIDTH && Math.abs(p.dot(up)) <= HALF_HEIGHT;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean canCollideWith(Entity other) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    public static boolean canAbsorb(DamageSource source, float amount) {
        // An amount of exactly 17.5 can still be absorbed.
        if (amount > MAX_ABSORB)
            return false;
        if (source.is(DamageTypeTags.IS_EXPLOSION))
            return false;
        if (source.is(DamageTypeTags.BYPASSES_ARMOR) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return false;
        // Fire damage of up to 4 can still be absorbed.
        if (source.is(DamageTypeTags.IS_FIRE) && amount > 4f)
            return false;
        String id = source.getMsgId();
        // Damage with these message ids is never absorbed.
        if ("fall".equals(id) || "outOfWorld".equals(id) || "magic".equals(id) || "wither".equals(id) || "drown".equals(id)
                || "starve".equals(id))
            return false;
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (this.level().isClientSide() || !this.isAlive())
            return false;
        // A 10-damage hit whose item and projectile ids match no keyword is absorbed, while 10
        // damage from an explosion gets the clang and passes through.
        if (canAbsorb(source, amount) && !isHighPenetration(source, amount)) {
            this.level().playSound(null, this.getX(), this.getY(), this.getZ(), ModSounds.SHIELD_BLOCK.get(), SoundSource.PLAYERS,
                    0.9F, 0.85f + this.random.nextFloat() * 0.2f);
            // Returns true with nothing taken from the shield, which has no health.
            return true;
        }
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), ModSounds.SHIELD_CLANG.get(), SoundSource.PLAYERS, 0.35f,
                0.55f);
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Only the owner is restored; life starts again from 0.
        if (tag.hasUUID("Owner"))
            this.ownerId = tag.getUUID("Owner");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.ownerId != null)
            tag.putUUID("Owner", this.ownerId);
    }
}
