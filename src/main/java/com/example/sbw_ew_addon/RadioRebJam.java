/*
 * Computes jamming strength at a point from powered jammer blocks and from players holding an
 * active portable jammer, keeping the strongest. whiteNoise turns that strength into a noise level
 * for a radio link, scaled down as detune grows, and chatGarble maps the level to a chat
 * corruption rate. On the client side zoneStrength always returns 0.
 */
package com.example.sbw_ew_addon;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * REB jamming zones around powered jammer blocks and active portable jammers.
 */
public final class RadioRebJam {

    private RadioRebJam() { }

    /**
     * Jamming weakens as the link is detuned; detune 10 gives no jamming.
     */
    private static final float[] NOISE_BY_DETUNE = {
        1.00f, 0.90f, 0.78f, 0.64f, 0.50f, 0.36f,
        0.24f, 0.14f, 0.07f, 0.03f, 0.00f
    };

    /** 0 = outside, 1 = center. */
    public static float zoneStrength(Level level, Vec3 pos) {
        if (level == null || pos == null || level.isClientSide) return 0f;
        float best = 0f;
        Set<BlockPos> active = JammerBlockEntity.getActiveJammers(level);
        // Iteration holds the shared set's own monitor.
        synchronized (active) {
            for (BlockPos blockPos : active) {
                // Positions in unloaded chunks are skipped.
                if (!level.isLoaded(blockPos)) continue;
                BlockEntity be = level.getBlockEntity(blockPos);
                if (!(be instanceof JammerBlockEntity)) continue;
                JammerBlockEntity jammer = (JammerBlockEntity) be;
                // A jammer counts only when its block state is powered and it has operational
                // power.
                if (!jammer.getBlockState().getValue(JammerBlock.POWERED)) continue;
                if (!jammer.hasOperationalPower()) continue;
                // Distance is measured to the block's center.
                double dx = pos.x - (blockPos.getX() + 0.5);
                double dy = pos.y - (blockPos.getY() + 0.5);
                double dz = pos.z - (blockPos.getZ() + 0.5);
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                best = Math.max(best, strengthAt(dist, jammer.getJamRadius(),
                        jammer.getModerateRadius(), jammer.getCriticalRadius()));
            }
        }
        for (Player player : level.players()) {
            ItemStack stack = ItemStack.EMPTY;
            ItemStack main = player.getMainHandItem();
            ItemStack off = player.getOffhandItem();
            // The main hand is checked first; the offhand is used only when the main hand holds no
            // active jammer.
            if (main.is(SbwEwAddon.PORTABLE_JAMMER.get()) && StackNbt.get(main).getBoolean("Active")) {
                stack = main;
            } else if (off.is(SbwEwAddon.PORTABLE_JAMMER.get()) && StackNbt.get(off).getBoolean("Active")) {
                stack = off;
            }
            if (stack.isEmpty()) continue;
            // Creative-build players skip the power check.
            if (!player.getAbilities().instabuild && !JammerBlockEntity.portableHasPower(stack)) continue;

            // A missing Mode reads as 1; modes other than 0 and 2 use the middle radii.
            int pMode = StackNbt.get(stack).contains("Mode")
                    ? StackNbt.get(stack).getInt("Mode") : 1;
            double jamR;
            double modR;
            double critR;
            switch (pMode) {
                case 0:
                    jamR = 32;
                    modR = 28;
                    critR = 24;
                    break;
                case 2:
                    jamR = 54;
                    modR = 42;
                    critR = 32;
                    break;
                default:
                    jamR = 42;
                    modR = 34;
                    critR = 28;
                    break;
            }

            // The emitter sits at mid-height of the player, or of the stored pilot body when an
            // active advanced monitor has one.
            Vec3 emitter = player.position().add(0, player.getBbHeight() * 0.5, 0);
            ItemStack mon = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(player);
            if (!mon.isEmpty() && StackNbt.get(mon).contains("PilotBodyX")) {
                emitter = AdvancedDroneChunkLoader.getBodyPos(player, StackNbt.getOrCreate(mon))
                        .add(0, player.getBbHeight() * 0.5, 0);
            }
            double dist = pos.distanceTo(emitter);
            best = Math.max(best, strengthAt(dist, jamR, modR, critR));
        }
        return best;
    }

    public static boolean isUnderReb(Level level, Vec3 pos) {
        return zoneStrength(level, pos) > 0f;
    }

    /**
     * REB white-noise level for a link: strongest zone at the TX/RX centers (and player bodies), scaled by detune.
     */
    public static float whiteNoise(Level level, RadioLink.Source tx, RadioLink.Source rx) {
        return whiteNoise(level, tx, rx, null, null);
    }

    public static float whiteNoise(Level level, RadioLink.Source tx, RadioLink.Source rx,
                                   @Nullable Player txPlayer, @Nullable Player rxPlayer) {
        if (level == null || tx == null || rx == null) return 0f;
        int diff = Math.abs(tx.frequency - rx.frequency);
        // Beyond the maximum detune, jamming contributes nothing.
        if (diff > RadioModes.MAX_DETUNE) return 0f;
        float curve = NOISE_BY_DETUNE[Math.min(diff, NOISE_BY_DETUNE.length - 1)];
        if (curve <= 0f) return 0f;

        // The zone is the strongest value over both link centers and any given player radio
        // positions.
        float zone = zoneStrength(level, tx.center);
        zone = Math.max(zone, zoneStrength(level, rx.center));
        if (txPlayer != null) {
            zone = Math.max(zone, zoneStrength(level, playerRadioPos(txPlayer)));
        }
        if (rxPlayer != null) {
            zone = Math.max(zone, zoneStrength(level, playerRadioPos(rxPlayer)));
        }
        if (zone <= 0f) return 0f;
        // Detune 2 (0.78) in a half-strength zone gives 0.39.
        return Mth.clamp(curve * zone, 0f, 1f);
    }

    /** Chat corruption rate (0 = clean, 1 = fully garbled). */
    public static float chatGarble(float rebWhite) {
        rebWhite = Mth.clamp(rebWhite, 0f, 1f);
        if (rebWhite <= 0f) return 0f;
        // rebWhite 0.5 gives 0.4125 and 1 gives 1.
        return Mth.clamp(rebWhite * rebWhite * 0.35f + rebWhite * 0.65f, 0f, 1f);
    }

    private static Vec3 playerRadioPos(Player player) {
        ItemStack mon = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(player);
        if (!mon.isEmpty() && StackNbt.get(mon).contains("PilotBodyX")) {
            return AdvancedDroneChunkLoader.getBodyPos(player, StackNbt.getOrCreate(mon))
                    .add(0, player.getBbHeight() * 0.5, 0);
        }
        // Without a pilot body, half the eye height is used rather than half the bounding-box
        // height.
        return player.position().add(0, player.getEyeHeight() * 0.5, 0);
    }

    private static float strengthAt(double dist, double jamR, double modR, double critR) {
        if (dist > jamR || jamR <= 0) return 0f;
        double t = Mth.clamp(dist / jamR, 0.0, 1.0);
        double u = 1.0 - t;
        // Smoothstep of the closeness: distance 0 gives 1 and the jam radius gives 0.
        double smooth = u * u * (3.0 - 2.0 * u);
        double edgeSoft = u * u;
        // At half the radius: 0.12 × 0.25 + 0.88 × 0.5 = 0.47.
        double strength = 0.12 * edgeSoft + 0.88 * smooth;
        return (float)Mth.clamp(strength, 0.0, 1.0);
    }
}
