// Stand-in for the game (Minecraft): net.minecraft.core.particles.SimpleParticleType, a plain replacement written from the mod's calls.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final String name;

    public SimpleParticleType(String name) { this.name = name; }

    @Override public SimpleParticleType getType() { return this; }
    @Override public String toString() { return "minecraft:" + name; }
}
