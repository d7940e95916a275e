/*
 * Estimates how hard a radio path between two points is, using two independent scores. The first
 * is a jammer penalty in [0, 1]. It comes from the distance between each active jammer's block
 * centre and the straight segment. The second is a terrain cost in equivalent metres. It is built
 * by sampling cells along the segment, plus a sky-light and depth tax at both ends. The deprecated
 * calculateSignalStrength combines both scores with the straight distance into a single 0..1
 * factor. All methods are static and keep no state between calls.
 */
package com.example.sbw_ew_addon;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 与{@link RadioLink}并行的一条「路径链路」：用视线段采样估算遮挡、地下等简化代价。
 */
public final class RadioSignalPropagator {

    private RadioSignalPropagator() {
    }

    /** 干扰器临界/中等/干扰半径内对直线 A–B 的扣分，累加后上限为 1.0。 */
    public static double jammerPathPenalty(Level level, Vec3 start, Vec3 end) {
        double jammerPenalty = 0.0;
        // The set is iterated while holding its own monitor, so the loop must not call anything
        // that waits on another thread holding that lock.
        Set<BlockPos> activeJammers = JammerBlockEntity.getActiveJammers(level);
        synchronized (activeJammers) {
            for (BlockPos jammerPos : activeJammers) {
                if (!level.isLoaded(jammerPos)) continue;
                BlockEntity be = level.getBlockEntity(jammerPos);
                if (!(be instanceof JammerBlockEntity jammer)) continue;
                // A jammer counts only if its block state says POWERED and its entity also reports
                // power; either alone is skipped.
                if (!jammer.getBlockState().getValue(JammerBlock.POWERED) || !jammer.hasPower()) continue;
                Vec3 jPos = new Vec3(
                        jammerPos.getX() + 0.5,
                        jammerPos.getY() + 0.5,
                        jammerPos.getZ() + 0.5);
                double distToPath = distToSegment(jPos, start, end);
                double crit = jammer.getCriticalRadius();
                double mod = jammer.getModerateRadius();
                double jam = jammer.getJamRadius();
                // Only the tightest radius the path enters is counted per jammer. For example,
                // crit 4 / mod 10 / jam 20 with the path passing 7 blocks away adds 0.55.
                if (distToPath <= crit) {
                    jammerPenalty += 1.0;
                } else if (distToPath <= mod) {
                    jammerPenalty += 0.55;
                } else if (distToPath <= jam) {
                    jammerPenalty += 0.25;
                }
            }
        }
        // Contributions from several jammers add up before the cap. For example, two moderate
        // jammers give 0.55 + 0.55 = 1.1, which is capped to 1.0.
        return Math.min(1.0, jammerPenalty);
    }

    /**
     * 视线段采样累积「路径等效米」：坚实方块为主代价，多段持续坚实再加罚，避免地下随意串通；
     * 另按起终点的天空光照与高度（地下）各加半份封闭税。
     */
    public static double terrainPathCostMeters(Level level, Vec3 start, Vec3 end) {
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double dz = end.z - start.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Near-zero segments return 0 before any sampling, so neither the endpoint enclosure tax
        // nor the blocks are charged.
        if (len < 0.5) {
            return 0.0;
        }
        int steps = clampSteps(len);
        double step = len / steps;
        double inv = 1.0 / len;
        double vdx = dx * inv;
        double vdy = dy * inv;
        double vdz = dz * inv;
        double cost = 0.0;
        int solidStreak = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        int lastZ = Integer.MIN_VALUE;
        // Samples run from i = 1 to steps − 1, so the start and end cells themselves are never
        // sampled. The spacing len/steps can exceed one block, for example about 2.86 blocks for
        // len 100 with 35 steps, so thin walls between samples can be missed.
        for (int i = 1; i < steps; i++) {
            double t = i * step;
            int bx = floor(start.x + vdx * t);
            int by = floor(start.y + vdy * t);
            int bz = floor(start.z + vdz * t);
            // For short paths the spacing is below one block, so consecutive samples can land in
            // the same cell. Repeats are skipped so a cell is charged once per run.
            if (bx == lastX && by == lastY && bz == lastZ) {
                continue;
            }
            lastX = bx;
            lastY = by;
            lastZ = bz;
            cursor.set(bx, by, bz);
            // An unloaded cell is charged like a thick solid block and extends the solid streak,
            // so paths through unloaded chunks get expensive quickly.
            if (!level.isLoaded(cursor)) {
                cost += 25.0;
                solidStreak++;
                continue;
            }
            BlockState state = level.getBlockState(cursor);
            if (state.isAir()) {
                solidStreak = 0;
                continue;
            }
            if (!state.getFluidState().isEmpty() && !state.blocksMotion()) {
                cost += 0.8;
                solidStreak = 0;
                continue;
            }
            if (!state.blocksMotion()) {
                cost += 0.15;
                solidStreak = 0;
                continue;
            }
            cost += blockAttenuationMeters(level, cursor, state);
            solidStreak++;
            // The streak counts consecutive sampled solid cells, not blocks. Starting at the 8th
            // it adds 2.5, then 5.0 at the 9th, and so on, growing linearly on top of each block's
            // own cost.
            if (solidStreak >= 8) {
                cost += (solidStreak - 7) * 2.5;
            }
            // Twenty solid samples in a row add a flat 40 and stop sampling, so the rest of the
            // path is not charged.
            if (solidStreak >= 20) {
                cost += 40.0;
                break;
            }
        }
        cost += undergroundEnclosureTax(level, start) * 0.5;
        cost += undergroundEnclosureTax(level, end) * 0.5;
        return cost;
    }

    /**
     * Returns 0 to 26 for one endpoint. Sky light 0 adds 10, 1–3 adds 5, and 4–7 adds 2. Below y 0
     * adds 6, and below y −32 adds another 10. For example, a dark cave at y −40 scores 10 + 6 +
     * 10 = 26.
     */
    private static double undergroundEnclosureTax(Level level, Vec3 at) {
        BlockPos p = BlockPos.containing(at);
        if (!level.isLoaded(p)) {
            return 10.0;
        }
        int sky = level.getBrightness(LightLayer.SKY, p);
        double tax = 0.0;
        if (sky <= 0) {
            tax += 10.0;
        } else if (sky < 4) {
            tax += 5.0;
        } else if (sky < 8) {
            tax += 2.0;
        }
        if (at.y < 0.0) {
            tax += 6.0;
        }
        if (at.y < -32.0) {
            tax += 10.0;
        }
        return Math.min(28.0, tax);
    }

    /**
     * Named materials get fixed small costs, checked in order, before hardness is considered.
     * Impermeable blocks and ice return 0.55 here, because tinted glass has already returned
     * above.
     */
    private static double blockAttenuationMeters(Level level, BlockPos pos, BlockState state) {
        if (state.is(Blocks.GLASS) || state.is(Blocks.GLASS_PANE) || state.is(Blocks.TINTED_GLASS)) {
            return state.is(Blocks.TINTED_GLASS) ? 1.4 : 0.55;
        }
        if (state.is(BlockTags.IMPERMEABLE) || state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE)) {
            return state.is(Blocks.TINTED_GLASS) ? 1.4 : 0.55;
        }
        if (state.is(BlockTags.LEAVES) || state.is(BlockTags.REPLACEABLE) || state.is(BlockTags.FLOWERS)) {
            return 1.2;
        }
        if (state.is(BlockTags.WOOL) || state.is(BlockTags.FENCES) || state.is(BlockTags.FENCE_GATES) || state.is(Blocks.IRON_BARS)) {
            return 1.2;
        }
        if (state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS) || state.is(BlockTags.SLABS) || state.is(BlockTags.STAIRS)) {
            return 2.0;
        }
        float hardness = state.getDestroySpeed(level, pos);
        // Negative destroy speed means the block cannot be broken, such as bedrock, so it gets a
        // flat 90.
        if (hardness < 0.0F) {
            return 90.0;
        }
        // Hardness bands grow steeper as hardness rises. Dirt (0.5) gives 3.0, stone (1.5) gives
        // 8.5, hardness 3.0 gives 20, and obsidian (50) gives 200.
        if (hardness <= 0.6F) {
            return 2.0 + hardness * 2.0;
        }
        if (hardness <= 2.0F) {
            return 4.0 + hardness * 3.0;
        }
        if (hardness <= 5.0F) {
            return 8.0 + hardness * 4.0;
        }
        return 25.0 + hardness * 3.5;
    }

    /**
     * 旧接口保留：返回世界格坐标的路径质量系数（非 RSSI）。优先用 {@link #terrainPathCostMeters}。
     */
    @Deprecated
    public static double calculateSignalStrength(Level level, BlockPos posA, BlockPos posB) {
        // Block positions are turned into block centres so sampling and jammer distance match the
        // Vec3 API.
        Vec3 a = new Vec3(posA.getX() + 0.5, posA.getY() + 0.5, posA.getZ() + 0.5);
        Vec3 b = new Vec3(posB.getX() + 0.5, posB.getY() + 0.5, posB.getZ() + 0.5);
        double jam = jammerPathPenalty(level, a, b);
        double terrain = terrainPathCostMeters(level, a, b);
        double dist = Math.sqrt(posA.distSqr(posB));
        double spent = dist + terrain;
        if (spent > 3400.0 || jam >= 1.0) {
            return 0.0;
        }
        // The budget is 3400 metres of distance plus terrain. For example, distance 1000 plus
        // terrain 700 spends half, giving 0.5, and a jammer penalty of 0.25 then gives 0.5 × 0.75
        // = 0.375.
        return Math.max(0.0, (1.0 - spent / 3400.0) * (1.0 - jam));
    }

    private static int clampSteps(double len) {
        // The step count is about 0.35 per metre, clamped to 4..72. For example, len 5 gives 2,
        // which is raised to 4; len 100 gives 35; anything above about 206 is capped at 72.
        int n = (int) Math.ceil(len * 0.35);
        return Math.max(4, Math.min(72, n));
    }

    private static int floor(double v) {
        // Casting truncates toward zero, so negatives are corrected down. For example, −0.5 casts
        // to 0, and because −0.5 < 0 the result is −1.
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    private static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        double l2 = a.distanceToSqr(b);
        if (l2 == 0.0) return p.distanceTo(a);
        // t is the projection parameter of p onto a→b. It is clamped to [0, 1] so points beyond
        // either end measure to the nearest endpoint.
        double t = ((p.x - a.x) * (b.x - a.x) + (p.y - a.y) * (b.y - a.y) + (p.z - a.z) * (b.z - a.z)) / l2;
        t = Math.max(0.0, Math.min(1.0, t));
        Vec3 projection = new Vec3(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
        return p.distanceTo(projection);
    }
}
