/*
 * Records, per player UUID, the game tick of the last voice transmission in a static concurrent
 * map. Callers can then ask whether the player is still within an 8-tick hold window. Entries
 * persist until clear is called.
 */
package com.example.sbw_ew_addon;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the game time of each player's last voice transmission.
 */
public final class RadioTxTracker {
    private static final long TX_HOLD_TICKS = 8L;
    private static final Map<UUID, Long> LAST_TX = new ConcurrentHashMap<>();

    private RadioTxTracker() {
    }

    public static void markTransmitting(UUID playerId, long gameTime) {
        if (playerId != null) {
            LAST_TX.put(playerId, gameTime);
        }
    }

    public static boolean isTransmitting(UUID playerId, long gameTime) {
        Long last = LAST_TX.get(playerId);
        // The window is inclusive. A transmission at tick 100 still counts at tick 108 but not at
        // 109.
        return last != null && (gameTime - last) <= TX_HOLD_TICKS;
    }

    public static long sinceLastTx(UUID playerId, long gameTime) {
        Long last = LAST_TX.get(playerId);
        // −1 signals that no transmission has been recorded, as opposed to 0, which means one this
        // tick.
        return last == null ? -1L : gameTime - last;
    }

    public static void clear(UUID playerId) {
        if (playerId != null) {
            LAST_TX.remove(playerId);
        }
    }
}
