// Stand-in for the game (Minecraft): net.minecraft.client.resources.sounds.TickableSoundInstance, a plain replacement written from the mod's calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
