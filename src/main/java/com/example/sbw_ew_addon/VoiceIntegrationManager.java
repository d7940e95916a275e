/*
 * Detects which voice chat mod is installed, loads the matching radio integration and tracks the
 * backend the server reports, so it can warn about missing or mismatched setups. init sets
 * localBackend and activeIntegration. syncToPlayer sends the local value to a client, whose
 * VoiceStatusPacket handler stores it through setServerBackend, and voiceWarningComponent compares
 * the two. Radio features are on only while an integration object exists, and player disconnects
 * are forwarded to it.
 */
package com.example.sbw_ew_addon;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class VoiceIntegrationManager {
    /**
     * Backend codes, sent over the network in VoiceStatusPacket; BACKEND_BOTH marks the conflict
     * where both mods are present.
     */
    public static final int BACKEND_NONE = 0;
    public static final int BACKEND_PLASMO = 1;
    public static final int BACKEND_SVC = 2;
    public static final int BACKEND_BOTH = 3;
    
    private static IRadioVoiceIntegration activeIntegration;
    private static int localBackend = BACKEND_NONE;
    /**
     * -1 means no status has arrived from the server yet; volatile makes the value written by
     * setServerBackend visible to reads on other threads.
     */
    private static volatile int serverBackend = -1;

    /**
     * Until this runs, localBackend stays BACKEND_NONE and no integration is active, so
     * syncToPlayer and isRadioEnabled report nothing useful.
     */
    public static void init() {
        boolean plasmoLoaded = ModList.get().isLoaded("plasmovoice");
        boolean svcLoaded = ModList.get().isLoaded("voicechat");
        
        System.out.println("[SbwEwAddon-VoiceIntegration] Checking voice chats... PlasmoVoice: " + plasmoLoaded + ", SimpleVoiceChat: " + svcLoaded);

        // Both mods together disable the radio, but localBackend still records BACKEND_BOTH so the
        // warning can name the conflict.
        if (plasmoLoaded && svcLoaded) {
            localBackend = BACKEND_BOTH;
            activeIntegration = null;
            System.err.println("[SbwEwAddon-VoiceIntegration] CONFLICT: Both PlasmoVoice and SimpleVoiceChat are installed. Radio functionality is disabled!");
        } else if (plasmoLoaded) {
            localBackend = BACKEND_PLASMO;
            try {
                // Loaded by name through reflection, so this class holds no direct reference to
                // the integration class and only loads it when the matching mod is present.
                Class<?> clazz = Class.forName("com.example.sbw_ew_addon.PlasmoVoiceIntegration");
                activeIntegration = (IRadioVoiceIntegration) clazz.getDeclaredConstructor().newInstance();
                activeIntegration.register();
                System.out.println("[SbwEwAddon-VoiceIntegration] Successfully initialized PlasmoVoice integration.");
            } catch (Exception e) {
                // Any failure while constructing or registering falls back to no backend, so this
                // side reports NONE rather than a half-set-up integration.
                localBackend = BACKEND_NONE;
                activeIntegration = null;
                System.err.println("[SbwEwAddon-VoiceIntegration] Failed to load PlasmoVoice integration: " + e.getMessage());
                e.printStackTrace();
            }
        } else if (svcLoaded) {
            localBackend = BACKEND_SVC;
            try {
                Class<?> clazz = Class.forName("com.example.sbw_ew_addon.SimpleVoiceChatRadioIntegration");
                activeIntegration = (IRadioVoiceIntegration) clazz.getDeclaredConstructor().newInstance();
                activeIntegration.register();
                System.out.println("[SbwEwAddon-VoiceIntegration] Successfully initialized SimpleVoiceChat integration.");
            } catch (Exception e) {
                localBackend = BACKEND_NONE;
                activeIntegration = null;
                System.err.println("[SbwEwAddon-VoiceIntegration] Failed to load SimpleVoiceChat integration: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            localBackend = BACKEND_NONE;
            activeIntegration = null;
            System.out.println("[SbwEwAddon-VoiceIntegration] No voice chat mod found. Radio functionality is disabled.");
        }
    }

    public static int localBackend() {
        return localBackend;
    }

    public static int serverBackend() {
        return serverBackend;
    }

    public static void setServerBackend(int backend) {
        serverBackend = backend;
    }

    public static void syncToPlayer(ServerPlayer player) {
        if (player == null) return;
        PacketDistributor.sendToPlayer(player, new VoiceStatusPacket(localBackend));
    }

    public static boolean isRadioEnabled() {
        return activeIntegration != null;
    }

    public static void showVoiceChatWarning(Player player) {
        Component msg = voiceWarningComponent();
        if (msg == null || player == null) return;
        ActionBarTips.show(player, msg, ActionBarTips.PRI_ALERT, 2500, "voice.warn");
    }

    /** Missing voice mod tips (radio UX); null if no warning needed. */
    @Nullable
    public static Component voiceWarningComponent() {
        // Reads each field once, so the checks below see one consistent pair even if a packet
        // updates serverBackend meanwhile.
        int client = localBackend;
        int server = serverBackend;

        if (client == BACKEND_BOTH) {
            return Component.translatable("tips.sbw_ew_addon.voicechat.both_installed").withStyle(ChatFormatting.RED);
        }

        // Before the server has reported, only a missing local mod is flagged, and an installed
        // backend is assumed fine for now.
        if (server < 0) {
            return client == BACKEND_NONE
                    ? Component.translatable("tips.sbw_ew_addon.voicechat.client_missing").withStyle(ChatFormatting.RED)
                    : null;
        }
        if (server == BACKEND_BOTH) {
            return Component.translatable("tips.sbw_ew_addon.voicechat.server_conflict").withStyle(ChatFormatting.RED);
        }
        if (client == BACKEND_NONE && server == BACKEND_NONE) {
            return Component.translatable("tips.sbw_ew_addon.voicechat.none_installed").withStyle(ChatFormatting.RED);
        }
        if (client == BACKEND_NONE) {
            return Component.translatable("tips.sbw_ew_addon.voicechat.client_missing").withStyle(ChatFormatting.RED);
        }
        if (server == BACKEND_NONE) {
            return Component.translatable("tips.sbw_ew_addon.voicechat.server_missing").withStyle(ChatFormatting.RED);
        }
        // Each side has exactly one backend, but they differ, for example client 1 (PlasmoVoice)
        // and server 2 (SimpleVoiceChat); this case is shown in gold rather than red.
        if (client != server) {
            return Component.translatable("tips.sbw_ew_addon.voicechat.mismatch").withStyle(ChatFormatting.GOLD);
        }
        return null;
    }

    public static boolean needsVoiceWarning() {
        return voiceWarningComponent() != null;
    }

    public static void onPlayerDisconnect(UUID playerUuid) {
        if (activeIntegration != null) {
            activeIntegration.onPlayerDisconnect(playerUuid);
        }
        // Also closes any FPV decoy channel keyed by the player's UUID, whether or not
        // activeIntegration is set; the call does nothing unless SimpleVoiceChat is loaded.
        onFpvDecoyRemoved(playerUuid);
    }

    /** Closes the FPV decoy voice channel via reflection when SimpleVoiceChat is loaded. */
    public static void onFpvDecoyRemoved(UUID decoyUuid) {
        if (!ModList.get().isLoaded("voicechat")) return;
        try {
            // The static method is invoked with a null receiver; a missing class or method, or an
            // exception from the call, is swallowed.
            Class.forName("com.example.sbw_ew_addon.SimpleVoiceChatRadioIntegration")
                    .getMethod("closeFpvDecoyChannel", UUID.class)
                    .invoke(null, decoyUuid);
        } catch (Throwable ignored) {
            // integration unavailable; nothing to close
        }
    }
}
