/*
 * Plays the settings menu's click sound through the client sound manager, scaled by the client
 * volume setting and silenced when the UI sound switch is off. Every public entry point goes
 * through cue() to play(), which checks the config and builds a non-positional UI sound instance.
 */
package com.example.sbw_ew_addon.client;

import com.example.sbw_ew_addon.ModConfigs;
import com.example.sbw_ew_addon.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;

/**
 * 设置菜单的界面音效。所有控件入口统一发同一种轻点音，收敛到 {@link #cue()} 一个方法，
 * 声音取自 {@link com.example.sbw_ew_addon.ModSounds#UI_CLICK}。
 *
 * 受 uiSounds 开关与 uiSoundVolume 音量控制。控件调用处不必再分方法——改音效去这一处即可。
 */
public final class EwUiSounds {

    private EwUiSounds() {
    }

    /** 统一 ping：略低音量、原始音高。 */
    private static void cue() {
        // Base volume 0.85 is then scaled by uiSoundVolume in play(); pitch 1.0 leaves the sound
        // unchanged.
        play(ModSounds.UI_CLICK.get(), 0.85f, 1.0f);
    }

    /* —— 各控件入口；语义不同但发同一个声。 —— */
    public static void click() { cue(); }
    public static void hover() { cue(); }
    public static void scroll(float progress) { cue(); }
    public static void tab() { cue(); }
    public static void reset() { cue(); }
    public static void save() { cue(); }
    public static void toggle(boolean on) { cue(); }

    private static void play(SoundEvent event, float volume, float pitch) {
        if (event == null || !ModConfigs.CLIENT.uiSounds.get()) {
            return;
        }
        // Example: uiSoundVolume 0.5 gives 0.85 × 0.5 = 0.425; the settings slider's floor of 0
        // makes this 0 and skips playback below.
        float scaled = (float) (volume * ModConfigs.CLIENT.uiSoundVolume.get());
        if (scaled <= 0.001f) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Returns quietly when no sound manager is available.
        if (mc.getSoundManager() == null) {
            return;
        }
        // forUI：不随距离衰减，操作确认音始终清晰可闻。
        mc.getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, scaled));
    }
}
