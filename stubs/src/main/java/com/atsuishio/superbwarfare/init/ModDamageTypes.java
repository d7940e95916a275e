// Stand-in for the war mod: com.atsuishio.superbwarfare.init.ModDamageTypes, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.init;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class ModDamageTypes {
    private ModDamageTypes() {
    }

    /** An explosion caused directly by {@code direct} on behalf of {@code attacker} (may be null). */
    public static DamageSource causeCustomExplosionDamage(RegistryAccess registryAccess, Entity direct, Entity attacker) {
        return direct.damageSources().explosion(direct, attacker);
    }
}
