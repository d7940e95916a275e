package com.example.sbw_ew_addon;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A capture net stretched as a ribbon between two anchor blocks.
 *
 * <p><b>Geometry:</b> two endpoints A/B joined by a sheet of half-width {@link #halfWidth} along {@link #widthDir}.
 * The sheet sags downward in the middle ({@link #sag()}), limited by the clearance above the ground under the span,
 * and lies flat when it is close to the ground ({@link #lyingOnGround()}).
 *
 * <p>Overlap tests project a point onto the A–B segment lowered by the sag ({@link #uvOf}) and then measure its
 * distance to the sheet at that (u, v) via {@link #pointAt}.
 */
public final class DroneNetLink {

    /** Fallback max span if config isn't up yet. */
    public static final double DEFAULT_MAX_SPAN = 24.0;
    /** Max span from config. */
    public static double maxSpan() {
        // Catching Throwable also covers the config not being registered or loaded yet, so span
        // checks still work with the fallback.
        try { return ModConfigs.COMMON.netMaxSpan.get(); }
        catch (Throwable t) { return DEFAULT_MAX_SPAN; }
    }
    /**
     * Minimum A–B distance for a span; tooClose rejects anything shorter.
     */
    public static final double MIN_EDGE = 1.5;
    /** Margin by which the bounds are inflated around the sheet. */
    public static final double HIT_THICKNESS = 0.9;

    public final UUID id;
    public final Vec3 a, b;
    /** Direction across the net (perpendicular to A→B). */
    public final Vec3 widthDir;
    public final double halfWidth;
    /** Anchor blocks at each end. */
    public final BlockPos anchorA, anchorB;
    /** Face of each anchor the net mounts on (e.g. UP for floor tether). */
    public final Direction faceA, faceB;
    /**
     * Highest solid top found below the span (ground / terrain under A–B). Used by {@link #headroom()} and
     * {@link #lyingOnGround()}. {@code NEGATIVE_INFINITY} when unknown (e.g. a save without this field, or nothing
     * solid found under the span).
     */
    public final double supportY;

    public DroneNetLink(UUID id, Vec3 a, Vec3 b, Vec3 widthDir, double halfWidth,
                        BlockPos anchorA, BlockPos anchorB, Direction faceA, Direction faceB) {
        this(id, a, b, widthDir, halfWidth, anchorA, anchorB, faceA, faceB, Double.NEGATIVE_INFINITY);
    }

    public DroneNetLink(UUID id, Vec3 a, Vec3 b, Vec3 widthDir, double halfWidth,
                        BlockPos anchorA, BlockPos anchorB, Direction faceA, Direction faceB, double supportY) {
        this.id = id;
        this.a = a;
        this.b = b;
        this.widthDir = widthDir;
        this.halfWidth = halfWidth;
        this.anchorA = anchorA;
        this.anchorB = anchorB;
        this.faceA = faceA;
        this.faceB = faceB;
        this.supportY = supportY;
    }

    /** Builds a link without a level, so no ground scan is done. */
    public static DroneNetLink create(UUID id, Vec3 a, Vec3 b,
                                      BlockPos posA, Direction faceA, BlockPos posB, Direction faceB) {
        return create(null, id, a, b, posA, faceA, posB, faceB);
    }

    /** {@link #create} plus a scan for the ground under the span, so the net can rest on the floor. */
    public static DroneNetLink create(@Nullable Level level, UUID id, Vec3 a, Vec3 b,
                                      BlockPos posA, Direction faceA, BlockPos posB, Direction faceB) {
        Vec3 along = b.subtract(a);
        Vec3 nA = Vec3.atLowerCornerOf(faceA.getNormal());
        Vec3 nB = Vec3.atLowerCornerOf(faceB.getNormal());
        Vec3 avgN = nA.add(nB);
        // Crossing A→B with the averaged anchor normals gives the across-net direction. Opposite
        // faces such as UP and DOWN cancel out (lengthSqr below 0.05), so world up is used
        // instead.
        Vec3 widthDir = along.cross(avgN.lengthSqr() > 0.05 ? avgN.normalize() : new Vec3(0, 1, 0));
        // A span parallel to the chosen normal gives a near-zero cross product, so retry with
        // world up and then the X axis.
        if (widthDir.lengthSqr() < 1e-6) widthDir = along.cross(new Vec3(0, 1, 0));
        if (widthDir.lengthSqr() < 1e-6) widthDir = along.cross(new Vec3(1, 0, 0));
        widthDir = widthDir.normalize();

        double len = along.length();
        // Half-width is 28% of the span, clamped to [0.825, 6.0]. For example, a span of 10 gives
        // 2.8, a span of 2 gives 0.56 raised to 0.825, and a span of 24 gives 6.72 capped at 6.0.
        double halfW = Math.max(0.55 * 1.5, Math.min(6.0, len * 0.28));
        return new DroneNetLink(id, a, b, widthDir, halfW, posA.immutable(), posB.immutable(), faceA, faceB,
                scanSupportY(level, a, b));
    }

    /**
     * Highest solid top under five sample points along A–B, scanning up to 24 blocks down from the lower endpoint.
     * Returns {@code NEGATIVE_INFINITY} if no level is given or nothing solid is found.
     */
    private static double scanSupportY(@Nullable Level level, Vec3 a, Vec3 b) {
        if (level == null) return Double.NEGATIVE_INFINITY;
        double best = Double.NEGATIVE_INFINITY;
        for (int i = 0; i <= 4; i++) {
            Vec3 p = a.lerp(b, i / 4.0);
            // Every column starts at the lower endpoint rounded to the nearest block. For example,
            // a lower y of 64.7 starts at y = 65.
            int startY = (int) Math.floor(Math.min(a.y, b.y) + 0.5);
            for (int dy = 0; dy <= 24; dy++) {
                BlockPos probe = BlockPos.containing(p.x, startY - dy, p.z);
                // An unloaded block ends that column's scan; it is not treated as ground.
                if (!level.isLoaded(probe)) break;
                BlockState st = level.getBlockState(probe);
                // Air and blocks without collision, such as grass, are skipped so the scan
                // continues below them.
                if (st.isAir() || st.getCollisionShape(level, probe).isEmpty()) continue;
                // Uses the top of the collision shape. For example, a bottom slab at y = 63 gives
                // 63.5.
                best = Math.max(best, probe.getY() + st.getCollisionShape(level, probe).max(Direction.Axis.Y));
                break;
            }
        }
        return best;
    }

    /** Block state used for the stuck-net visual. */
    public BlockState stuckBlockState() { return Blocks.COBWEB.defaultBlockState(); }

    public double span() { return a.distanceTo(b); }

    /** True when the net should lie flat on the ground / grass instead of forming a suspended sag through the air. */
    public boolean lyingOnGround() {
        // Two floor tethers with less than 1.5 blocks of headroom count as lying on the floor.
        if (faceA == Direction.UP && faceB == Direction.UP && headroom() < 1.5) return true;
        // Any anchor pair counts as lying on the ground below 0.4 blocks of headroom.
        return headroom() < 0.4;
    }

    /** Clearance from the lower endpoint down to the ground under the span — {@code +∞} if no known ground. */
    public double headroom() {
        // Unknown ground means infinite headroom, so lyingOnGround is false and sag keeps its
        // natural value.
        if (Double.isInfinite(supportY) || Double.isNaN(supportY)) return Double.POSITIVE_INFINITY;
        return Math.min(a.y, b.y) - supportY;
    }

    /** Vertical sag for the <i>rest</i> pose / mesh. 0 = lying flat; otherwise bowed down into the available air gap,
     *  never sinking below the ground under the span. */
    public double sag() {
        if (lyingOnGround()) return 0.0;
        // Natural sag is 12% of the span, capped at 2.2. A span of 10 gives 1.2, and a span of 24
        // gives 2.88, capped to 2.2.
        double natural = Math.min(2.2, span() * 0.12);
        double clearance = headroom() - 0.2; // leave a sliver above the ground
        if (Double.isInfinite(clearance)) return natural;
        // Clamped at zero, so headroom under 0.2 gives a flat sheet rather than a negative sag.
        return Math.max(0.0, Math.min(natural, clearance));
    }

    /**
     * Point on the sheet at along u (0..1) and across v (−1..+1), including the downward sag in the middle.
     */
    public Vec3 pointAt(double u, double v) {
        Vec3 along = a.lerp(b, u);
        double cu = u - 0.5;
        // Parabolic falloff: full sag at u = 0.5 and none at u = 0 or u = 1. At u = 0.25, cu² × 4
        // = 0.25, so 75% of the sag applies.
        double sagAmt = -sag() * (1.0 - Math.min(1.0, cu * cu * 4.0));
        // v is scaled by halfWidth, so ±1 reaches the sheet edges. Sag is always straight down,
        // whatever widthDir is.
        return along.add(widthDir.scale(v * halfWidth)).add(0, sagAmt, 0);
    }

    /** Quad corners in (u,v): (0,−1),(1,−1),(1,1),(0,1). */
    public Vec3[] corners() {
        return new Vec3[]{ pointAt(0, -1), pointAt(1, -1), pointAt(1, 1), pointAt(0, 1) };
    }

    /** Endpoints too close together for a span. */
    public static boolean tooClose(Vec3 a, Vec3 b) { return a.distanceTo(b) < MIN_EDGE; }
    /** Too far apart for a single span. */
    public static boolean tooFar(Vec3 a, Vec3 b) { return a.distanceTo(b) > maxSpan(); }

    /** Inflated bounds for broad-phase checks. */
    public AABB bounds() {
        Vec3[] c = corners();
        double minX = c[0].x, minY = c[0].y, minZ = c[0].z;
        double maxX = minX, maxY = minY, maxZ = minZ;
        for (Vec3 p : c) {
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y); minZ = Math.min(minZ, p.z);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y); maxZ = Math.max(maxZ, p.z);
        }
        // Inflated so bodies near, but not on, the sheet still pass the broad phase. The corners
        // carry no sag, so the sagged middle is let down below them.
        return new AABB(minX, minY - sag(), minZ, maxX, maxY, maxZ).inflate(HIT_THICKNESS);
    }

    /** True if the box's center, top/bottom center or any corner lies in the capture region. */
    public boolean intersects(AABB box) {
        // Cheap AABB rejection before the per-point tests.
        if (!bounds().intersects(box)) return false;
        Vec3 c = box.getCenter();
        if (containsPoint(c)) return true;
        if (containsPoint(new Vec3(c.x, box.minY, c.z)) || containsPoint(new Vec3(c.x, box.maxY, c.z))) return true;
        double[] xs = {box.minX, box.maxX};
        double[] ys = {box.minY, box.maxY};
        double[] zs = {box.minZ, box.maxZ};
        // Only the center, the top and bottom centers and the eight corners are tested. Nothing
        // between them is sampled.
        for (double px : xs) for (double py : ys) for (double pz : zs) {
            if (containsPoint(new Vec3(px, py, pz))) return true;
        }
        return false;
    }

    /**
     * Capture region: {@code p} projects inside A–B (with margin) and lies within 1.215 blocks of the sheet point at
     * its clamped (u, v).
     */
    public boolean containsPoint(Vec3 p) {
        double[] uv = uvOf(p);
        // A 5% margin past each end and 8% past each edge still counts. The distance is then
        // measured to the clamped point on the sheet.
        if (uv[0] < -0.05 || uv[0] > 1.05) return false;
        if (uv[1] < -1.08 || uv[1] > 1.08) return false;
        Vec3 on = pointAt(clamp(uv[0], 0, 1), clamp(uv[1], -1, 1));
        // uv is taken against the sagged centre line and the distance is to the sagged sheet, so
        // mid-span points are compared against the lowered surface.
        return p.distanceTo(on) <= 1.215;
    }

    /**
     * Cheap probe: does the body sit near the sheet? Uses the center and points near the top and bottom of the box,
     * not a full box-vs-quad test.
     */
    public boolean touchesBody(AABB box) {
        Vec3 c = box.getCenter();
        Vec3[] samples = {
            c,
            new Vec3(c.x, box.minY + 0.15, c.z),
            new Vec3(c.x, box.maxY - 0.15, c.z),
        };
        for (Vec3 p : samples) {
            double[] uv = uvOf(p);
            // Tighter than containsPoint: a 2% margin and 0.55 distance, compared with 5–8% and
            // 1.215.
            if (uv[0] < -0.02 || uv[0] > 1.02 || uv[1] < -1.02 || uv[1] > 1.02) continue;
            if (p.distanceTo(pointAt(clamp(uv[0], 0, 1), clamp(uv[1], -1, 1))) <= 0.55) return true;
        }
        return false;
    }

    /** Point on the sheet at the clamped (u, v) of {@code p}. */
    public Vec3 closestOnSheet(Vec3 p) {
        double[] uv = uvOf(p);
        return pointAt(clamp(uv[0], 0, 1), clamp(uv[1], -1, 1));
    }

    /** {u, v} coordinates of {@code p} relative to the sagged A–B segment (as drawn) and {@link #widthDir}. */
    public double[] uvOf(Vec3 p) {
        Vec3 ab = b.subtract(a);
        double abLenSq = ab.lengthSqr();
        // When A and B coincide, u is pinned to the middle to avoid dividing by zero.
        double u = abLenSq < 1e-8 ? 0.5 : p.subtract(a).dot(ab) / abLenSq;
        // u is clamped before building onLine, so v is measured from the nearest point of the
        // segment, not of the infinite line. onLine is the sheet's centre line as pointAt draws
        // it, sag included; on a flat net the sag is straight down, across widthDir, so v is
        // unchanged there.
        Vec3 onLine = pointAt(clamp(u, 0, 1), 0);
        // v is the signed offset along widthDir in units of halfWidth; ±1 is the sheet edge.
        double v = halfWidth < 1e-8 ? 0 : p.subtract(onLine).dot(widthDir) / halfWidth;
        return new double[]{u, v};
    }

    /** True if either loaded anchor block is gone (net should collapse). */
    public boolean anchorsMissing(Level level) {
        return !isAnchorValid(level, anchorA) || !isAnchorValid(level, anchorB);
    }

    private static boolean isAnchorValid(Level level, BlockPos pos) {
        // Null or unloaded anchors count as valid, so nets in unloaded chunks are not collapsed.
        if (pos == null || !level.isLoaded(pos)) return true;
        BlockState st = level.getBlockState(pos);
        // The anchor must still be a non-air block with a collision shape.
        return !st.isAir() && !st.getCollisionShape(level, pos).isEmpty();
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putUUID("Id", id);
        t.putDouble("Ax", a.x); t.putDouble("Ay", a.y); t.putDouble("Az", a.z);
        t.putDouble("Bx", b.x); t.putDouble("By", b.y); t.putDouble("Bz", b.z);
        t.putDouble("Wx", widthDir.x); t.putDouble("Wy", widthDir.y); t.putDouble("Wz", widthDir.z);
        t.putDouble("HalfW", halfWidth);
        t.putInt("APx", anchorA.getX()); t.putInt("APy", anchorA.getY()); t.putInt("APz", anchorA.getZ());
        t.putInt("BPx", anchorB.getX()); t.putInt("BPy", anchorB.getY()); t.putInt("BPz", anchorB.getZ());
        t.putByte("FaceA", (byte) faceA.get3DDataValue());
        t.putByte("FaceB", (byte) faceB.get3DDataValue());
        // Unknown support is not written; load restores NEGATIVE_INFINITY when the key is absent.
        if (!Double.isInfinite(supportY) && !Double.isNaN(supportY)) t.putDouble("SupportY", supportY);
        return t;
    }

    public static DroneNetLink load(CompoundTag t) {
        Vec3 a = new Vec3(t.getDouble("Ax"), t.getDouble("Ay"), t.getDouble("Az"));
        Vec3 b = new Vec3(t.getDouble("Bx"), t.getDouble("By"), t.getDouble("Bz"));
        // The presence of Wx selects the full format over the endpoint-only format.
        if (t.contains("Wx")) {
            return new DroneNetLink(
                    t.getUUID("Id"), a, b,
                    new Vec3(t.getDouble("Wx"), t.getDouble("Wy"), t.getDouble("Wz")).normalize(),
                    t.getDouble("HalfW"),
                    new BlockPos(t.getInt("APx"), t.getInt("APy"), t.getInt("APz")),
                    new BlockPos(t.getInt("BPx"), t.getInt("BPy"), t.getInt("BPz")),
                    Direction.from3DDataValue(t.getByte("FaceA")),
                    Direction.from3DDataValue(t.getByte("FaceB")),
                    t.contains("SupportY") ? t.getDouble("SupportY") : Double.NEGATIVE_INFINITY);
        }
        // Saves without width data: rebuild from the endpoints.
        return create(t.getUUID("Id"), a, b,
                BlockPos.containing(a.x, a.y - 0.5, a.z),
                Direction.UP,
                BlockPos.containing(b.x, b.y - 0.5, b.z),
                Direction.UP);
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
}
