// Stand-in for the game (Minecraft): net.minecraft.core.particles.ParticleTypes, a plain replacement written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark");

    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name), new SimpleParticleType(name));
    }
}
