package com.example.sbw_ew_addon;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Voice channel ids shared by client and server. Each id is derived from the player's UUID alone,
 * so both sides compute the same value without sending it.
 */
public final class FpvVoiceIds {
    private FpvVoiceIds() {}

    /**
     * Channel of the FPV pilot body's mouth. A name-based UUID of a prefixed string, so it never
     * equals the player's own id.
     */
    public static UUID bodyMouthChannelId(UUID player) {
        return UUID.nameUUIDFromBytes(("sbw_ew_addon:fpv_body_mouth:" + player)
                .getBytes(StandardCharsets.UTF_8));
    }
}
