package com.example.sbw_ew_addon;

import com.example.sbw_ew_addon.client.SignalBarSmoother;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4f;

/**
 * Client-only drone net effects: renders deployed nets as a woven sheet of panels and cords,
 * gathers the sheet around trapped drones and wraps them in braided rings, draws the placement
 * preview, and pins trapped drones to the position sent by the server.
 */
@EventBusSubscriber(modid = "sbw_ew_addon", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class DroneNetClientFx {

    private DroneNetClientFx() {}

    private static final Map<UUID, DroneNetLink> NETS = new ConcurrentHashMap<>();
    private static final Map<UUID, Entangle> ENTANGLES = new ConcurrentHashMap<>();
    /**
     * Per-net tremor (0..1) raised by fx packets. Drives a high-frequency ripple layered into the
     * vertex path (see {@link #sheetPoint}) and decays every client tick. Purely cosmetic.
     */
    private static final Map<UUID, Float> TREMORS = new ConcurrentHashMap<>();

    /**
     * These are the movement multipliers passed to makeStuckInBlock; vertical motion is slowed
     * less than horizontal.
     */
    private static final Vec3 NET_DRAG = new Vec3(0.68D, 0.9D, 0.68D);

    /** Tremor of the net being sampled in {@link #renderNets}; set once per net. */
    private static float sheetTremor;

    // Sheet tessellation resolution (columns across the gap × rows along it).
    private static final int SEGS_U = 14;
    private static final int SEGS_V = 8;
    /** Half-width of each woven cord, in blocks. */
    private static final float HALF_W = 0.011F;
    /** How many braided strands wrap around the trapped drone's body. */
    private static final int WRAP_RINGS = 6;
    /** Segments per braided strand ring. */
    private static final int WRAP_SEGS = 20;

    /**
     * One tracked trapped drone plus the data needed to (a) pin it in place client-side and
     * (b) form the deformable sheet geometry around it.
     */
    private static final class Entangle {
        final UUID netId;
        double x;
        double y;
        /**
         * This is the centre the sheet gathers toward and the wrap rings surround.
         */
        double z;
        /** Position the drone body is pinned to. */
        double px;
        double py;
        double pz;
        float w;
        /**
         * The drone's width and height, which size the wrap radii and the bag radius.
         */
        float h;
        /** 0..1 struggle intensity carried from the server. */
        float struggle;
        /**
         * The time of the last create or refresh, used by expired().
         */
        long lastMs;
        private Entity cached;

        Entangle(UUID netId, double x, double y, double z, float w, float h, double px, double py, double pz) {
            this.netId = netId;
            refresh(x, y, z, w, h, px, py, pz);
        }

        void refresh(double x, double y, double z, float w, float h, double px, double py, double pz) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.px = px;
            this.py = py;
            this.pz = pz;
            this.w = w;
            this.h = h;
            this.lastMs = System.currentTimeMillis();
        }

        /**
         * An entry counts as stale after 1.2 s without a refresh from the server.
         */
        boolean expired() {
            return System.currentTimeMillis() - lastMs > 1200L;
        }

        /** Resolve the drone body for pinning by scanning rendered entities, caching the hit. */
        Entity resolve(Minecraft mc, UUID droneId) {
            // The cached entity is reused only while it is still in the world and has the
            // requested id. Otherwise the rendered entities are scanned again.
            if (cached != null && !cached.isRemoved() && cached.getUUID().equals(droneId)) return cached;
            cached = null;
            if (mc.level == null) return null;
            for (Entity e : mc.level.entitiesForRendering()) {
                if (droneId.equals(e.getUUID())) {
                    cached = e;
                    break;
                }
            }
            return cached;
        }
    }

    public static void applySync(DroneNetSyncPacket pkt) {
        if (!pkt.active) {
            NETS.remove(pkt.id);
        } else {
            NETS.put(pkt.id, pkt.toClientLink());
        }
    }

    public static void spawn(DroneNetFxPacket msg) {
        // Tremor excites the whole net, whether or not a drone is attached to the packet.
        if (msg.netId != null && msg.tremor > 0f) bumpTremor(msg.netId, msg.tremor);

        if (msg.droneId == null) return;

        // An inactive packet ends pinning and the loop sound for this drone.
        if (!msg.active) {
            // Drop the trapped state so the body is no longer pinned.
            ENTANGLES.remove(msg.droneId);
            DroneNetLoopSound.stop(msg.droneId);
            return;
        }
        Entangle e = ENTANGLES.get(msg.droneId);
        if (e == null) {
            ENTANGLES.put(msg.droneId, new Entangle(msg.netId, msg.x, msg.y, msg.z, msg.width, msg.height,
                    msg.px, msg.py, msg.pz));
        } else {
            e.refresh(msg.x, msg.y, msg.z, msg.width, msg.height, msg.px, msg.py, msg.pz);
        }
        // The entry is present after the put or refresh above. struggle is set here because
        // refresh does not take it. The sound is placed at the vertical middle of the body.
        ENTANGLES.get(msg.droneId).struggle = msg.struggle;
        DroneNetLoopSound.update(msg.droneId, msg.px, msg.py + msg.height * 0.5, msg.pz, msg.struggle);
        // Re-pin immediately so the drone holds its captured pose without waiting a client tick.
        pinTrappedDrones();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        forgetWorld();
    }

    /** Clear all client-side net state when a client level unloads. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Server-side level unloads fire the same event and are ignored.
        if (event.getLevel().isClientSide()) forgetWorld();
    }

    public static void forgetWorld() {
        NETS.clear();
        ENTANGLES.clear();
        TREMORS.clear();
        DroneNetLoopSound.stopAll();
        // Drop every client-only derivative of the world so the next world starts clean.
        SignalBarSmoother.reset();
        FpvGhostTracker.clearClient();
    }

    private static void bumpTremor(UUID netId, float amount) {
        // A new bump keeps the larger of the stored and incoming tremor, capped at 1. A weaker
        // packet never lowers a stronger ongoing tremor.
        TREMORS.merge(netId, Math.min(1f, amount), (a, b) -> Math.min(1f, Math.max(a, b)));
    }

    private static float tremorOf(UUID netId) {
        Float t = TREMORS.get(netId);
        return t == null ? 0f : t;
    }

    /**
     * The server decides who is trapped; the client pins each non-expired trapped body to its
     * pin position via {@code setDeltaMovement(ZERO) + setPos(...)} and resets its previous position.
     */
    private static void pinTrappedDrones() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is nothing to pin, so all trapped state is dropped.
        if (mc.level == null) {
            ENTANGLES.clear();
            return;
        }
        if (ENTANGLES.isEmpty()) return;
        for (Map.Entry<UUID, Entangle> entry : ENTANGLES.entrySet()) {
            Entangle e = entry.getValue();
            if (e.expired()) continue;
            Entity drone = e.resolve(mc, entry.getKey());
            if (drone == null) continue;
            drone.setDeltaMovement(Vec3.ZERO);
            drone.setPos(e.px, e.py, e.pz);
            // Both previous-position fields are set to the pin, so partial-tick interpolation
            // starts and ends at the same point and the body doesn't slide between ticks.
            drone.xo = e.px;
            drone.yo = e.py;
            drone.zo = e.pz;
            drone.xOld = e.px;
            drone.yOld = e.py;
            drone.zOld = e.pz;
        }
    }

    private static void tickLocalNetDrag(Minecraft mc) {
        if (mc.player == null || mc.level == null || NETS.isEmpty()) return;
        // Spectators and flying creative players pass through nets without drag.
        if (mc.player.isSpectator() || (mc.player.isCreative() && mc.player.getAbilities().flying)) return;
        for (DroneNetLink net : NETS.values()) {
            if (net.touchesBody(mc.player.getBoundingBox())) {
                mc.player.makeStuckInBlock(net.stuckBlockState(), NET_DRAG);
                // The drag is applied once per tick, even when several nets touch the player.
                break;
            }
        }
    }

    private static void decayTremors() {
        // The tremor shrinks by 0.72 each tick. From 1.0 it is 0.072 after 8 ticks, the last value
        // above the 0.06 ripple threshold in sheetPoint, and 0.037 after 10 ticks, when it is
        // removed.
        TREMORS.replaceAll((id, v) -> v * 0.72f);
        TREMORS.values().removeIf(v -> v < 0.05f);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Pinning runs first each tick so later steps see the body at its pinned position.
        pinTrappedDrones();
        FpvGhostClient.verifyLocalPlayer();
        Minecraft mc = Minecraft.getInstance();
        decayTremors();
        tickLocalNetDrag(mc);
        DroneNetLoopSound.tick(ENTANGLES);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // This event fires once per render stage; nets are drawn only in the after-particles
        // stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

        Minecraft mc = Minecraft.getInstance();
        // Without a level, net state is dropped here as well, since the clear may arrive before
        // any unload event.
        if (mc.level == null) {
            NETS.clear();
            ENTANGLES.clear();
            TREMORS.clear();
            return;
        }
        if (!ModConfigs.CLIENT.netFx.get()) return;

        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // The game time in ticks, including the partial tick, is scaled by 0.05, which turns it
        // into seconds at 20 ticks per second.
        float gameTime = (mc.level.getGameTime() + partial) * 0.05F;

        // This must run before the net render state below is set, because it ends by enabling
        // cull, re-enabling depth writes and disabling blend.
        renderPlacementMarkers(pose, cam, mc, partial);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Translucent layers don't write depth, so overlapping panels and cords don't hide one
        // another.
        RenderSystem.depthMask(false);
        // Use the dedicated drone net shader; falls back to the vanilla position-tex-colour shader
        // if the program failed to load.
        ShaderInstance sh = EmpShaders.droneNet();
        if (sh != null) {
            RenderSystem.setShader(EmpShaders::droneNet);
            Uniform gt = sh.getUniform("GameTime");
            if (gt != null) gt.set(gameTime);
            Uniform wave = sh.getUniform("WaveProgress");
            // This is the baseline wave envelope, restored every frame because renderSheetWrap
            // raises it.
            if (wave != null) wave.set(0.22F);
        } else {
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        }

        // Stale entries are removed once per frame, before findEntangleForNet runs, so a drone the
        // server stopped refreshing no longer gathers the sheet. pinTrappedDrones only skips
        // expired entries and never removes them.
        ENTANGLES.entrySet().removeIf(en -> en.getValue().expired());

        if (!NETS.isEmpty()) {
            renderNets(pose, cam, gameTime);
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Solid face placement: locked anchor + cursor preview fill; preview mesh only when valid. */
    private static void renderPlacementMarkers(PoseStack pose, Vec3 cam, Minecraft mc, float partial) {
        ItemStack stack = findPendingNet(mc);
        if (stack.isEmpty() || mc.level == null) return;

        CompoundTag tag = StackNbt.get(stack);
        BlockPos locked = DroneNetItem.pendingPos(tag);
        Direction lockedFace = DroneNetItem.pendingFace(tag);
        if (locked == null || lockedFace == null) return;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // The pulse ranges over 0.56..1.0, so the locked face alpha swings between about 0.46 and
        // 0.82.
        float pulse = 0.78F + 0.22F * Mth.sin((mc.level.getGameTime() + partial) * 0.28F);
        drawSolidFace(pose, cam, locked, lockedFace, 0.35F, 1.0F, 0.12F, 0.82F * pulse);
        drawFaceBorder(pose, cam, locked, lockedFace, 0.55F, 1.0F, 0.2F, 1.0F);

        if (mc.hitResult instanceof BlockHitResult bhr && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            BlockPos hover = bhr.getBlockPos();
            Direction hoverFace = bhr.getDirection();
            // The hover face and preview are drawn only when the cursor is on a different block or
            // face from the locked anchor.
            if (!hover.equals(locked) || hoverFace != lockedFace) {
                drawSolidFace(pose, cam, hover, hoverFace, 0.5F, 1.0F, 0.22F, 0.5F);
                drawFaceBorder(pose, cam, hover, hoverFace, 0.7F, 1.0F, 0.35F, 0.95F);

                Vec3 a = faceAnchor(locked, lockedFace);
                Vec3 b = faceAnchor(hover, hoverFace);
                // The preview uses a throwaway random id and is drawn only when DroneNetLink
                // accepts the span length.
                if (!DroneNetLink.tooClose(a, b) && !DroneNetLink.tooFar(a, b)) {
                    DroneNetLink preview = DroneNetLink.create(
                            UUID.randomUUID(), a, b, locked, lockedFace, hover, hoverFace);
                    renderPreview(pose, cam, preview);
                }
            }
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** Faint full-grid mesh for the placement preview (one color pass). */
    private static void renderPreview(PoseStack pose, Vec3 cam, DroneNetLink geo) {
        Tesselator tess = Tesselator.getInstance();
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f mat = pose.last().pose();
        for (int i = 0; i < SEGS_U; i++) {
            for (int j = 0; j < SEGS_V; j++) {
                double u0 = i / (double) SEGS_U;
                double u1 = (i + 1) / (double) SEGS_U;
                // u spans 0..1 across the gap and v spans −1..1. For example, j=0 covers v −1 to
                // −0.75.
                double v0 = -1.0 + 2.0 * j / (double) SEGS_V;
                double v1 = -1.0 + 2.0 * (j + 1) / (double) SEGS_V;
                Vec3 p00 = geo.pointAt(u0, v0);
                Vec3 p01 = geo.pointAt(u0, v1);
                Vec3 p11 = geo.pointAt(u1, v1);
                Vec3 p10 = geo.pointAt(u1, v0);
                pc(buf, mat, cam, p00, 0.35F, 0.95F, 0.3F, 0.22F);
                pc(buf, mat, cam, p01, 0.35F, 0.95F, 0.3F, 0.22F);
                pc(buf, mat, cam, p11, 0.35F, 0.95F, 0.3F, 0.22F);
                pc(buf, mat, cam, p10, 0.35F, 0.95F, 0.3F, 0.22F);
            }
        }
        BufferUploader.drawWithShader(buf.buildOrThrow());
    }

    private static void renderNets(PoseStack pose, Vec3 cam, float gameTime) {
        Tesselator tess = Tesselator.getInstance();

        for (Map.Entry<UUID, DroneNetLink> e : NETS.entrySet()) {
            DroneNetLink geo = e.getValue();
            // The trapped drone (if any) the sheet gathers toward, and this net's tremor.
            Entangle pull = findEntangleForNet(e.getKey());
            // sheetPoint reads this static rather than taking a parameter, so it must be set
            // before any sheetPoint call for this net, including the drawstring anchors in
            // renderSheetWrap. Only the render thread touches it.
            sheetTremor = tremorOf(e.getKey());
            // --- Floor panel: one quad per UV cell.
            BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (int i = 0; i < SEGS_U; i++) {
                for (int j = 0; j < SEGS_V; j++) {
                    double u0 = i / (double) SEGS_U;
                    double u1 = (i + 1) / (double) SEGS_U;
                    double v0 = -1.0 + 2.0 * j / (double) SEGS_V;
                    double v1 = -1.0 + 2.0 * (j + 1) / (double) SEGS_V;

                    Vec3 c00 = sheetPoint(geo.pointAt(u0, v0), pull, gameTime);
                    Vec3 c10 = sheetPoint(geo.pointAt(u1, v0), pull, gameTime);
                    Vec3 c11 = sheetPoint(geo.pointAt(u1, v1), pull, gameTime);
                    Vec3 c01 = sheetPoint(geo.pointAt(u0, v1), pull, gameTime);

                    emitPanel(buf, pose, cam, c00, c10, c11, c01, (float) u0, (float) u1, 0.58F);
                }
            }
            BufferUploader.drawWithShader(buf.buildOrThrow());

            // --- Weft cords: constant-v run lines deformed like the sheet.
            for (int row = 0; row <= SEGS_V; row++) {
                double v = -1.0 + 2.0 * row / (double) SEGS_V;
                buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (int i = 0; i < SEGS_U; i++) {
                    double u0 = i / (double) SEGS_U;
                    double u1 = (i + 1) / (double) SEGS_U;
                    Vec3 a = sheetPoint(geo.pointAt(u0, v), pull, gameTime);
                    Vec3 b = sheetPoint(geo.pointAt(u1, v), pull, gameTime);
                    // Edge weft lines are drawn thicker; inner cords are thin.
                    float halfW = HALF_W * (row == 0 || row == SEGS_V ? 1.4F : 0.85F);
                    emitRibbon(buf, pose, cam, a, b, halfW, 0.92F);
                }
                BufferUploader.drawWithShader(buf.buildOrThrow());
            }
            // --- Warp cords: constant-u run lines.
            for (int col = 0; col <= SEGS_U; col++) {
                double u = col / (double) SEGS_U;
                buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                for (int j = 0; j < SEGS_V; j++) {
                    double v0 = -1.0 + 2.0 * j / (double) SEGS_V;
                    double v1 = -1.0 + 2.0 * (j + 1) / (double) SEGS_V;
                    Vec3 a = sheetPoint(geo.pointAt(u, v0), pull, gameTime);
                    Vec3 b = sheetPoint(geo.pointAt(u, v1), pull, gameTime);
                    emitRibbon(buf, pose, cam, a, b, 0.00935F, 0.9F);
                }
                BufferUploader.drawWithShader(buf.buildOrThrow());
            }

            // --- Braided mesh wrapped over the trapped drone's body. ---
            if (pull != null) renderSheetWrap(pose, cam, geo, pull, gameTime);
        }
    }

    /**
     * Several braided rings wrap the trapped body at different orientations, breathing and
     * wobbling over time, plus drawstrings from the surrounding sheet to the outer rim.
     */
    private static void renderSheetWrap(PoseStack pose, Vec3 cam, DroneNetLink geo, Entangle pull, float gameTime) {
        Vec3 center = new Vec3(pull.x, pull.y, pull.z);
        double[] uv = geo.uvOf(center);
        // Ring radii sized from the drone's width and height.
        double rx = pull.w * 0.62 + 0.10;
        double ry = pull.h * 0.62 + 0.08;
        Vec3 along = geo.b.subtract(geo.a);
        // Degenerate net axes fall back to fixed world axes so the normalize calls never see a
        // zero vector.
        along = along.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : along.normalize();
        Vec3 side = geo.widthDir.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : geo.widthDir.normalize();
        Vec3 normal = along.cross(side);
        normal = normal.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : normal.normalize();

        // Raise the shader's wave envelope while a body is wrapped.
        if (EmpShaders.droneNet() != null) {
            // The value stays at 0.65 for the rest of this frame, including nets drawn afterwards.
            // onRender sets 0.22 again at the start of the next frame.
            Uniform wave = EmpShaders.droneNet().getUniform("WaveProgress");
            if (wave != null) wave.set(0.65F);
        }

        BufferBuilder buf = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        // Braided rings, cycling through three orientations and offset along their axis.
        for (int ring = 0; ring < WRAP_RINGS; ring++) {
            // At 9 radians per second each ring breathes by ±4.5%, offset 1.7 radians from the
            // ring before it.
            double phase = gameTime * 9.0F + ring * 1.7;     // each ring moves out of step with the others
            double breathe = 1.0 + 0.045 * Mth.sin((float) phase);
            int mode = ring % 3;
            Vec3 u = mode == 0 ? side : (mode == 1 ? along : along.add(side).normalize());
            Vec3 v = mode == 0 ? normal : (mode == 1 ? normal : normal.add(side.scale(0.35)).normalize());
            Vec3 axisDir = mode == 0 ? along : (mode == 1 ? side : normal);
            // ring / 3 is integer division. Rings 0–2 get offset −0.21 and rings 3–5 get +0.21,
            // scaled by the larger radius, which gives two layers of three orientations.
            double offset = ((ring / 3) - 0.5) * 0.42;
            Vec3 ringCenter = center.add(axisDir.scale(offset * Math.max(rx, ry)));
            Vec3 prev = null;
            // The loop includes i == WRAP_SEGS so the last segment returns to the start angle.
            // Wobble uses 3 × ang, which also matches at 2π, so each ring closes without a gap.
            for (int i = 0; i <= WRAP_SEGS; i++) {
                double ang = i * Math.PI * 2.0 / WRAP_SEGS;
                double wobble = 1.0 + 0.09 * Mth.sin((float) (ang * 3.0 + phase * 1.7));
                Vec3 p = ringCenter
                        .add(u.scale(Math.cos(ang) * rx * breathe * wobble))
                        .add(v.scale(Math.sin(ang) * ry * breathe * wobble));
                if (prev != null) {
                    emitRibbon(buf, pose, cam, prev, p, 0.0209F, 0.95F);
                }
                prev = p;
            }
        }

        // Drawstrings from the surrounding sheet to the outer rim of the wrap, swaying over time.
        for (int i = 0; i < 8; i++) {
            // Eight drawstrings sit 45° apart and sway together by ±0.14 radians.
            double ang = i * Math.PI * 2.0 / 8.0 + 0.14 * Mth.sin(gameTime * 21.0F);
            // Pin on the outer perimeter of the wrap.
            Vec3 rim = center.add(side.scale(Math.cos(ang) * rx * 1.05)).add(normal.scale(Math.sin(ang) * ry * 1.05));
            // Anchor on the sheet around this drone's own UV position so the strings fan out radially.
            double du = Math.cos(ang) * 0.16, dv = Math.sin(ang) * 0.55;
            Vec3 anchor = sheetPoint(geo.pointAt(clamp(uv[0] + du, 0.0, 1.0), clamp(uv[1] + dv, -1.0, 1.0)), pull, gameTime);
            emitRibbon(buf, pose, cam, anchor, rim, 0.0165F, 0.90F);
        }
        BufferUploader.drawWithShader(buf.buildOrThrow());
    }

    /** Find the trapped-drone state whose net id matches. */
    private static Entangle findEntangleForNet(UUID netId) {
        for (Entangle e : ENTANGLES.values()) {
            if (netId.equals(e.netId)) return e;
        }
        return null;
    }

    /**
     * Apply the trapped-body gather ({@link #deform}) to a rest-lattice point, then layer the net's
     * tremor ripple on top when the tremor is above a small threshold.
     */
    private static Vec3 sheetPoint(Vec3 p, Entangle pull, float gameTime) {
        Vec3 out = deform(p, pull, gameTime);
        // Tremors at or below 0.06 add no ripple.
        if (sheetTremor <= 0.06F) return out;
        // High-frequency ripple; amplitude scales with tremor (~3.5cm peak at full tremor).
        double amp = 0.035D * sheetTremor;
        double t = gameTime * 13.0D;
        double ripple = amp * Math.sin(t + p.x * 3.1D + p.z * 2.3D);
        double chop = amp * 1.35D * Math.sin(t * 1.27D + p.x * 2.7D + p.y * 3.9D);
        double crossRipple = amp * Math.sin(t * 0.91D + p.z * 3.4D + p.y * 2.1D);
        return out.add(ripple, chop, crossRipple);
    }

    /** The deformable sheet: gathered toward the trapped drone, with a light twitch. */
    private static Vec3 deform(Vec3 p, Entangle pull, float gameTime) {
        if (pull == null) return p;
        Vec3 target = new Vec3(pull.x, pull.y, pull.z);
        Vec3 rel = p.subtract(target);
        double d = rel.length();
        // This guard avoids dividing by d for a point sitting on the drone centre.
        if (d < 1.0E-4D) return p;
        // Smooth influence falloff: strongest at the drone, none beyond 3.4 blocks.
        double influence = Math.max(0.0D, 1.0D - d / 3.4D);
        if (influence <= 0.0D) return p;
        influence = influence * influence * (3.0D - 2.0D * influence); // smoothstep
        // Points are never pulled closer than the bag radius around the drone.
        double bag = Math.max(pull.w, pull.h) * 0.66 + 0.12;
        // Points already inside the bag radius are pushed out to it, not left in place. Example:
        // d=1.7 gives influence 0.5 after smoothstep, so newD = 1.7 × 0.58 ≈ 0.99. For w=h=0.5 the
        // bag is 0.45.
        double newD = Math.max(bag, d * (1.0D - 0.84D * influence));
        Vec3 pulled = target.add(rel.scale(newD / d));
        // Light vertical twitch on top.
        double stir = 0.06D * influence * Math.sin(gameTime * 26.0D + p.x * 5.0D + p.z * 4.0D);
        pulled = pulled.add(0.0D, stir, 0.0D);
        return pulled;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static ItemStack findPendingNet(Minecraft mc) {
        if (mc.player == null) return ItemStack.EMPTY;
        ItemStack main = mc.player.getMainHandItem();
        // A pending net in the main hand takes priority over one in the off hand.
        if (main.getItem() instanceof DroneNetItem && StackNbt.get(main).getBoolean("NetPending")) {
            return main;
        }
        ItemStack off = mc.player.getOffhandItem();
        if (off.getItem() instanceof DroneNetItem && StackNbt.get(off).getBoolean("NetPending")) {
            return off;
        }
        return ItemStack.EMPTY;
    }

    /** World-space anchor point on a block face (1 cm off the surface). */
    private static Vec3 faceAnchor(BlockPos pos, Direction face) {
        return Vec3.atCenterOf(pos).add(face.getStepX() * 0.51, face.getStepY() * 0.51, face.getStepZ() * 0.51);
    }

    private static void drawSolidFace(
            PoseStack pose, Vec3 cam, BlockPos pos, Direction face,
            float r, float g, float b, float a) {
        // The fill is inset 0.01 and the border 0.005, so the border sits just outside the fill.
        Vec3[] q = faceCorners(pos, face, 0.01F);
        Tesselator tess = Tesselator.getInstance();
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Matrix4f mat = pose.last().pose();
        pc(buf, mat, cam, q[0], r, g, b, a);
        pc(buf, mat, cam, q[1], r, g, b, a);
        pc(buf, mat, cam, q[2], r, g, b, a);
        pc(buf, mat, cam, q[3], r, g, b, a);
        BufferUploader.drawWithShader(buf.buildOrThrow());
    }

    private static void drawFaceBorder(
            PoseStack pose, Vec3 cam, BlockPos pos, Direction face,
            float r, float g, float b, float a) {
        Vec3[] q = faceCorners(pos, face, 0.005F);
        Tesselator tess = Tesselator.getInstance();
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float t = 0.03F;
        emitColorRibbon(buf, pose, cam, q[0], q[1], t, r, g, b, a);
        emitColorRibbon(buf, pose, cam, q[1], q[2], t, r, g, b, a);
        emitColorRibbon(buf, pose, cam, q[2], q[3], t, r, g, b, a);
        emitColorRibbon(buf, pose, cam, q[3], q[0], t, r, g, b, a);
        BufferUploader.drawWithShader(buf.buildOrThrow());
    }

    private static Vec3[] faceCorners(BlockPos pos, Direction face, float inset) {
        double x0 = pos.getX() + inset;
        double y0 = pos.getY() + inset;
        double z0 = pos.getZ() + inset;
        double x1 = pos.getX() + 1.0 - inset;
        double y1 = pos.getY() + 1.0 - inset;
        double z1 = pos.getZ() + 1.0 - inset;
        // The quad is pushed 0.003 off the block face so it doesn't z-fight with the block
        // surface.
        double push = 0.003;
        // The corners in each case go around the face in order, so the border ribbons
        // q0→q1→q2→q3→q0 trace its outline.
        return switch (face) {
            case UP -> new Vec3[] {
                    new Vec3(x0, y1 + push, z0), new Vec3(x1, y1 + push, z0),
                    new Vec3(x1, y1 + push, z1), new Vec3(x0, y1 + push, z1)};
            case DOWN -> new Vec3[] {
                    new Vec3(x0, y0 - push, z1), new Vec3(x1, y0 - push, z1),
                    new Vec3(x1, y0 - push, z0), new Vec3(x0, y0 - push, z0)};
            case NORTH -> new Vec3[] {
                    new Vec3(x1, y0, z0 - push), new Vec3(x0, y0, z0 - push),
                    new Vec3(x0, y1, z0 - push), new Vec3(x1, y1, z0 - push)};
            case SOUTH -> new Vec3[] {
                    new Vec3(x0, y0, z1 + push), new Vec3(x1, y0, z1 + push),
                    new Vec3(x1, y1, z1 + push), new Vec3(x0, y1, z1 + push)};
            case WEST -> new Vec3[] {
                    new Vec3(x0 - push, y0, z0), new Vec3(x0 - push, y0, z1),
                    new Vec3(x0 - push, y1, z1), new Vec3(x0 - push, y1, z0)};
            case EAST -> new Vec3[] {
                    new Vec3(x1 + push, y0, z1), new Vec3(x1 + push, y0, z0),
                    new Vec3(x1 + push, y1, z0), new Vec3(x1 + push, y1, z1)};
        };
    }

    /** A flat quad of woven cloth between four corners in a fixed colour; the far edge is slightly fainter. */
    private static void emitPanel(
            BufferBuilder buf, PoseStack pose, Vec3 cam,
            Vec3 tl, Vec3 tr, Vec3 br, Vec3 bl, float u0, float u1, float alpha) {
        Matrix4f mat = pose.last().pose();
        float r = 0.20F;
        float g = 0.24F;
        float b = 0.30F;
        vert(buf, mat, cam, tl, u0, 0.0F, r, g, b, alpha);
        // The far edge of each panel is drawn at 90% alpha.
        vert(buf, mat, cam, bl, u0, 1.0F, r, g, b, alpha * 0.9F);
        vert(buf, mat, cam, br, u1, 1.0F, r, g, b, alpha * 0.9F);
        vert(buf, mat, cam, tr, u1, 0.0F, r, g, b, alpha);
    }

    /** A camera-facing ribbon of woven webbing between two points. */
    private static void emitRibbon(BufferBuilder buf, PoseStack pose, Vec3 cam, Vec3 from, Vec3 to, float halfW, float alpha) {
        emitColorRibbonTex(buf, pose, cam, from, to, halfW, 0.32F, 0.40F, 0.50F, alpha);
    }

    /** Solid-colour ribbon for face borders (position-color shader). */
    private static void emitColorRibbon(
            BufferBuilder buf, PoseStack pose, Vec3 cam, Vec3 from, Vec3 to, float halfW,
            float r, float g, float b, float a) {
        Vec3 dir = to.subtract(from);
        double len2 = dir.lengthSqr();
        if (len2 < 1.0E-8D) return;
        Vec3 mid = from.add(to).scale(0.5D);
        Vec3 toCam = cam.subtract(mid);

        Vec3 side = dir.cross(toCam);
        // When the camera looks straight along the segment, the world up vector is used instead. A
        // segment that is also vertical is skipped.
        if (side.lengthSqr() < 1.0E-8D) {
            side = dir.cross(new Vec3(0, 1, 0));
        }
        if (side.lengthSqr() < 1.0E-8D) return;
        side = side.normalize().scale(halfW);

        Matrix4f mat = pose.last().pose();

        Vec3 v0 = from.subtract(side);
        Vec3 v1 = from.add(side);
        Vec3 v2 = to.add(side);
        Vec3 v3 = to.subtract(side);

        pc(buf, mat, cam, v0, r, g, b, a);
        pc(buf, mat, cam, v1, r, g, b, a);
        pc(buf, mat, cam, v2, r, g, b, a);
        pc(buf, mat, cam, v3, r, g, b, a);
    }

    /** Textured ribbon for mesh cords (U runs along the segment, V across it). */
    private static void emitColorRibbonTex(
            BufferBuilder buf, PoseStack pose, Vec3 cam, Vec3 from, Vec3 to, float halfW,
            float r, float g, float b, float a) {
        Vec3 dir = to.subtract(from);
        double len2 = dir.lengthSqr();
        if (len2 < 1.0E-8D) return;
        Vec3 mid = from.add(to).scale(0.5D);
        Vec3 toCam = cam.subtract(mid);

        Vec3 side = dir.cross(toCam);
        if (side.lengthSqr() < 1.0E-8D) {
            side = dir.cross(new Vec3(0, 1, 0));
        }
        if (side.lengthSqr() < 1.0E-8D) return;
        side = side.normalize().scale(halfW);

        Matrix4f mat = pose.last().pose();

        Vec3 v0 = from.subtract(side);
        Vec3 v1 = from.add(side);
        Vec3 v2 = to.add(side);
        Vec3 v3 = to.subtract(side);

        vert(buf, mat, cam, v0, 0.0F, 0.0F, r, g, b, a);
        vert(buf, mat, cam, v1, 0.0F, 1.0F, r, g, b, a);
        vert(buf, mat, cam, v2, 1.0F, 1.0F, r, g, b, a);
        vert(buf, mat, cam, v3, 1.0F, 0.0F, r, g, b, a);
    }

    private static void vert(
            BufferBuilder buf, Matrix4f mat, Vec3 cam, Vec3 p, float u, float v,
            float r, float g, float b, float a) {
        // Vertices are camera-relative, so float precision holds far from the world origin.
        buf.addVertex(mat, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setUv(u, v)
                .setColor(r, g, b, a);
    }

    private static void pc(BufferBuilder buf, Matrix4f mat, Vec3 cam, Vec3 p, float r, float g, float b, float a) {
        buf.addVertex(mat, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z))
                .setColor(r, g, b, a);
    }
}
