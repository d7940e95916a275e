// Stand-in for the war mod: com.atsuishio.superbwarfare.tools.DamageHandler, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class DamageHandler {
    private DamageHandler() {
    }

    /** Hurts the entity by the amount; true if it took the damage. */
    public static boolean doDamage(Entity entity, DamageSource source, float amount) {
        return entity != null && entity.hurt(source, amount);
    }
}
