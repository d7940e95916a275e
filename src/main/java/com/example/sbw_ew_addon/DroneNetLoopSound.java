package com.example.sbw_ew_addon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side looping struggle sound per entangled drone. A tracked {@link AbstractTickableSoundInstance}
 * fades, re-pitches and re-positions as the struggle changes instead of being stopped and re-triggered.
 */
@OnlyIn(Dist.CLIENT)
public final class DroneNetLoopSound extends AbstractTickableSoundInstance {

    /**
     * One live loop per drone id. The map is concurrent so it can be read and pruned from separate
     * calls without extra locking.
     */
    private static final Map<UUID, DroneNetLoopSound> ACTIVE = new ConcurrentHashMap<>();

    /** Baseline struggle loop level. */
    private static final float IDLE_VOLUME = 0.22F;
    /** Peak struggle level. */
    private static final float MAX_VOLUME = 0.95F;

    private final UUID droneId;
    private float targetVolume;

    private DroneNetLoopSound(UUID droneId, double x, double y, double z) {
        super(ModSounds.NET_STRUGGLE.get(), SoundSource.BLOCKS,
                Minecraft.getInstance().level != null
                        ? Minecraft.getInstance().level.getRandom()
                        : RandomSource.create());
        this.droneId = droneId;
        // Loops with no start delay; the volume is faded instead of restarting the sound.
        this.looping = true;
        this.delay = 0;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = IDLE_VOLUME;
        this.targetVolume = IDLE_VOLUME;
        this.pitch = 1.0F;
    }

    /**
     * Each client tick: drop loops that already finished and stop any loop whose drone is no longer entangled.
     * Everything stops when there is no client level.
     */
    public static void tick(Map<UUID, ?> entangles) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { stopAll(); return; }
        ACTIVE.entrySet().removeIf(e -> {
            if (e.getValue().isStopped()) return true;
            if (!entangles.containsKey(e.getKey())) {
                e.getValue().stop();
                return true;
            }
            return false;
        });
    }

    /** Struggle update: keep the loop alive at the drone; volume/pitch follow struggle. */
    public static void update(UUID droneId, double x, double y, double z, float struggle) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || droneId == null) return;

        DroneNetLoopSound sound = ACTIVE.get(droneId);
        // A sound stopped by the sound manager is replaced rather than reused, because a stopped
        // instance will not play again.
        if (sound == null || sound.isStopped()) {
            sound = new DroneNetLoopSound(droneId, x, y, z);
            ACTIVE.put(droneId, sound);
            mc.getSoundManager().play(sound);
        }
        sound.x = x;
        sound.y = y;
        sound.z = z;
        float configured = ModConfigs.CLIENT.netLoopVolume.get().floatValue();
        // Near-zero struggle fades the loop to silence but keeps it playing; pitch keeps its last
        // value.
        if (struggle <= 0.02F) {
            sound.targetVolume = 0F;
            return;
        }
        // Struggle 0.5 gives 0.22 + 0.365 = 0.585; struggle 1 reaches exactly 0.95. Both are
        // scaled by the client volume setting.
        sound.targetVolume = Mth.clamp(IDLE_VOLUME + struggle * 0.73F, IDLE_VOLUME, MAX_VOLUME) * configured;
        // Pitch is not clamped: 0.92 at struggle 0 and 1.14 at struggle 1.
        sound.pitch = 0.92F + struggle * 0.22F;
    }

    public static void stop(UUID droneId) {
        DroneNetLoopSound sound = ACTIVE.remove(droneId);
        if (sound != null) sound.stop();
    }

    public static void stopAll() {
        ACTIVE.values().forEach(DroneNetLoopSound::stop);
        ACTIVE.clear();
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { stop(); return; }
        // Smooth glide toward the target so volume changes never click.
        this.volume = Mth.lerp(0.25F, this.volume, this.targetVolume);
    }
}
