/*
 * Declares the common and client option sets as NeoForge config specs, each built once in the
 * static initializer from a holder class whose constructor defines its entries. register attaches
 * both specs to the mod container, after which values are read with get(), as
 * ManeuveringAaMissile.speedScale does for the AA speed multiplier. Common options sit in general
 * and gameplay sections, client options in visual and sound sections.
 */
package com.example.sbw_ew_addon;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Player-tunable options.
 */
public final class ModConfigs {
    /** Common options. */
    public static final ModConfigSpec COMMON_SPEC;
    public static final Common COMMON;

    /** Client-side presentation options. */
    public static final ModConfigSpec CLIENT_SPEC;
    public static final Client CLIENT;

    static {
        // Each holder must be constructed before build(), because the spec contains only the
        // entries defined on the builder up to that point.
        var b = new ModConfigSpec.Builder();
        COMMON = new Common(b);
        COMMON_SPEC = b.build();

        // A separate builder keeps client entries out of the common spec.
        var cb = new ModConfigSpec.Builder();
        CLIENT = new Client(cb);
        CLIENT_SPEC = cb.build();
    }

    private ModConfigs() {}

    /** Registers both specs with the mod container. */
    public static void register(ModContainer container) {
        // COMMON is loaded on both sides while CLIENT is loaded only on the client, so client
        // options cannot change server behaviour.
        container.registerConfig(ModConfig.Type.COMMON, COMMON_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, CLIENT_SPEC);
    }

    public static final class Common {
        public final ModConfigSpec.BooleanValue actionBarTips;
        public final ModConfigSpec.BooleanValue jamAmbientSounds;
        public final ModConfigSpec.IntValue threatScanInterval;
        public final ModConfigSpec.IntValue jammerCacheTicks;
        public final ModConfigSpec.BooleanValue serverOptimizations;
        public final ModConfigSpec.IntValue interceptorRange;
        public final ModConfigSpec.IntValue hackSeconds;
        public final ModConfigSpec.IntValue hackLocks;
        public final ModConfigSpec.DoubleValue netDrag;
        public final ModConfigSpec.IntValue netMaxSpan;
        public final ModConfigSpec.DoubleValue aaMissileSpeed;

        Common(ModConfigSpec.Builder b) {
            // push and pop nest the following entries under a named section; each push needs its
            // matching pop before the next section starts.
            b.push("general");
            actionBarTips = b.comment("Show EW action-bar tips (jam warnings, fiber snap, etc.)")
                .define("actionBarTips", true);
            jamAmbientSounds = b.comment("Play quiet jam hiss near drones under REB coverage")
                .define("jamAmbientSounds", true);
            // Default 2 means a scan every other tick; the spec accepts only 1 to 5.
            threatScanInterval = b.comment(
                    "Server ticks between heavy FPV threat world scans (1 = every tick)")
                .defineInRange("threatScanInterval", 2, 1, 5);
            jammerCacheTicks = b.comment("Cache closest-jammer lookup per drone for N ticks")
                .defineInRange("jammerCacheTicks", 2, 1, 8);
            serverOptimizations = b.comment(
                    "Enable linked-monitor index + jammer scan cache (same results, less CPU)")
                .define("serverOptimizations", true);
            b.pop();

            b.push("gameplay");
            interceptorRange = b.comment("Drone interceptor antenna reach, in blocks")
                .defineInRange("interceptorRange", 200, 50, 700);
            hackSeconds = b.comment("Channel takeover window, in seconds")
                .defineInRange("hackSeconds", 120, 30, 600);
            hackLocks = b.comment("Successful sweep locks needed to seize a drone channel")
                .defineInRange("hackLocks", 10, 3, 30);
            // Lower values mean stronger drag; 0.68 sits between no drag and cobweb strength.
            netDrag = b.comment(
                    "How much an anti-drone net slows a body walking through it (1.0 = no drag, 0.1 = cobweb)")
                .defineInRange("netDrag", 0.68, 0.10, 1.00);
            netMaxSpan = b.comment("Longest anti-drone net that can be stretched, in blocks")
                .defineInRange("netMaxSpan", 24, 6, 48);
            // Multiplies the base AA speeds, so the 0.25 to 3.0 range gives maneuvering missiles
            // 1.125 to 13.5 blocks per tick.
            aaMissileSpeed = b.comment(
                    "Speed multiplier for maneuvering AA missiles (1.0 = default)")
                .defineInRange("aaMissileSpeed", 1.0, 0.25, 3.0);
            b.pop();
        }
    }

    public static final class Client {
        public final ModConfigSpec.BooleanValue empShaders;
        public final ModConfigSpec.BooleanValue fiberFx;
        public final ModConfigSpec.BooleanValue radioHud;
        public final ModConfigSpec.BooleanValue threatHud;
        public final ModConfigSpec.DoubleValue particleDensity;
        public final ModConfigSpec.BooleanValue netFx;
        public final ModConfigSpec.BooleanValue tabBannerFx;
        public final ModConfigSpec.BooleanValue uiSounds;
        public final ModConfigSpec.BooleanValue barSmoothing;
        public final ModConfigSpec.DoubleValue netLoopVolume;
        public final ModConfigSpec.DoubleValue uiSoundVolume;

        /**
         * Entries land in the file in definition order, not field declaration order; uiSounds is
         * declared among the visual fields but defined in the sound section.
         */
        Client(ModConfigSpec.Builder b) {
            b.push("visual");
            empShaders = b.comment("Enable EMP post shaders / beam FX")
                .define("empShaders", true);
            fiberFx = b.comment("Render fiber-optic cable ribbon FX")
                .define("fiberFx", true);
            radioHud = b.comment("Show radio TX/RX HUD overlay")
                .define("radioHud", true);
            threatHud = b.comment("Show FPV threat HUD (AA / missile / intercept)")
                .define("threatHud", true);
            // The upper bound of 1.0 means this setting can only thin bursts, never add to them.
            particleDensity = b.comment("Multiplier for EW particle bursts (0.25–1.0)")
                .defineInRange("particleDensity", 1.0, 0.25, 1.00);
            netFx = b.comment("Render the anti-drone net sheet and its entangle cocoon")
                .define("netFx", true);
            tabBannerFx = b.comment("Animated high-voltage title plate on the creative tab")
                .define("tabBannerFx", true);
            barSmoothing = b.comment(
                    "Ease signal meters one bar at a time instead of snapping")
                .define("barSmoothing", true);
            b.pop();

            b.push("sound");
            uiSounds = b.comment("Play the EW panel interface sounds")
                .define("uiSounds", true);
            // Both volumes accept 0.0, which silences the sound without turning the option off.
            uiSoundVolume = b.comment("Volume of the EW panel interface sounds")
                .defineInRange("uiSoundVolume", 1.0, 0.0, 1.0);
            netLoopVolume = b.comment(
                    "Volume of the looping net rustle around a trapped drone")
                .defineInRange("netLoopVolume", 1.0, 0.0, 1.0);
            b.pop();
        }
    }
}
