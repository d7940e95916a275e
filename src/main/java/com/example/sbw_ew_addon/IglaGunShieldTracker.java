/*
 * Keeps a shield entity next to each server-side player who holds an EwIglaItem in the main hand,
 * and uses that shield to stop incoming hits. tickPlayer either spawns or re-positions the shield,
 * or discards it once the item is no longer held. The shield's UUID is kept both in a static
 * owner-to-shield map and in the player's persistent data, and lookups fall back to the persistent
 * copy when the map has no entry. Two game-bus handlers then cancel projectile impacts on the
 * shield and damage to the holder, but only when canAbsorb is true and isHighPenetration is false.
 */
package com.example.sbw_ew_addon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME)
public final class IglaGunShieldTracker {
    /**
     * Persistent-data key that mirrors the shield UUID, so the link can still be found when the
     * static map has no entry for the owner.
     */
    private static final String NBT_SHIELD = "SbwEwIglaShield";
    /**
     * Maps owner UUID to shield UUID; only removeShield deletes entries, and ensureShield
     * overwrites them.
     */
    private static final Map<UUID, UUID> OWNER_TO_SHIELD = new ConcurrentHashMap<>();

    private IglaGunShieldTracker() {}

    public static boolean isHoldingEwIgla(Player player) {
        if (player == null) return false;
        ItemStack main = player.getMainHandItem();
        return !main.isEmpty() && main.getItem() instanceof EwIglaItem;
    }

    public static void tickPlayer(Player player) {
        // Runs only on the server; the pattern also binds the ServerLevel that the helpers below
        // need.
        if (player.level().isClientSide() || !(player.level() instanceof ServerLevel level)) return;
        if (!isHoldingEwIgla(player)) {
            removeShield(player, level);
            return;
        }
        ensureShield(player, level);
    }

    /**
     * Resolves the shield in three steps: the map entry first, then the persistent-data UUID
     * (which is cached back into the map), and only then a new entity. A dead or unloaded shield
     * falls through to creation, so a destroyed shield is replaced on the next call.
     */
    private static void ensureShield(Player player, ServerLevel level) {
        UUID ownerId = player.getUUID();
        UUID shieldId = OWNER_TO_SHIELD.get(ownerId);
        IglaGunShieldEntity shield = null;
        if (shieldId != null) {
            Entity e = level.getEntity(shieldId);
            if (e instanceof IglaGunShieldEntity existing && existing.isAlive()) shield = existing;
        }
        if (shield == null && player.getPersistentData().hasUUID(NBT_SHIELD)) {
            Entity e = level.getEntity(player.getPersistentData().getUUID(NBT_SHIELD));
            if (e instanceof IglaGunShieldEntity existing && existing.isAlive()) {
                shield = existing;
                OWNER_TO_SHIELD.put(ownerId, existing.getUUID());
            }
        }
        if (shield == null) {
            IglaGunShieldEntity created = SbwEwAddon.IGLA_GUN_SHIELD.get().create(level);
            // If creation fails, nothing is recorded, so the next call simply tries again.
            if (created == null) return;
            created.setOwner(player);
            // Snapping before addFreshEntity makes the shield enter the world already at its
            // owner's position.
            created.snapToOwner(player);
            level.addFreshEntity(created);
            OWNER_TO_SHIELD.put(ownerId, created.getUUID());
            player.getPersistentData().putUUID(NBT_SHIELD, created.getUUID());
        } else {
            shield.snapToOwner(player);
        }
    }

    /**
     * Takes the UUID from the map, or from persistent data if the map has none. The persistent key
     * is cleared either way, and the entity is discarded only if this level can still find it.
     */
    private static void removeShield(Player player, ServerLevel level) {
        UUID ownerId = player.getUUID();
        UUID shieldId = OWNER_TO_SHIELD.remove(ownerId);
        if (shieldId == null && player.getPersistentData().hasUUID(NBT_SHIELD)) {
            shieldId = player.getPersistentData().getUUID(NBT_SHIELD);
        }
        player.getPersistentData().remove(NBT_SHIELD);
        if (shieldId != null) {
            Entity e = level.getEntity(shieldId);
            if (e != null) e.discard();
        }
    }

    @Nullable
    private static IglaGunShieldEntity liveShield(Player player) {
        // Read-only counterpart of ensureShield: it never creates a shield or re-caches the map,
        // and it returns null for a dead or missing shield.
        if (!(player.level() instanceof ServerLevel level)) return null;
        UUID id = OWNER_TO_SHIELD.get(player.getUUID());
        if (id == null && player.getPersistentData().hasUUID(NBT_SHIELD)) {
            id = player.getPersistentData().getUUID(NBT_SHIELD);
        }
        Entity entity = id == null ? null : level.getEntity(id);
        return entity instanceof IglaGunShieldEntity shield && shield.isAlive() ? shield : null;
    }

    public static boolean isFrontal(Player player, Entity attacker) {
        if (player == null || attacker == null) return false;
        // Aims at the attacker's mid-height and compares that direction with the look vector. A
        // dot product above 0.25 means within about 75.5° of straight ahead: an attacker dead
        // ahead gives 1, while one directly to the side gives 0 and is not frontal.
        Vec3 toAttacker = attacker.position().add(0.0, attacker.getBbHeight() * 0.5, 0.0)
                .subtract(player.getEyePosition()).normalize();
        return player.getLookAngle().dot(toAttacker) > 0.25;
    }

    public static boolean isFrontalSource(Player player, DamageSource source) {
        Entity attacker = source.getEntity();
        // Prefers the responsible entity (such as a shooter) and falls back to the direct entity;
        // with neither, the source counts as not frontal.
        if (attacker == null) attacker = source.getDirectEntity();
        if (attacker == null) return false;
        return isFrontal(player, attacker);
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        if (!(hit.getEntity() instanceof IglaGunShieldEntity shield)) return;
        // The projectile's real damage isn't read, so this fixed amount feeds both the absorb
        // checks and the damage the shield takes.
        float estimated = 8.0F;
        // Proxy source built from the projectile and its owner, used only for the absorb checks
        Entity proj = event.getProjectile();
        DamageSource source = playerDamageProxy(shield, proj);
        if (IglaGunShieldEntity.canAbsorb(source, estimated)
                && !IglaGunShieldEntity.isHighPenetration(source, estimated)) {
            // Cancelling the impact stops the projectile's normal hit on the shield; on the
            // server, the projectile is then removed and its estimated damage is moved onto the
            // shield as generic damage.
            event.setCanceled(true);
            if (proj != null && !proj.level().isClientSide()) {
                proj.discard();
                shield.hurt(proj.damageSources().generic(), estimated);
            }
        }
    }

    private static DamageSource playerDamageProxy(IglaGunShieldEntity shield, Entity proj) {
        if (proj instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            // The owner is passed only when it is a LivingEntity; any entity that isn't a
            // Projectile gets a plain generic source.
            return shield.damageSources().mobProjectile(projectile,
                    owner instanceof LivingEntity living ? living : null);
        }
        return shield.damageSources().generic();
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isHoldingEwIgla(player)) return;
        if (player.level().isClientSide()) return;

        IglaGunShieldEntity shield = liveShield(player);
        if (shield == null) return;
        // Attacks whose line of approach misses the plate are left alone, even when the shield
        // exists.
        if (!hitsPlate(player, shield, event.getSource())) return;

        if (IglaGunShieldEntity.canAbsorb(event.getSource(), event.getAmount())
                && !IglaGunShieldEntity.isHighPenetration(event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            // A null player argument plays the block sound for everyone nearby, including the
            // holder.
            player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                    ModSounds.SHIELD_BLOCK.get(), SoundSource.PLAYERS, 0.85F, 0.9F);
        }
    }

    private static boolean hitsPlate(Player player, IglaGunShieldEntity shield, DamageSource source) {
        Entity origin = source.getEntity();
        if (origin == null) {
            origin = source.getDirectEntity();
        }
        if (origin == null) return false;
        // Rays start at a living origin's eyes, or otherwise at the entity's position. They end
        // 55% up the player's box; for a 1.8-block-tall player that is 0.99 above the feet.
        Vec3 from = origin instanceof LivingEntity living ? living.getEyePosition() : origin.position();
        Vec3 to = player.position().add(0.0, player.getBbHeight() * 0.55, 0.0);
        return shield.blocksSegment(from, to);
    }
}
