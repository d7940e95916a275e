// Stand-in for the game (Minecraft): net.minecraft.client.resources.sounds.SoundInstance, a plain replacement written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Sound properties only; this stub declares no resolve or getSound, unlike the game's interface,
 * where a sound is resolved before it plays.
 */
public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    boolean isLooping();

    int getDelay();

    Attenuation getAttenuation();

    boolean isRelative();

    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
