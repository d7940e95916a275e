// Stand-in for the game (Minecraft): net.minecraft.core.particles.ParticleOptions, a plain replacement written from the mod's calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
