// Stand-in for the game (Minecraft): net.minecraft.client.sounds.SoundManager, a plain replacement written from the mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * No audio: keeps the sounds that are playing (tickable ones until they stop) and the last 256
 * sounds played, so a run can be read.
 */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> history = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (history.size() >= 256) history.remove(0);
        history.add(sound);
        if (sound instanceof TickableSoundInstance tickable) {
            if (!tickable.isStopped()) playing.add(sound);
        } else if (sound.isLooping()) {
            playing.add(sound);
        }
    }

    /** Stops every playing sound with this location on this source (a null one matches all). */
    public void stop(ResourceLocation location, SoundSource source) {
        playing.removeIf(s -> (location == null || location.equals(s.getLocation())) && (source == null || source == s.getSource()));
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** One client tick: tickable sounds tick, and stopped ones end. */
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : new ArrayList<>(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            }
        }
    }

    public List<SoundInstance> getPlaying() {
        return Collections.unmodifiableList(playing);
    }

    public List<SoundInstance> getPlayedHistory() {
        return Collections.unmodifiableList(history);
    }
}
