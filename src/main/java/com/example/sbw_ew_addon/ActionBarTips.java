package com.example.sbw_ew_addon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Per-player priority gate for action-bar ({@code overlay}) feedback. Every overlay push should go
 * through {@link #show} so messages cannot clobber each other out of order.
 *
 * <p>Policy: a <b>lower</b> priority message is rejected while a higher one was shown within
 * {@code HI_HOLD_MS}. An equal priority message with <b>unchanged</b> content is throttled to
 * {@code max(200, minIntervalMs)}. A message with <b>changed</b> content that does not outrank the
 * last one by at least 15 is throttled to {@code max(400, minIntervalMs / 2)} so per-tick HUDs do
 * not flash every frame. Normal (non-action-bar) chat bypasses this gate entirely.</p>
 */
public final class ActionBarTips {
    public static final int PRI_CRITICAL = 100;
    public static final int PRI_ALERT = 70;
    public static final int PRI_INFO = 40;
    public static final int PRI_STATUS = 10;

    /** How long a higher-priority message suppresses lower ones. */
    private static final long HI_HOLD_MS = 2000L;

    /** One gate per player, so one player's message never holds back another's. */
    private static final Map<UUID, Gate> GATES = new ConcurrentHashMap<>();

    private static final class Gate {
        private long lastMs = 0L;
        private int lastPriority = -1;
        private String lastKey = "";
    }

    private ActionBarTips() {}

    public static void show(Player player, Component message, int priority, int minIntervalMs) {
        show(player, message, priority, minIntervalMs, null);
    }

    /**
     * @param dedupeKey content identity used to detect "changed"; {@code null} derives it from the
     *     rendered string, which suppresses a message that repeats identical text within the rate
     *     window — pass an explicit key for those instead.
     */
    public static void show(Player player, Component message, int priority, int minIntervalMs, String dedupeKey) {
        if (player == null || message == null || !ModConfigs.COMMON.actionBarTips.get()) {
            return;
        }
        Gate gate = GATES.computeIfAbsent(player.getUUID(), id -> new Gate());
        long now = System.currentTimeMillis();
        String key = dedupeKey != null ? dedupeKey : message.getString();
        // A lower priority waits out HI_HOLD_MS from the last shown message, whatever its content.
        if (priority < gate.lastPriority && now - gate.lastMs < HI_HOLD_MS) {
            return; // a more important message is still on screen
        }
        boolean changed = !key.equals(gate.lastKey);
        // The floor is at least 200 ms even when minIntervalMs is 0.
        if (priority == gate.lastPriority && !changed && now - gate.lastMs < Math.max(200, minIntervalMs)) {
            return; // unchanged & too soon
        }
        // With last priority 40, changed text at 50 inside the floor is dropped, but 55 passes.
        // Even a lower priority that got past the hold reaches this check.
        if (priority < gate.lastPriority + 15 && changed && now - gate.lastMs < Math.max(400, minIntervalMs / 2)) {
            return; // even changed text needs a small floor to avoid per-tick flicker
        }
        // State changes only when a message is actually displayed, so rejected calls never extend
        // a hold.
        gate.lastPriority = priority;
        gate.lastMs = now;
        gate.lastKey = key;
        player.displayClientMessage(message, true);
    }

    /** Clear every player's gate. */
    public static void clearGate() {
        // A new gate's priority of -1 lets any non-negative priority through on the next call.
        GATES.clear();
    }
}
