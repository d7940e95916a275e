/*
 * Draws a glowing exhaust trail, heat rings and a nose flare behind each living client-side entity
 * that DestructiveRocketFxTracker reports as marked. Each unpaused client tick appends the
 * entity's position to a Trail kept in TRAILS under the entity id, capped at a fixed length. The
 * same tick drops trails, and their marked ids, for entities no longer seen; a client-side leave
 * event does this at once. At the after-particles render stage each trail becomes a path whose
 * last point follows the interpolated entity position, drawn as additive camera-facing ribbons,
 * axis-aligned discs and billboards. Render state is set once around the whole loop and restored
 * after it.
 */
package com.example.sbw_ew_addon;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.joml.Matrix4f;

/**
 * Subscribed only on the client dist, so these handlers never run on a dedicated server.
 */
@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class DestructiveRocketClientFx {

    private static final ResourceLocation TEX_GLOW =
            ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "textures/fx/demolish_glow.png");
    private static final ResourceLocation TEX_FLASH =
            ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "textures/fx/demolish_flash.png");
    private static final ResourceLocation TEX_RING =
            ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "textures/fx/demolish_ring.png");

    /**
     * Maximum points kept per trail; one point is pushed per unpaused tick, so this covers about
     * the last 18 ticks of movement.
     */
    private static final int TRAIL_LEN = 18;
    /**
     * Trails farther than this many blocks from the camera are skipped at render time; the check
     * compares squared distances, so the limit is 9216.
     */
    private static final double MAX_DIST = 96.0;

    /**
     * Entity id to trail, written by the tick and leave handlers and iterated by the render
     * handler.
     */
    private static final Map<Integer, Trail> TRAILS = new ConcurrentHashMap<>();

    private DestructiveRocketClientFx() {
    }

    private static final class Trail {

        /**
         * Oldest point at the head, newest at the tail.
         */
        private final Deque<Vec3> points = new ArrayDeque<>(TRAIL_LEN + 2);
        /**
         * Velocity at the last push, used by smoothed to step back from the tip when only one
         * point exists.
         */
        private Vec3 lastVel = Vec3.ZERO;

        /**
         * Appends the newest position and trims from the head, so after 20 pushes only the last 18
         * remain.
         */
        void push(Vec3 pos, Vec3 vel) {
            this.points.addLast(pos);
            while (this.points.size() > TRAIL_LEN) {
                this.points.removeFirst();
            }
            this.lastVel = vel;
        }

        /**
         * Returns a copy of the points whose last entry is replaced by the entity's position at
         * partial tick pt, lifted by 35% of its box height as in push, so the nose moves smoothly
         * between ticks while the stored history is untouched.
         */
        List<Vec3> smoothed(Entity e, float pt) {
            List<Vec3> list = new ArrayList<>(this.points);
            Vec3 tip = e.getPosition(pt).add(0.0, e.getBbHeight() * 0.35, 0.0);
            if (!list.isEmpty()) {
                list.set(list.size() - 1, tip);
            } else {
                list.add(tip);
            }
            // A single point cannot form a segment, so a point 0.55 blocks behind the tip along
            // the reversed last velocity is prepended; near-zero velocity gives no direction and
            // the list stays at one point, which the renderer skips.
            if (this.lastVel.lengthSqr() > 1.0e-4 && list.size() >= 1) {
                Vec3 back = tip.add(this.lastVel.normalize().scale(-0.55));
                if (list.size() == 1) {
                    list.add(0, back);
                }
            }
            return list;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) {
            return;
        }
        // Ids of marked, living entities seen this tick; any trail whose id is missing here is
        // pruned below.
        java.util.Set<Integer> live = ConcurrentHashMap.newKeySet();
        for (Entity e : level.entitiesForRendering()) {
            if (!DestructiveRocketFxTracker.isMarkedClient(e) || !e.isAlive()) {
                continue;
            }
            live.add(e.getId());
            // position() is the tick position; interpolation happens later in smoothed.
            Trail trail = TRAILS.computeIfAbsent(e.getId(), id -> new Trail());
            Vec3 pos = e.position().add(0.0, e.getBbHeight() * 0.35, 0.0);
            Vec3 vel = e.getDeltaMovement();
            trail.push(pos, vel);
        }
        Iterator<Map.Entry<Integer, Trail>> it = TRAILS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Trail> en = it.next();
            if (!live.contains(en.getKey())) {
                // The tracker id is cleared along with the trail, keeping the marked set in step
                // with TRAILS.
                DestructiveRocketFxTracker.clearLocal(en.getKey());
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // Only client levels matter, since TRAILS holds client render state.
        if (!event.getLevel().isClientSide()) {
            return;
        }
        int id = event.getEntity().getId();
        TRAILS.remove(id);
        DestructiveRocketFxTracker.clearLocal(id);
    }

    @SuppressWarnings("unused")
    private static void spawnParticles(Minecraft mc, Entity e, Trail trail, net.minecraft.util.RandomSource random) {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (TRAILS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().getPosition();
        // Fraction between the last two game ticks, used to interpolate the nose and animate the
        // pulses.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Additive blending (source alpha, one) makes overlapping layers brighten instead of
        // covering each other; depth writes are off so translucent quads don't hide one another,
        // and culling is off so quads show from both sides.
        RenderSystem.enableBlend();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        Tesselator tess = Tesselator.getInstance();
        for (Map.Entry<Integer, Trail> en : TRAILS.entrySet()) {
            // Entity is looked up each frame; ids whose entity is gone or dead are skipped until
            // the next tick prunes them.
            Entity e = mc.level.getEntity(en.getKey());
            if (e == null || !e.isAlive()) {
                continue;
            }
            double distSq = cam.distanceToSqr(e.position());
            if (distSq > MAX_DIST * MAX_DIST) {
                continue;
            }
            Trail trail = en.getValue();
            List<Vec3> path = trail.smoothed(e, pt);
            // smoothed returns one point when the trail had a single point and velocity was near
            // zero.
            if (path.size() < 2) {
                continue;
            }
            Vec3 vel = e.getDeltaMovement();
            // Discs are oriented along motion, falling back to the look direction when the entity
            // is nearly still.
            Vec3 axis = vel.lengthSqr() > 1.0e-4 ? vel.normalize() : e.getLookAngle();
            Vec3 nose = path.get(path.size() - 1);
            Vec3 nozzle = path.get(Math.max(0, path.size() - 2));
            // pulse swings between 0.5 and 1.0; intensity starts at 0.7, adds 0.12 per
            // block-per-tick of speed and is clamped to 1.35 before the pulse, so speed 2 gives
            // 0.94.
            float pulse = 0.75f + 0.25f * Mth.sin((e.tickCount + pt) * 0.55f);
            float intensity = Mth.clamp(0.7f + (float) vel.length() * 0.12f, 0.7f, 1.35f) * pulse;

            drawPlumeRibbon(pose, tess, cam, path, intensity, pt, mc);
            drawHeatRings(pose, tess, cam, path, axis, e.tickCount + pt, intensity);
            drawNoseBloom(pose, tess, cam, nose, nozzle, intensity, e.tickCount + pt);
        }

        // Restores default blending, depth writes and culling so later stages render normally.
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void drawPlumeRibbon(PoseStack pose, Tesselator tess, Vec3 cam, List<Vec3> path,
                                          float intensity, float pt, Minecraft mc) {
        // With the custom plume shader loaded, scaled game time and intensity go to its uniforms,
        // tolerating missing ones; otherwise the vanilla position-texture-color shader with the
        // glow texture is used.
        ShaderInstance plume = EmpShaders.demolishPlume();
        if (plume != null) {
            RenderSystem.setShader(EmpShaders::demolishPlume);
            Uniform gt = plume.getUniform("GameTime");
            if (gt != null) {
                gt.set((mc.level.getGameTime() + pt) * 0.05f);
            }
            Uniform pi = plume.getUniform("PlumeIntensity");
            if (pi != null) {
                pi.set(intensity);
            }
        } else {
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            bind(TEX_GLOW);
        }

        // Three nested layers from wide faint orange to narrow near-white; at intensity 1
        // half-widths are 0.72, 0.38, 0.16 and alphas 0.42, 0.62, 0.9.
        drawRibbon(pose, tess, cam, path, 0.72f * intensity, 1.0f, 0.38f, 0.06f, 0.42f * intensity);
        drawRibbon(pose, tess, cam, path, 0.38f * intensity, 1.0f, 0.55f, 0.12f, 0.62f * intensity);
        drawRibbon(pose, tess, cam, path, 0.16f * intensity, 1.0f, 0.92f, 0.55f, 0.9f * intensity);
    }

    /**
     * Builds one quad per path segment in world coordinates, shifted by minus the camera so
     * vertices are camera-relative, and draws them as one mesh with the currently set shader and
     * texture.
     */
    private static void drawRibbon(PoseStack pose, Tesselator tess, Vec3 cam, List<Vec3> path,
                                     float halfW, float r, float g, float b, float alpha) {
        if (path.size() < 2 || alpha < 0.02f) {
            return;
        }
        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f mat = pose.last().pose();
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        int n = path.size() - 1;
        for (int i = 0; i < n; i++) {
            Vec3 a = path.get(i);
            Vec3 c = path.get(i + 1);
            Vec3 dir = c.subtract(a);
            // Consecutive duplicate points give no direction and are skipped.
            if (dir.lengthSqr() < 1.0e-8) {
                continue;
            }
            Vec3 mid = a.add(c).scale(0.5);
            Vec3 camDir = mid.subtract(cam).normalize();
            // The side vector is perpendicular to both the segment and the view ray, so each quad
            // faces the camera; if they are parallel, world up is used.
            Vec3 side = dir.normalize().cross(camDir);
            if (side.lengthSqr() < 1.0e-8) {
                side = new Vec3(0, 1, 0);
            }
            // Index 0 is the oldest point. With n = 17, width runs from 1.45 × halfW at the tail
            // to 0.55 × halfW at the nose, alpha from 0.4 × alpha to full and u from 1 to 0, so
            // the exhaust is broad and faint behind, tight and bright at the rocket.
            float taperA = 0.55f + 0.9f * (1.0f - (float) i / n);
            float taperB = 0.55f + 0.9f * (1.0f - (float) (i + 1) / n);
            Vec3 sideA = side.normalize().scale(halfW * taperA);
            Vec3 sideB = side.normalize().scale(halfW * taperB);
            float u0 = 1.0f - (float) i / n;
            float u1 = 1.0f - (float) (i + 1) / n;
            float a0 = alpha * (0.4f + 0.6f * ((float) i / n));
            float a1 = alpha * (0.4f + 0.6f * ((float) (i + 1) / n));
            // Corners a+side, c+side, c−side, a−side trace the quad's outline in order, as QUADS
            // mode needs.
            put(buf, mat, a.add(sideA), u0, 0.0f, r, g, b, a0);
            put(buf, mat, c.add(sideB), u1, 0.0f, r, g, b, a1);
            put(buf, mat, c.subtract(sideB), u1, 1.0f, r, g, b, a1);
            put(buf, mat, a.subtract(sideA), u0, 1.0f, r, g, b, a0);
        }
        // build returns null when no vertex was added, such as when every segment was skipped;
        // nothing is drawn then.
        MeshData mesh = buf.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
        pose.popPose();
    }

    private static void drawHeatRings(PoseStack pose, Tesselator tess, Vec3 cam, List<Vec3> path,
                                        Vec3 axis, float age, float intensity) {
        ShaderInstance wave = EmpShaders.empWave();
        // Rings need the wave shader and at least three path points; there is no fallback.
        if (wave == null || path.size() < 3) {
            return;
        }
        RenderSystem.setShader(EmpShaders::empWave);
        Uniform gt = wave.getUniform("GameTime");
        if (gt != null) {
            gt.set(age * 0.05f);
        }
        // Five rings, staggered 0.17 in phase, each advancing 0.08 per tick and wrapping every
        // 12.5 ticks; phase 0 sits at the nose and later phases move toward the tail as radius
        // grows from 0.35 to 1.25 and alpha fades. With 18 points and phase 0.25, t = 0.75 gives
        // index 12, radius 0.575 and alpha 0.21 × intensity.
        int rings = 5;
        for (int i = 0; i < rings; i++) {
            float phase = (age * 0.08f + i * 0.17f) % 1.0f;
            float t = 1.0f - phase;
            int idx = Mth.clamp((int) (t * (path.size() - 1)), 0, path.size() - 1);
            Vec3 center = path.get(idx);
            float radius = 0.35f + 0.9f * phase;
            float alpha = (1.0f - phase) * 0.28f * intensity;
            // Set before each disc so that disc's draw uses its own progress value.
            Uniform prog = wave.getUniform("WaveProgress");
            if (prog != null) {
                prog.set(Mth.clamp(phase, 0.0f, 1.0f));
            }
            drawOrientedDisc(pose, tess, cam, center, axis, radius, alpha, 1.0f, 0.45f, 0.10f);
        }
    }

    private static void drawNoseBloom(PoseStack pose, Tesselator tess, Vec3 cam, Vec3 nose,
                                        Vec3 nozzle, float intensity, float age) {
        // Switches back to the vanilla shader, since the ribbon or rings may have left a custom
        // one set.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        float pulse = 0.85f + 0.15f * Mth.sin(age * 1.8f);
        bind(TEX_FLASH);
        // A small bright flash and a wider glow at the nose, plus a glow at the nozzle, the
        // second-last path point.
        drawBillboard(pose, tess, cam, nose, 0.55f * intensity * pulse, 0.7f * intensity, 1.0f, 0.9f, 0.55f);
        bind(TEX_GLOW);
        drawBillboard(pose, tess, cam, nose, 1.10f * intensity, 0.45f * intensity, 1.0f, 0.4f, 0.08f);
        drawBillboard(pose, tess, cam, nozzle, 0.85f * intensity, 0.55f * intensity, 1.0f, 0.35f, 0.05f);
        bind(TEX_RING);
        // p wraps every 1/0.12 ≈ 8.3 ticks, growing the nozzle ring from radius 0.7 to 2.1 while
        // its alpha fades to 0.
        float p = (age * 0.12f) % 1.0f;
        drawBillboard(pose, tess, cam, nozzle, 0.7f + 1.4f * p, (1.0f - p) * 0.35f * intensity, 1.0f, 0.35f, 0.05f);
    }

    /**
     * Square of half-size radius in the plane perpendicular to axis, so it reads as a ring around
     * the flight path rather than facing the camera.
     */
    private static void drawOrientedDisc(PoseStack pose, Tesselator tess, Vec3 cam, Vec3 center,
                                           Vec3 axis, float radius, float alpha, float r, float g, float b) {
        if (alpha < 0.02f) {
            return;
        }
        Vec3 u = basisU(axis);
        Vec3 v = axis.cross(u).normalize();
        Vec3 uu = u.scale(radius);
        Vec3 vv = v.scale(radius);
        Vec3 c0 = center.add(uu).add(vv);
        Vec3 c1 = center.subtract(uu).add(vv);
        Vec3 c2 = center.subtract(uu).subtract(vv);
        Vec3 c3 = center.add(uu).subtract(vv);

        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f mat = pose.last().pose();
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        put(buf, mat, c0, 1.0f, 0.0f, r, g, b, alpha);
        put(buf, mat, c1, 0.0f, 0.0f, r, g, b, alpha);
        put(buf, mat, c2, 0.0f, 1.0f, r, g, b, alpha);
        put(buf, mat, c3, 1.0f, 1.0f, r, g, b, alpha);
        BufferUploader.drawWithShader(buf.buildOrThrow());
        pose.popPose();
    }

    /**
     * Camera-facing square: right is perpendicular to the view ray and world up, up to right and
     * the view ray; a vertical view ray falls back to world X. Faint or tiny quads and centers at
     * the camera are skipped.
     */
    private static void drawBillboard(PoseStack pose, Tesselator tess, Vec3 cam, Vec3 center,
                                        float radius, float alpha, float r, float g, float b) {
        if (alpha < 0.02f || radius < 0.05f) {
            return;
        }
        Vec3 toCam = cam.subtract(center);
        if (toCam.lengthSqr() < 1.0e-6) {
            return;
        }
        Vec3 forward = toCam.normalize();
        Vec3 right = forward.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1.0e-6) {
            right = new Vec3(1, 0, 0);
        }
        right = right.normalize().scale(radius);
        Vec3 up = right.cross(forward).normalize().scale(radius);
        Vec3 c0 = center.add(right).add(up);
        Vec3 c1 = center.subtract(right).add(up);
        Vec3 c2 = center.subtract(right).subtract(up);
        Vec3 c3 = center.add(right).subtract(up);

        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f mat = pose.last().pose();
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        put(buf, mat, c0, 1.0f, 0.0f, r, g, b, alpha);
        put(buf, mat, c1, 0.0f, 0.0f, r, g, b, alpha);
        put(buf, mat, c2, 0.0f, 1.0f, r, g, b, alpha);
        put(buf, mat, c3, 1.0f, 1.0f, r, g, b, alpha);
        BufferUploader.drawWithShader(buf.buildOrThrow());
        pose.popPose();
    }

    /**
     * Unit vector perpendicular to axis, crossing with world Y or, for a vertical axis, world X.
     */
    private static Vec3 basisU(Vec3 axis) {
        Vec3 n = axis.normalize();
        Vec3 u = n.cross(new Vec3(0, 1, 0));
        if (u.lengthSqr() < 1.0e-6) {
            u = n.cross(new Vec3(1, 0, 0));
        }
        return u.normalize();
    }

    private static void bind(ResourceLocation tex) {
        RenderSystem.setShaderTexture(0, tex);
    }

    /**
     * Writes one vertex in POSITION_TEX_COLOR order: position transformed by mat, then UV, then
     * color.
     */
    private static void put(BufferBuilder buf, Matrix4f mat, Vec3 p, float u, float v, float r, float g, float b,
                            float a) {
        buf.addVertex(mat, (float) p.x, (float) p.y, (float) p.z)
                .setUv(u, v)
                .setColor(r, g, b, a);
    }
}
