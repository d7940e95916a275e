// Stand-in for the game (Minecraft): net.minecraft.client.DeltaTracker, a plain replacement written from the mod's calls.
package net.minecraft.client;

/** The partial tick between two game ticks, as the host sets it. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    static DeltaTracker of(float partialTick) {
        return runsNormally -> partialTick;
    }

    final class Timer implements DeltaTracker {
        /** The host draws each frame at the end of a tick, as its screens and camera do. */
        private float partialTick = 1.0F;
        private boolean paused;

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return paused && !runsNormally ? 1.0F : partialTick;
        }
    }
}
