/*
 * Server-side handling of the destructive rocket round. When a FastThrowableProjectile joins a
 * server level, it is tagged in persistent data if its player owner holds a gun whose selected
 * ammo is the destructive rocket item; that tag is the only link to the impact handler. When a
 * tagged projectile hits something, the impact point becomes the centre of a spherical crater and
 * of a distance-falloff blast against nearby vehicles. isOurAmmo is also used on the client by
 * DestructiveBlockSeek to decide whether block seeking applies.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.entity.projectile.FastThrowableProjectile;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.item.gun.GunItem;
import com.atsuishio.superbwarfare.tools.DamageHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME)
public final class DestructiveRocket {

    /**
     * Persistent-data key; a true boolean under it marks a projectile as destructive.
     */
    public static final String TAG = "SbwEwDestructive";

    /**
     * Fallback speed returned by shootSpeed when the gun data is null or its velocity cannot be
     * read.
     */
    public static final float VELOCITY = 2.0f;
    public static final float DAMAGE = 900.0f;
    public static final float EXPLOSION_DAMAGE = 520.0f;
    public static final float EXPLOSION_RADIUS = 14.0f;
    public static final float VEHICLE_BLAST_DAMAGE = 1100.0f;
    public static final float VEHICLE_BLAST_RADIUS = 16.0f;
    public static final float GRAVITY = 0.05f;

    /**
     * Crater is every block whose offset from the origin has squared length at most 25.
     */
    public static final int CRATER_RADIUS = 5;

    /** Chance to break obsidian near the crater centre; lower further out. */
    public static final float OBSIDIAN_BREAK_CHANCE = 0.28f;

    private DestructiveRocket() {
    }

    @SubscribeEvent
    public static void onProjectileJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        Entity entity = event.getEntity();
        // Already-tagged projectiles are skipped, so mark runs at most once per entity.
        if (!(entity instanceof FastThrowableProjectile) || isMarked(entity)) {
            return;
        }
        if (!(entity instanceof Projectile projectile)) {
            return;
        }
        Entity owner = projectile.getOwner();
        if (!(owner instanceof Player player)) {
            return;
        }
        // Ammo is judged from the owner's main-hand gun at the moment the projectile joins.
        ItemStack held = player.getMainHandItem();
        if (!(held.getItem() instanceof GunItem)) {
            return;
        }
        try {
            markIfOurs(GunData.from(held), entity);
        } catch (Throwable ignored) {
            // malformed stack -> leave unmarked
        }
    }

    /** A marked missile's impact carves the crater and blasts the vehicles around it. */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Entity projectile = event.getProjectile();
        // Only server-side, tagged projectiles act; crater carving runs before vehicle damage.
        if (projectile.level().isClientSide() || !isMarked(projectile)) {
            return;
        }
        Vec3 center = event.getRayTraceResult().getLocation();
        carveCrater(projectile, center);
        damageNearbyVehicles(projectile, center);
    }

    public static boolean isSupportedLauncher(String gunId) {
        return "sbw_ew_addon:ew_igla".equals(gunId) || "sbw_ew_addon:ew_javelin".equals(gunId);
    }

    /**
     * True only when the selected ammo stack is non-empty and is the destructive rocket item; a
     * null data or any exception yields false.
     */
    public static boolean isOurAmmo(GunData data) {
        if (data == null) return false;
        try {
            ItemStack stack = data.selectedAmmoConsumer().stack();
            return !stack.isEmpty() && stack.is(SbwEwAddon.DESTRUCTIVE_ROCKET.get());
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void markIfOurs(GunData data, Entity projectile) {
        if (projectile == null) return;
        if (isOurAmmo(data)) {
            mark(projectile);
        }
    }

    public static void mark(Entity projectile) {
        if (projectile == null) return;
        projectile.getPersistentData().putBoolean(TAG, true);
        DestructiveRocketFxTracker.syncSoon(projectile);
    }

    public static boolean isMarked(Entity projectile) {
        if (projectile == null) return false;
        // A projectile with no tag reads as false, since getBoolean defaults to false for a
        // missing key.
        return projectile.getPersistentData().getBoolean(TAG);
    }

    public static float shootSpeed(GunData data) {
        if (data == null) return VELOCITY;
        try {
            return data.get(GunProp.VELOCITY).floatValue();
        } catch (Throwable ignored) {
            return VELOCITY;
        }
    }

    /**
     * Server carve: sphere dig; very hard blocks only in the innermost core.
     *
     * @param source entity for block-drop / permission context (projectile is fine)
     */
    public static void carveCrater(Entity source, Vec3 center) {
        if (source == null || source.level().isClientSide()) {
            return;
        }
        if (!(source.level() instanceof ServerLevel level)) {
            return;
        }
        RandomSource random = level.getRandom();
        // All offsets are taken from the block containing the impact point.
        BlockPos origin = BlockPos.containing(center);
        int r = CRATER_RADIUS;
        int r2 = r * r;

        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    // For example, offset (5,0,0) gives 25 and is dug, while (4,3,1) gives 26 and
                    // is skipped.
                    int dist2 = dx * dx + dy * dy + dz * dz;
                    if (dist2 > r2) {
                        continue;
                    }
                    BlockPos pos = origin.offset(dx, dy, dz);
                    if (!level.isLoaded(pos)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    // Skip unbreakable blocks.
                    if (state.getDestroySpeed(level, pos) < 0.0f) {
                        continue;
                    }
                    if (state.is(Blocks.OBSIDIAN) || state.is(Blocks.CRYING_OBSIDIAN)) {
                        // Obsidian within squared distance 9 breaks with 0.28 chance, farther out
                        // with 0.126; it is handled before the hardness rule and never reaches it.
                        float chance = dist2 <= 9 ? OBSIDIAN_BREAK_CHANCE : 0.126f;
                        if (random.nextFloat() < chance) {
                            level.destroyBlock(pos, true, source);
                        }
                        continue;
                    }
                    // These blocks are left untouched even though the destroy-speed check above
                    // did not skip them.
                    if (state.is(Blocks.BEDROCK)
                            || state.is(Blocks.END_PORTAL_FRAME)
                            || state.is(Blocks.END_PORTAL)
                            || state.is(Blocks.COMMAND_BLOCK)
                            || state.is(Blocks.BARRIER)) {
                        continue;
                    }
                    float hardness = state.getDestroySpeed(level, pos);
                    // Blocks harder than 50 break only at squared distance up to 4: offset (1,1,1)
                    // gives 3 and breaks, (2,1,0) gives 5 and survives.
                    if (hardness > 50.0f && dist2 > 4) {
                        continue;
                    }
                    // Blocks drop items, with the projectile passed as the breaking entity.
                    level.destroyBlock(pos, true, source);
                }
            }
        }
        level.levelEvent(2001, origin, Block.getId(Blocks.STONE.defaultBlockState()));
    }

    /**
     * Direct blast damage to SBW vehicles around the impact, falling off with distance.
     */
    public static void damageNearbyVehicles(Entity source, Vec3 center) {
        if (source == null || source.level().isClientSide()) {
            return;
        }
        if (!(source.level() instanceof ServerLevel level)) {
            return;
        }
        float radius = VEHICLE_BLAST_RADIUS;
        // The query cube reaches 18 blocks out so vehicles with large bounding boxes are still
        // found; the exact 16-block test below uses each box centre.
        AABB box = new AABB(center, center).inflate(radius + 2.0);
        // Owner is null when the source is not a Projectile; one damage source is built and reused
        // for every vehicle.
        Entity owner = source instanceof Projectile proj ? proj.getOwner() : null;
        DamageSource damageSource = ModDamageTypes.causeCustomExplosionDamage(
                level.registryAccess(), source, owner);

        for (VehicleEntity vehicle : level.getEntitiesOfClass(
                VehicleEntity.class, box, Entity::isAlive)) {
            // The projectile and its owner are excluded even if they are vehicles.
            if (vehicle == source || vehicle == owner) {
                continue;
            }
            Vec3 hit = vehicle.getBoundingBox().getCenter();
            double dist = hit.distanceTo(center);
            if (dist > radius) {
                continue;
            }
            // Damage falls off quadratically: at 8 blocks t = 0.5 gives 275, at 12 blocks t = 0.25
            // gives about 69; below 25 nothing is dealt, which happens past about 13.6 blocks.
            float t = 1.0f - (float) (dist / radius);
            float amount = VEHICLE_BLAST_DAMAGE * t * t;
            if (amount < 25.0f) {
                continue;
            }
            amount = Mth.clamp(amount, 25.0f, VEHICLE_BLAST_DAMAGE);
            DamageHandler.doDamage(vehicle, damageSource, amount);
        }
    }
}
