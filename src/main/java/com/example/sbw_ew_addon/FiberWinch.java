/*
 * Keeps a cable route between an anchor and a moving tip as a list of pin points in an item
 * stack's tag, bending it around solid blocks and winding it around thin posts. Each call to tick
 * loads the saved pins and post wraps, lays short hops from the last stored tip to the new one,
 * then either snaps the ends cheaply or rebuilds the whole route. A rebuild straightens the route,
 * updates and inserts post-wind arcs, straightens again and runs it through FiberPathfinder. Every
 * call saves the pins, wraps and current tip back into the tag, and the next call reads them. All
 * line-of-sight tests go through clip, which checks block collision shapes and ignores fluids.
 */
package com.example.sbw_ew_addon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class FiberWinch {

    /**
     * Tag key for the pin list; each entry is a compound with double keys x, y and z.
     */
    public static final String TAG_PINS = "FiberPins";
    /**
     * Tag key for the wrap list; each entry holds int x, y, z plus float wind and ang.
     */
    public static final String TAG_WRAPS = "FiberWraps";
    /**
     * Prefix for three separate double keys; appending X, Y and Z gives the FiberLastTipX/Y/Z keys
     * that tick writes and reads by literal name.
     */
    public static final String TAG_LAST_TIP = "FiberLastTip";

    /** Offset from a hit face when a pin hugs a block. */
    public static final double HUG = 0.06;

    /**
     * Cap on stored pins: savePins writes at most this many, tick downsamples to it, and the trail
     * builders stop adding relays near it.
     */
    public static final int MAX_PINS = 96;
    /**
     * Upper bound on detour iterations per layToward or routeAround call, so a route that cannot
     * get past an obstacle still ends.
     */
    public static final int MAX_DETOURS = 32;
    /**
     * Longest hop, in blocks, that extendFlightTrail samples between the old tip and the new one.
     */
    public static final double FLIGHT_STEP = 0.65;
    /**
     * Smallest absolute banked wind, in radians, for which applyPostWinds draws an arc around a
     * post.
     */
    public static final float WRAP_KEEP = 1.2F;

    private FiberWinch() {
    }

    /**
     * Maps the fraction of cable still free to a 0..1 tension: slack down to 35% remaining, full
     * below 8%, linear between. Example: max 10, used 8 gives ratio 0.2 and (0.35 - 0.2) / 0.27 ≈
     * 0.56.
     */
    public static float tension(double used, double max) {
        // A zero or near-zero max would divide by zero below, so it counts as fully taut.
        if (max <= 0.001) {
            return 1f;
        }
        double remaining = Math.max(0.0, max - used);
        double ratio = remaining / max;
        if (ratio >= 0.35) {
            return 0f;
        }
        if (ratio <= 0.08) {
            return 1f;
        }
        return (float) Mth.clamp((0.35 - ratio) / (0.35 - 0.08), 0.0, 1.0);
    }

    /**
     * Returns a fresh mutable list, empty when the tag is null or has no pin list, so callers may
     * edit it.
     */
    public static List<Vec3> loadPins(CompoundTag tag) {
        List<Vec3> list = new ArrayList<>();
        if (tag == null || !tag.contains(TAG_PINS, Tag.TAG_LIST)) {
            return list;
        }
        ListTag tagList = tag.getList(TAG_PINS, Tag.TAG_COMPOUND);
        for (int i = 0; i < tagList.size(); i++) {
            CompoundTag p = tagList.getCompound(i);
            list.add(new Vec3(p.getDouble("x"), p.getDouble("y"), p.getDouble("z")));
        }
        return list;
    }

    /**
     * Replaces any existing pin list; points past MAX_PINS are dropped rather than downsampled.
     */
    public static void savePins(CompoundTag tag, List<Vec3> pins) {
        ListTag list = new ListTag();
        for (int i = 0, n = Math.min(pins.size(), MAX_PINS); i < n; i++) {
            Vec3 a = pins.get(i);
            CompoundTag p = new CompoundTag();
            p.putDouble("x", a.x);
            p.putDouble("y", a.y);
            p.putDouble("z", a.z);
            list.add(p);
        }
        tag.put(TAG_PINS, list);
    }

    /**
     * Removes every key this class writes, so the next tick starts a straight two-point route.
     */
    public static void clear(CompoundTag tag) {
        if (tag == null) {
            return;
        }
        tag.remove(TAG_PINS);
        tag.remove(TAG_WRAPS);
        tag.remove(TAG_LAST_TIP + "X");
        tag.remove(TAG_LAST_TIP + "Y");
        tag.remove(TAG_LAST_TIP + "Z");
    }

    /** Advances the saved route toward {@code tip}, re-routes it around obstacles and stores it in the stack tag. */
    public static List<Vec3> tick(
            Level level,
            ItemStack monitor,
            Vec3 anchor,
            Vec3 tip,
            @Nullable Entity clipEntity) {
        // The stack tag is the only state carried between ticks: pins, wraps and last tip are read
        // here and written back at the end.
        CompoundTag tag = StackNbt.getOrCreate(monitor);
        List<Wrap> wraps = loadWraps(tag);
        // A wrap whose block was removed or replaced by a non-thin block can no longer hold cable,
        // so it is dropped before routing.
        wraps.removeIf(w -> isFree(level, w.pos) || !isThinPost(level, w.pos));

        Vec3 lastTip = readLastTip(tag);
        List<Vec3> pins = loadPins(tag);
        // Saved head pin, compared below to tell whether the anchor itself moved.
        Vec3 lastAnchor = pins.isEmpty() ? null : pins.get(0);

        // With no usable saved route the cable starts as a straight anchor-to-tip pair, and the
        // first rebake bends it.
        if (pins.size() < 2) {
            pins = new ArrayList<>();
            pins.add(anchor);
            pins.add(tip);
        } else {
            pins = new ArrayList<>(pins);
            pins.set(0, anchor);
            // The trail resumes from where the tip was last saved, so the new hops follow the path
            // the tip actually took.
            Vec3 trailHead = lastTip != null ? lastTip : pins.get(pins.size() - 1);
            pins.set(pins.size() - 1, trailHead);
            pins = extendFlightTrail(level, pins, trailHead, tip, wraps, clipEntity);
        }

        // 0.09 is 0.3 squared, so a rebuild is forced when either end has moved more than 0.3
        // blocks since the last save.
        boolean movedTip = lastTip == null
                || lastTip.distanceToSqr(tip) > 0.09
                || (lastAnchor != null && lastAnchor.distanceToSqr(anchor) > 0.09);

        // Even when nothing moved, every fourth game tick rebuilds the route so changes in the
        // world are picked up.
        boolean shouldRebake = movedTip || (level.getGameTime() & 3L) == 0L;
        if (!shouldRebake) {
            // Route saved; recalc costs a clip per segment per tick for nothing.
            wraps = updatePostWinds(level, wraps, anchor, tip, tag, clipEntity);
            pins.set(0, anchor);
            pins.set(pins.size() - 1, tip);
        } else {
            // Straighten first so wind arcs attach to the final segments, insert arcs, then
            // straighten again; the second pull may drop arc points that have a clear view past
            // them.
            pins = stringPull(level, pins, clipEntity);
            wraps = updatePostWinds(level, wraps, anchor, tip, tag, clipEntity);
            pins = applyPostWinds(level, pins, wraps, tip);
            pins = stringPull(level, pins, clipEntity);
            pins = FiberPathfinder.visualSafePath(level, pins, clipEntity);
        }

        // Arc insertion can push the count past MAX_PINS, so it is thinned here before saving.
        if (pins.size() > MAX_PINS) {
            pins = downsample(pins, MAX_PINS);
        }

        savePins(tag, pins);
        saveWraps(tag, wraps);
        // Written after the wind update and routing so this tick's reads still see the previous
        // tip.
        tag.putDouble("FiberLastTipX", tip.x);
        tag.putDouble("FiberLastTipY", tip.y);
        tag.putDouble("FiberLastTipZ", tip.z);
        StackNbt.set(monitor, tag);
        return pins;
    }

    /**
     * Returns null when no tip has been stored yet, which tick treats as movement.
     */
    @Nullable
    private static Vec3 readLastTip(CompoundTag tag) {
        if (tag != null && tag.contains("FiberLastTipX")) {
            return new Vec3(tag.getDouble("FiberLastTipX"), tag.getDouble("FiberLastTipY"), tag.getDouble("FiberLastTipZ"));
        }
        return null;
    }

    /**
     * Moves the detached head toward the live tip by short hops. A hop is kept as a
     * pin when it is reachable from the head or does not lie inside a block.
     */
    private static List<Vec3> extendFlightTrail(
            Level level,
            List<Vec3> relays,
            Vec3 trailHead,
            Vec3 tip,
            List<Wrap> wraps,
            @Nullable Entity clipEntity) {
        // Adds points to relays in place and returns it; the caller must pass a mutable list.
        if (relays.isEmpty()) {
            relays.add(trailHead);
        }

        // A tip that has barely moved just replaces the head pin, with no hops or clips.
        double span = trailHead.distanceTo(tip);
        if (span < 1.0e-4) {
            relays.set(relays.size() - 1, tip);
            return relays;
        }
        // One sample per FLIGHT_STEP, at least one. Example: a 2.0 block move gives ceil(3.08) = 4
        // samples at 25%, 50%, 75% and 100% of the way.
        int steps = Math.max(1, (int) Math.ceil(span / FLIGHT_STEP));
        Vec3 trailRelay = trailHead;
        for (int i = 1; i <= steps; i++) {
            Vec3 sample = lerp(trailHead, tip, i / (double) steps);
            relays = layToward(level, relays, sample, wraps, clipEntity);
            Vec3 head = relays.get(relays.size() - 1);
            // 0.105625 is 0.325 squared: an extra relay is only considered once the head is more
            // than 0.325 blocks past the last one, and never on the final sample, which the tip
            // itself covers.
            if (i < steps && head.distanceToSqr(trailRelay) > 0.10562500000000001) {
                // The sample becomes a relay when the head can see it, or when it does not sit
                // inside a block's collision box.
                if (safe(level, head, sample, clipEntity) || !pointBlocked(level, sample)) {
                    Vec3 relay = FiberPathfinder.ensureInAir(level, sample, head, clipEntity);
                    // Relays closer than about 0.28 blocks to the head add points without changing
                    // the shape, so they are skipped.
                    if (relay.distanceToSqr(head) > 0.08) {
                        relays.add(relay);
                    }
                }
                trailRelay = relays.get(relays.size() - 1);
            }
            // Leaves one slot below MAX_PINS for the final tip pin appended after the loop.
            if (relays.size() >= MAX_PINS - 1) {
                break;
            }
        }
        relays = layToward(level, relays, tip, wraps, clipEntity);

        Vec3 head = relays.get(relays.size() - 1);
        // If detours stopped short of the tip, the tip is added as a new pin; otherwise the head
        // is snapped exactly onto it.
        if (head.distanceToSqr(tip) > 1.0e-6) {
            relays.add(FiberPathfinder.ensureInAir(level, tip, head, clipEntity));
        } else {
            relays.set(relays.size() - 1, tip);
        }
        return relays;
    }

    /** Guarded detour from the current head toward any target point. */
    private static List<Vec3> layToward(
            Level level,
            List<Vec3> relays,
            Vec3 target,
            List<Wrap> wraps,
            @Nullable Entity clipEntity) {
        // Each pass clips from the current head toward target and, while blocked, adds a point
        // just off the hit face; the list is changed in place.
        if (relays.isEmpty()) {
            relays.add(target);
            return relays;
        }

        // Head already within 0.1 blocks of target: nothing to lay.
        if (relays.size() >= 2 && relays.get(relays.size() - 1).distanceToSqr(target) < 0.01) {
            return relays;
        }

        // Counts detour passes; the post-increment test allows exactly MAX_DETOURS passes.
        int safety = 0;
        while (safety++ < MAX_DETOURS) {
            Vec3 head = relays.get(relays.size() - 1);
            if (safe(level, head, target, clipEntity)) {
                break;
            }

            BlockHitResult hit = clip(level, head, target, clipEntity);
            if (hit.getType() != HitResult.Type.BLOCK) {
                break;
            }

            Direction face = hit.getDirection();
            Vec3 hug = hit.getLocation().add(face.getStepX() * HUG, face.getStepY() * HUG, face.getStepZ() * HUG);
            hug = FiberPathfinder.ensureInAir(level, hug, head, clipEntity);

            // A hug point within 0.2 blocks of the head means the head is already against this
            // face, so it is moved 0.55 blocks along the face plane toward the target instead. The
            // tangent is the target direction with its normal component removed.
            if (hug.distanceToSqr(head) < 0.04) {
                Vec3 want = target.subtract(head);
                Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
                Vec3 tangent = want.subtract(normal.scale(want.dot(normal)));
                if (tangent.lengthSqr() > 1.0e-6) {
                    hug = FiberPathfinder.ensureInAir(
                            level,
                            hit.getLocation().add(normal.scale(HUG)).add(tangent.normalize().scale(0.55)),
                            head,
                            clipEntity);
                }
            }

            // A point within about 0.14 blocks of the head or target gives no progress, so the
            // loop stops rather than stacking duplicates.
            if (hug.distanceToSqr(head) < 0.02 || hug.distanceToSqr(target) < 0.02) {
                break;
            }

            relays.add(hug);
            // Grazing a thin post starts tracking how far the tip winds around it, seeded with the
            // target's angle.
            if (isThinPost(level, hit.getBlockPos())) {
                maybeBeginWrap(wraps, hit.getBlockPos(), target);
            }
            if (relays.size() >= MAX_PINS) {
                break;
            }
        }
        return relays;
    }

    /**
     * Linear interpolation: t = 0 gives from, t = 1 gives to.
     */
    private static Vec3 lerp(Vec3 from, Vec3 to, double t) {
        return new Vec3(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t);
    }

    /**
     * Only tests the block cell containing the point, against the bounding box of its collision
     * shape shrunk by 0.001. A point in an empty corner of a non-cube shape therefore still counts
     * as blocked, and a point on the surface does not.
     */
    static boolean pointBlocked(Level level, Vec3 point) {
        BlockPos bp = BlockPos.containing(point);
        BlockState state = level.getBlockState(bp);
        VoxelShape shape = state.getCollisionShape(level, bp);
        if (shape.isEmpty()) {
            return false;
        }
        return shape.bounds().move(bp).inflate(-0.001).contains(point.x, point.y, point.z);
    }

    /**
     * A null route becomes an empty immutable list and a route under two points is returned
     * untouched; only real routes go to FiberPathfinder.
     */
    public static List<Vec3> dressPins(Level level, List<Vec3> pins, float tension, @Nullable Entity clipEntity) {
        if (pins == null || pins.size() < 2) {
            return pins == null ? List.of() : pins;
        }
        return FiberPathfinder.dressVisual(level, pins, clipEntity, tension);
    }

    /**
     * Builds a detour list from one point to another around obstacles, corner by corner, and
     * always ends the list with the destination even when the way is still blocked.
     */
    private static List<Vec3> routeAround(
            Level level,
            Vec3 from,
            Vec3 to,
            List<Wrap> wraps,
            @Nullable Entity clipEntity) {
        if (from.distanceToSqr(to) < 0.01) {
            return List.of(from, to);
        }
        if (safe(level, from, to, clipEntity)) {
            return List.of(from, to);
        }

        List<Vec3> pts = new ArrayList<>();
        pts.add(from);
        Vec3 cur = from;
        BlockPos lastBlocked = null;

        for (int i = 0; i < MAX_DETOURS; i++) {
            BlockHitResult hit = clip(level, cur, to, clipEntity);
            if (hit.getType() != HitResult.Type.BLOCK) {
                pts.add(to);
                return pts;
            }

            BlockPos blocked = hit.getBlockPos();
            // Hitting the same block again after a detour means the last corner did not clear it,
            // so a corner of a larger box is tried; if none or no progress, the route gives up and
            // goes straight to the destination.
            if (blocked.equals(lastBlocked) && pts.size() > 2) {
                Vec3 scrambled = scrambleCorner(level, blocked, cur, to, clipEntity);
                if (scrambled == null || scrambled.distanceToSqr(cur) < 0.01) {
                    pts.add(to);
                    return pts;
                }
                pts.add(scrambled);
                cur = scrambled;
                lastBlocked = null;
                continue;
            }
            lastBlocked = blocked;

            // Corners of a box around up to six touching solid blocks clear a whole wall face, not
            // only the one block that was hit.
            AABB blob = growObstacle(level, blocked, 6);
            Vec3 corner = bestCorner(level, blob, cur, to, clipEntity);
            if (corner == null) {
                corner = hugPoint(hit);
                // When no box corner is reachable, the point just off the hit face is used, or a
                // point slid 0.55 along the face if even that is hidden from cur.
                if (!safe(level, cur, corner, clipEntity)) {
                    corner = slideAlongFace(hit, to);
                }
            }

            // A corner within 0.02 blocks of cur would loop in place, so the route finishes
            // straight to the destination.
            if (corner.distanceToSqr(cur) < 0.0004) {
                pts.add(to);
                return pts;
            }

            pts.add(corner);
            cur = corner;

            if (isThinPost(level, blocked)) {
                maybeBeginWrap(wraps, blocked, to);
            }
        }

        pts.add(to);
        return pts;
    }

    /**
     * Single-detour variant: one clip, one corner of a four-block box, or the face hug point when
     * no corner is reachable.
     */
    private static List<Vec3> fallbackSimple(
            Level level,
            Vec3 from,
            Vec3 to,
            @Nullable Entity clipEntity) {
        BlockHitResult hit = clip(level, from, to, clipEntity);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return List.of(from, to);
        }
        AABB blob = growObstacle(level, hit.getBlockPos(), 4);
        Vec3 corner = bestCorner(level, blob, from, to, clipEntity);
        if (corner == null) {
            return List.of(from, hugPoint(hit), to);
        }
        return List.of(from, corner, to);
    }

    /** Grows a box over touching solid blocks near the seed cell. */
    private static AABB growObstacle(Level level, BlockPos seed, int maxBlocks) {
        // Depth-first search, removing from the end of q, over face-adjacent non-free blocks
        // within Manhattan distance 4 of the seed. It visits at most maxBlocks cells and joins
        // their collision bounds; the final 0.06 inflate keeps corners just outside the blocks.
        AABB box = blockBounds(level, seed);
        List<BlockPos> q = new ArrayList<>();
        q.add(seed);
        HashSet<BlockPos> seen = new HashSet<>();
        seen.add(seed);
        int n = 0;
        while (!q.isEmpty() && n < maxBlocks) {
            BlockPos p = q.remove(q.size() - 1);
            n++;
            box = box.minmax(blockBounds(level, p));
            for (Direction d : Direction.values()) {
                BlockPos np = p.relative(d);
                if (seen.contains(np) || isFree(level, np)) {
                    continue;
                }
                if (np.distManhattan(seed) > 4) {
                    continue;
                }
                seen.add(np);
                q.add(np);
            }
        }
        return box.inflate(0.06);
    }

    /**
     * Cells with no collision shape count as a full cube, so a free seed still yields a box.
     */
    private static AABB blockBounds(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return new AABB(pos);
        }
        return shape.bounds().move(pos);
    }

    /**
     * Scores the eight box corners by path length through them and returns the lowest, or null
     * when none can be seen from from.
     */
    @Nullable
    private static Vec3 bestCorner(
            Level level,
            AABB blob,
            Vec3 from,
            Vec3 to,
            @Nullable Entity clipEntity) {
        double[] xs = {blob.minX, blob.maxX};
        double[] ys = {blob.minY, blob.maxY};
        double[] zs = {blob.minZ, blob.maxZ};

        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;

        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    double yy = y;
                    // Bottom corners are raised to the height midway between the ends, clamped to
                    // at least 0.15 above the box bottom, so detours tend not to run along the
                    // floor.
                    if (y <= blob.minY + 0.001) {
                        yy = Mth.clamp(0.5 * (from.y + to.y), blob.minY + 0.15, blob.maxY);
                    }
                    Vec3 c = new Vec3(x, yy, z);
                    Vec3 out = c.subtract(blob.getCenter());
                    if (out.lengthSqr() > 1.0e-8) {
                        // Pushing 0.02 outward from the box centre keeps the corner from touching
                        // the box, which would make the clip from it register a hit.
                        c = c.add(out.normalize().scale(0.02));
                    }
                    if (!safe(level, from, c, clipEntity)) {
                        continue;
                    }
                    double score = from.distanceTo(c) + c.distanceTo(to);
                    if (!safe(level, c, to, clipEntity)) {
                        // Penalties rank rather than reject: +8 when the corner cannot see the
                        // destination, +4 when it lies behind from relative to the destination.
                        score += 8.0;
                    }
                    if (c.subtract(from).dot(to.subtract(from)) < 0) {
                        score += 4.0;
                    }
                    if (score < bestScore) {
                        bestScore = score;
                        best = c;
                    }
                }
            }
        }

        // A best score over twice the direct distance counts as a poor detour. Example: ends 3
        // apart and best 7 exceed 6, so six more points are tried: the four vertical edges at
        // from's height, and just above and just below the box.
        if (best == null || bestScore > from.distanceTo(to) * 2.0) {
            Vec3[] alts = {
                    new Vec3(blob.minX, Mth.clamp(from.y, blob.minY, blob.maxY), blob.minZ),
                    new Vec3(blob.minX, Mth.clamp(from.y, blob.minY, blob.maxY), blob.maxZ),
                    new Vec3(blob.maxX, Mth.clamp(from.y, blob.minY, blob.maxY), blob.minZ),
                    new Vec3(blob.maxX, Mth.clamp(from.y, blob.minY, blob.maxY), blob.maxZ),
                    new Vec3(Mth.clamp(from.x, blob.minX, blob.maxX), blob.maxY + HUG, Mth.clamp(from.z, blob.minZ, blob.maxZ)),
                    new Vec3(Mth.clamp(from.x, blob.minX, blob.maxX), blob.minY - HUG, Mth.clamp(from.z, blob.minZ, blob.maxZ))
            };
            for (Vec3 c : alts) {
                if (!safe(level, from, c, clipEntity)) {
                    continue;
                }
                double score = from.distanceTo(c) + c.distanceTo(to);
                if (!safe(level, c, to, clipEntity)) {
                    score += 8.0;
                }
                if (score < bestScore) {
                    bestScore = score;
                    best = c;
                }
            }
        }
        return best;
    }

    /**
     * Same corner search over a box of at most four blocks widened by 0.25, so the candidates sit
     * farther out than the corners already tried.
     */
    @Nullable
    private static Vec3 scrambleCorner(
            Level level,
            BlockPos blocked,
            Vec3 from,
            Vec3 to,
            @Nullable Entity clipEntity) {
        AABB blob = growObstacle(level, blocked, 4).inflate(0.25);
        return bestCorner(level, blob, from, to, clipEntity);
    }

    /**
     * Hit location pushed HUG blocks out along the hit face's normal.
     */
    private static Vec3 hugPoint(BlockHitResult hit) {
        Direction face = hit.getDirection();
        return hit.getLocation().add(face.getStepX() * HUG, face.getStepY() * HUG, face.getStepZ() * HUG);
    }

    /**
     * Projects the destination onto the plane just off the hit face and steps 0.55 blocks toward
     * it. When the destination lies straight along the normal, there is no direction, so it steps
     * along +X on top/bottom faces and up on side faces.
     */
    private static Vec3 slideAlongFace(BlockHitResult hit, Vec3 to) {
        Direction face = hit.getDirection();
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        Vec3 p = hit.getLocation().add(normal.scale(HUG));
        Vec3 want = to.subtract(normal.scale(to.subtract(p).dot(normal)));
        Vec3 slide = want.subtract(p);
        if (slide.lengthSqr() < 1.0e-6) {
            Direction.Axis axis = face.getAxis();
            if (axis == Direction.Axis.Y) {
                slide = new Vec3(1, 0, 0);
            } else {
                slide = new Vec3(0, 1, 0);
            }
        }
        return p.add(slide.normalize().scale(0.55));
    }

    /**
     * Removes, in place, each interior point whose neighbours can see each other, repeating whole
     * passes until one changes nothing or 48 passes have run. The two end points are never
     * removed.
     */
    private static List<Vec3> stringPull(
            Level level,
            List<Vec3> pts,
            @Nullable Entity clipEntity) {
        if (pts.size() < 3) {
            return pts;
        }
        boolean changed = true;
        int iter = 0;
        while (changed && iter++ < 48) {
            changed = false;
            // The index only advances when a point is kept, so after a removal the new neighbour
            // at i is checked too.
            for (int i = 1; i < pts.size() - 1; ) {
                Vec3 a = pts.get(i - 1);
                Vec3 c = pts.get(i + 1);
                if (safe(level, a, c, clipEntity)) {
                    pts.remove(i);
                    changed = true;
                } else {
                    i++;
                }
            }
        }
        return pts;
    }

    // ----- thin-post wraps + scenic wind path ----------------------------------

    private static boolean isThinPost(Level level, BlockPos pos) {
        // Thin means collision bounds of volume at most 0.55 and both horizontal extents under
        // 0.7. Example: 0.25 x 1.0 x 0.25 gives volume 0.0625 and passes, while a full cube
        // (volume 1) fails.
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return false;
        }
        AABB b = shape.bounds();
        double vol = b.getXsize() * b.getYsize() * b.getZsize();
        if (vol > 0.55) {
            return false;
        }
        return b.getXsize() < 0.7 && b.getZsize() < 0.7;
    }

    /**
     * At most one wrap per block position; lastYaw starts at the angle of the point the cable was
     * heading to.
     */
    private static void maybeBeginWrap(List<Wrap> wraps, BlockPos pos, Vec3 from) {
        for (Wrap w : wraps) {
            if (w.pos.equals(pos)) {
                return;
            }
        }
        Wrap w = new Wrap(pos.immutable());
        w.lastYaw = yawAround(pos, from);
        wraps.add(w);
    }

    /**
     * Edits wraps in place through the iterator and returns the same list.
     */
    private static List<Wrap> updatePostWinds(
            Level level,
            List<Wrap> wraps,
            Vec3 anchor,
            Vec3 tip,
            CompoundTag tag,
            @Nullable Entity clipEntity) {
        Vec3 prev = tip;
        if (tag.contains("FiberLastTipX")) {
            prev = new Vec3(tag.getDouble("FiberLastTipX"), tag.getDouble("FiberLastTipY"), tag.getDouble("FiberLastTipZ"));
        }

        Iterator<Wrap> it = wraps.iterator();
        while (it.hasNext()) {
            Wrap w = it.next();
            if (isFree(level, w.pos) || !isThinPost(level, w.pos)) {
                it.remove();
                continue;
            }
            Vec3 c = Vec3.atCenterOf(w.pos);
            boolean tipClose = tip.distanceToSqr(c) <= 6.0 * 6.0;
            boolean anchorClose = anchor.distanceToSqr(c) <= 8.0 * 8.0;
            // Posts with the tip beyond 6 blocks and the anchor beyond 8 lose 15% of their wind
            // per call and are dropped once below 0.25 radians.
            if (!tipClose && !anchorClose) {
                w.wind *= 0.85f;
                if (Math.abs(w.wind) < 0.25f) {
                    it.remove();
                }
                continue;
            }

            float yaw = yawAround(w.pos, tip);
            // wrapDegrees keeps the step in -180..180 so crossing the atan2 seam counts as a small
            // turn. Example: lastYaw 170 and yaw -170 give -340, wrapped to 20 degrees, or about
            // 0.35 radians.
            float delta = Mth.wrapDegrees(yaw - w.lastYaw) * Mth.DEG_TO_RAD;
            // Angle is only banked while the tip is within 5 blocks, but lastYaw is always
            // refreshed, so turns made from farther away are never added.
            if (tip.distanceToSqr(c) < 5.0 * 5.0 && Math.abs(delta) > 0.01f) {
                w.wind += delta;
                w.wind = Mth.clamp(w.wind, -7.853982F, 7.853982F);
            }
            w.lastYaw = yaw;

            // A nearly unwound post is released only when the anchor has a clear line to the tip.
            if (Math.abs(w.wind) < 0.25f && safe(level, anchor, tip, clipEntity)) {
                it.remove();
            }
        }
        return wraps;
    }

    /**
     * Keep post wraps but inject a local scenic arc when enough angle has been banked.
     */
    private static List<Vec3> applyPostWinds(
            Level level,
            List<Vec3> pts,
            List<Wrap> wraps,
            Vec3 tip) {
        // Returns a new list when wraps exist, leaving the input unchanged.
        if (wraps.isEmpty() || pts.size() < 2) {
            return pts;
        }
        List<Vec3> out = new ArrayList<>(pts);
        for (Wrap w : wraps) {
            if (Math.abs(w.wind) < WRAP_KEEP) {
                continue;
            }
            Vec3 c = Vec3.atCenterOf(w.pos);
            int bestIdx = -1;
            // Only a segment passing within 1.35 blocks of the post centre can take the arc; the
            // closest such segment wins.
            double bestD = 1.35;
            for (int i = 1; i < out.size(); i++) {
                double d = distPointToSeg(c, out.get(i - 1), out.get(i));
                if (d < bestD) {
                    bestD = d;
                    bestIdx = i;
                }
            }
            if (bestIdx < 0) {
                continue;
            }
            double r = 0.44;
            // One arc segment per quarter turn of banked wind, limited to 3..8. Example: wind 2.0
            // gives ceil(2.55) = 3 segments and four arc points.
            int segs = Math.max(3, Math.min(8, (int) Math.ceil(Math.abs(w.wind) / (Math.PI / 4.0))));
            float sign = w.wind >= 0f ? 1f : -1f;
            float start = w.lastYaw * Mth.DEG_TO_RAD;
            // Arc height is the middle of the chosen segment, kept between 0.12 and 0.95 above the
            // post's block base.
            double y = Mth.clamp(0.5 * (out.get(bestIdx - 1).y + out.get(bestIdx).y), w.pos.getY() + 0.12, w.pos.getY() + 0.95);
            List<Vec3> arc = new ArrayList<>(segs + 1);
            for (int i = 0; i <= segs; i++) {
                // The angle runs from start minus wind up to start for either sign of wind, so the
                // arc ends at the tip's last recorded angle, radius 0.44 around the centre.
                float a = start - w.wind + sign * (Math.abs(w.wind) * (i / (float) segs));
                arc.add(new Vec3(c.x + Math.cos(a) * r, y, c.z + Math.sin(a) * r));
            }
            // Inserting at bestIdx places the arc between the two ends of the chosen segment;
            // later wraps search the already extended list.
            out.addAll(bestIdx, arc);
        }
        return out;
    }

    /**
     * Distance to the closest point on segment ab, with the projection clamped to the ends; a
     * zero-length segment falls back to the distance to a.
     */
    private static double distPointToSeg(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        if (len2 < 1.0e-8) {
            return p.distanceTo(a);
        }
        double t = Mth.clamp(p.subtract(a).dot(ab) / len2, 0, 1);
        return p.distanceTo(a.add(ab.scale(t)));
    }

    /**
     * Horizontal angle of the point around the block centre, in degrees from atan2(dz, dx), in the
     * range -180..180.
     */
    private static float yawAround(BlockPos pos, Vec3 from) {
        Vec3 c = Vec3.atCenterOf(pos);
        return (float) Math.toDegrees(Math.atan2(from.z - c.z, from.x - c.x));
    }

    /**
     * Missing keys in an entry read as zero, which gives a wrap with no wind.
     */
    private static List<Wrap> loadWraps(CompoundTag tag) {
        List<Wrap> out = new ArrayList<>();
        if (tag == null || !tag.contains(TAG_WRAPS, Tag.TAG_LIST)) {
            return out;
        }
        ListTag list = tag.getList(TAG_WRAPS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.getCompound(i);
            Wrap w = new Wrap(new BlockPos(c.getInt("x"), c.getInt("y"), c.getInt("z")));
            w.wind = c.getFloat("wind");
            w.lastYaw = c.getFloat("ang");
            out.add(w);
        }
        return out;
    }

    /**
     * Replaces the stored wrap list with the current one, including an empty list.
     */
    private static void saveWraps(CompoundTag tag, List<Wrap> wraps) {
        ListTag list = new ListTag();
        for (Wrap w : wraps) {
            CompoundTag c = new CompoundTag();
            c.putInt("x", w.pos.getX());
            c.putInt("y", w.pos.getY());
            c.putInt("z", w.pos.getZ());
            c.putFloat("wind", w.wind);
            c.putFloat("ang", w.lastYaw);
            list.add(c);
        }
        tag.put(TAG_WRAPS, list);
    }

    /**
     * Keeps both ends and picks max - 2 interior points at even index spacing. Example: 100 points
     * to 96 gives inner 94, and i = 1 maps to 1 + 98 / 95 = 2 in integer division.
     */
    private static List<Vec3> downsample(List<Vec3> pts, int max) {
        if (pts.size() <= max) {
            return pts;
        }
        List<Vec3> s = new ArrayList<>(max);
        s.add(pts.get(0));
        int inner = max - 2;
        for (int i = 1; i <= inner; i++) {
            int idx = 1 + (i * (pts.size() - 2)) / (inner + 1);
            s.add(pts.get(Mth.clamp(idx, 1, pts.size() - 2)));
        }
        s.add(pts.get(pts.size() - 1));
        return s;
    }

    /**
     * Ray against block collision shapes only, fluids ignored; the entity goes into the clip
     * context.
     */
    static BlockHitResult clip(Level level, Vec3 from, Vec3 to, @Nullable Entity clipEntity) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, clipEntity));
    }

    /**
     * True only when the ray hits no block, the test used for every line of sight in this class.
     */
    static boolean safe(Level level, Vec3 from, Vec3 to, @Nullable Entity clipEntity) {
        return clip(level, from, to, clipEntity).getType() == HitResult.Type.MISS;
    }

    /**
     * Non-air blocks with an empty collision shape also count as free.
     */
    private static boolean isFree(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.isAir()) {
            return true;
        }
        return s.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Winding state for one post: wind is banked turning in signed radians, and lastYaw is the
     * tip's last angle around the post in degrees.
     */
    private static final class Wrap {
        final BlockPos pos;
        float wind;
        float lastYaw;

        Wrap(BlockPos pos) {
            this.pos = pos;
        }
    }
}
