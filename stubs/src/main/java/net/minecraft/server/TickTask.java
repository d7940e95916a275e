// Stand-in for the game (Minecraft): net.minecraft.server.TickTask, a plain replacement written from the mod's calls.
package net.minecraft.server;

public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() { return tick; }
    @Override public void run() { runnable.run(); }
}
