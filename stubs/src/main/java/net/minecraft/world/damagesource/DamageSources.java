// Stand-in for the game (Minecraft): net.minecraft.world.damagesource.DamageSources, a plain replacement written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

public class DamageSources {
    public static final DamageType GENERIC = new DamageType("generic", 0.0F);
    public static final DamageType MOB_PROJECTILE = new DamageType("mob", 0.1F);
    public static final DamageType EXPLOSION = new DamageType("explosion", 0.1F, Set.of(DamageTypeTags.IS_EXPLOSION));

    private final DamageSource generic = new DamageSource(GENERIC);

    public DamageSource generic() { return generic; }

    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity thrower) {
        return new DamageSource(MOB_PROJECTILE, projectile, thrower);
    }

    /**
     * Always gives the plain explosion type, while the game switches to its player-explosion type
     * when both entities are set.
     */
    public DamageSource explosion(@Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(EXPLOSION, direct, causing);
    }
}
