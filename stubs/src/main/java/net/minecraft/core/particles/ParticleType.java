// Stand-in for the game (Minecraft): net.minecraft.core.particles.ParticleType, a plain replacement written from the mod's calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
