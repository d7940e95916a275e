package com.example.sbw_ew_addon;

import java.util.UUID;

/**
 * One voice-chat mod's radio integration. VoiceIntegrationManager creates the implementation by
 * class name, so only the chosen voice mod's classes are ever loaded.
 */
public interface IRadioVoiceIntegration {

    /** Hooks the integration into its voice mod; called once, right after construction. */
    void register();

    /** Drops every channel and cache entry kept for the player, as sender and as listener. */
    void onPlayerDisconnect(UUID playerUuid);
}
