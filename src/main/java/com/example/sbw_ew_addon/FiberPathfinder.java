package com.example.sbw_ew_addon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Geometry of the fibre-optic route: keeping points and segments out of blocks, the slack sag
 * drawn between pins, and route length. Every returned list is a new mutable list.
 */
public final class FiberPathfinder {

    /** Offset from a hit face when a detour point hugs a block, as in FiberWinch. */
    private static final double HUG = 0.06;
    /** Step used when walking from a buried point back toward its source. */
    private static final double AIR_STEP = 0.1;
    /** Detour attempts per segment, and the cap on points a safe path may grow to. */
    private static final int MAX_DETOURS = 8;
    private static final int MAX_POINTS = 256;
    /** Deepest sag at zero tension, and the sag per block of segment length. */
    private static final double MAX_SAG = 3.0;
    private static final double SAG_PER_BLOCK = 0.12;

    private FiberPathfinder() {
    }

    /**
     * The point itself when it is not inside a block. Otherwise the first free point on the way
     * back toward {@code from}, then the first free point straight above it (up to 2 blocks), and
     * {@code from} itself as the last resort.
     */
    public static Vec3 ensureInAir(Level level, Vec3 point, Vec3 from, @Nullable Entity clip) {
        if (!FiberWinch.pointBlocked(level, point)) {
            return point;
        }
        Vec3 back = from.subtract(point);
        double dist = back.length();
        if (dist > 1.0e-6) {
            int steps = (int) Math.ceil(dist / AIR_STEP);
            for (int i = 1; i <= steps; i++) {
                Vec3 p = point.add(back.scale(i / (double) steps));
                if (!FiberWinch.pointBlocked(level, p)) {
                    return p;
                }
            }
        }
        for (double up = 0.25; up <= 2.0; up += 0.25) {
            Vec3 p = point.add(0.0, up, 0.0);
            if (!FiberWinch.pointBlocked(level, p)) {
                return p;
            }
        }
        return from;
    }

    /**
     * Keeps both ends exactly. Interior points inside blocks are moved out with ensureInAir, and a
     * segment that passes through a block gets detour points: a lifted midpoint when one clears
     * both halves, otherwise points hugging the faces it hits.
     */
    public static List<Vec3> visualSafePath(Level level, List<Vec3> path, @Nullable Entity clip) {
        if (path == null || path.size() < 2) {
            return path == null ? new ArrayList<>() : new ArrayList<>(path);
        }
        List<Vec3> out = new ArrayList<>(path.size() + 8);
        out.add(path.get(0));
        int last = path.size() - 1;
        for (int i = 1; i <= last; i++) {
            Vec3 p = path.get(i);
            boolean end = i == last;
            if (!end) {
                p = ensureInAir(level, p, out.get(out.size() - 1), clip);
                if (p.distanceToSqr(out.get(out.size() - 1)) < 1.0e-6) {
                    continue;
                }
            }
            if (out.size() < MAX_POINTS) {
                bridge(level, out, p, clip);
            }
            out.add(p);
        }
        return out;
    }

    /** Appends detour points to {@code out} so that its last point can see {@code target}. */
    private static void bridge(Level level, List<Vec3> out, Vec3 target, @Nullable Entity clip) {
        for (int attempt = 0; attempt < MAX_DETOURS && out.size() < MAX_POINTS; attempt++) {
            Vec3 head = out.get(out.size() - 1);
            BlockHitResult hit = FiberWinch.clip(level, head, target, clip);
            if (hit.getType() != HitResult.Type.BLOCK) {
                return;
            }
            Vec3 lifted = liftedDetour(level, head, target, clip);
            if (lifted != null) {
                out.add(lifted);
                return;
            }
            Direction face = hit.getDirection();
            Vec3 hug = hit.getLocation().add(face.getStepX() * HUG, face.getStepY() * HUG, face.getStepZ() * HUG);
            hug = ensureInAir(level, hug, head, clip);
            // A hug point on top of either end would make no progress.
            if (hug.distanceToSqr(head) < 0.02 || hug.distanceToSqr(target) < 0.02) {
                return;
            }
            out.add(hug);
        }
    }

    /** A free point above the segment's middle that sees both ends, lifted up to 6 blocks. */
    @Nullable
    private static Vec3 liftedDetour(Level level, Vec3 a, Vec3 b, @Nullable Entity clip) {
        Vec3 mid = a.add(b).scale(0.5);
        for (double up = 0.5; up <= 6.0; up += 0.5) {
            Vec3 m = mid.add(0.0, up, 0.0);
            if (!FiberWinch.pointBlocked(level, m) && FiberWinch.safe(level, a, m, clip) && FiberWinch.safe(level, m, b, clip)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The cable as drawn: each segment is cut into pieces about a block long, and the inner points
     * sag in a parabola whose depth grows with the segment's length and horizontal share and
     * shrinks with tension (none at 1). A sagged point that would sit in a block, or be cut off
     * from the previous point, is raised back toward the straight line. Both ends are kept, and a
     * path of one point is doubled so the result has at least 2.
     */
    public static List<Vec3> dressVisual(Level level, List<Vec3> pins, @Nullable Entity clip, float tension) {
        if (pins == null || pins.isEmpty()) {
            return new ArrayList<>();
        }
        if (pins.size() == 1) {
            List<Vec3> one = new ArrayList<>(2);
            one.add(pins.get(0));
            one.add(pins.get(0));
            return one;
        }
        double slack = 1.0 - Mth.clamp(tension, 0.0F, 1.0F);
        List<Vec3> out = new ArrayList<>();
        out.add(pins.get(0));
        for (int s = 0; s < pins.size() - 1; s++) {
            Vec3 a = pins.get(s);
            Vec3 b = pins.get(s + 1);
            Vec3 ab = b.subtract(a);
            double len = ab.length();
            double horiz = len < 1.0e-6 ? 0.0 : ab.horizontalDistance() / len;
            double depth = slack * horiz * Math.min(MAX_SAG, len * SAG_PER_BLOCK);
            int pieces = depth < 1.0e-3 ? 1 : Mth.clamp((int) Math.ceil(len), 2, 16);
            for (int k = 1; k < pieces; k++) {
                double t = k / (double) pieces;
                Vec3 straight = a.add(ab.scale(t));
                double drop = depth * 4.0 * t * (1.0 - t);
                Vec3 prev = out.get(out.size() - 1);
                Vec3 p = straight;
                // Halve the sag until the point is clear; the straight line itself was clear.
                for (int tries = 0; tries < 4 && drop > 1.0e-3; tries++, drop *= 0.5) {
                    Vec3 sagged = straight.add(0.0, -drop, 0.0);
                    if (!FiberWinch.pointBlocked(level, sagged) && FiberWinch.safe(level, prev, sagged, clip)) {
                        p = sagged;
                        break;
                    }
                }
                out.add(p);
            }
            out.add(b);
        }
        return out;
    }

    /** Sum of the segment lengths; 0 for fewer than 2 points. */
    public static double pathLength(List<Vec3> path) {
        if (path == null || path.size() < 2) {
            return 0.0;
        }
        double total = 0.0;
        for (int i = 1; i < path.size(); i++) {
            total += path.get(i - 1).distanceTo(path.get(i));
        }
        return total;
    }
}
