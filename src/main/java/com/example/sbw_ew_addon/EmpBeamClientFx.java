/*
 * Keeps a client-side list of short-lived EMP beam effects and draws them in world space each
 * frame. spawn turns a packet into a Beam entry, the post-tick handler ages every entry and drops
 * it once its age reaches its life, and the level-render handler draws all live entries in four
 * passes: coloured beam quads with a white core and a moving bolus, wave discs (shader or textured
 * fallback), additive billboards at the ends, and textured arc strips. Every pass reads the shared
 * static BEAMS list and rebuilds chain paths from each beam's seed, so all passes see the same
 * zigzag. Fades come from (age + partial tick) / life, which runs from 1 at spawn toward 0 at
 * expiry.
 */
package com.example.sbw_ew_addon;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * EMP beam client FX:
 * - Straight or zigzag (chain) beam path with a bright white core and a travelling bolus.
 * - Sonic wave discs along the path and at both ends (shader, with textured fallback).
 * - Additive shock, flash and ring billboards at impact and muzzle.
 * - Textured arc overlays along the bolt while the beam lives.
 */
@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class EmpBeamClientFx {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private EmpBeamClientFx() {}

    /** Called with an EmpBeamPacket to start a new beam effect. */
    public static void spawn(EmpBeamPacket pkt) {
        Minecraft mc = Minecraft.getInstance();
        // A beam is sticky only when the local player fired it, it uses the primary style and the
        // camera is in first person; other players' beams and third-person views keep the packet's
        // start point.
        boolean stickyFp = mc.player != null
                && pkt.shooterId == mc.player.getId()
                && pkt.style == EmpBeamPacket.STYLE_PRIMARY
                && mc.options.getCameraType().isFirstPerson();
        Vec3 from = stickyFp ? firstPersonShoulderMuzzle(mc) : new Vec3(pkt.x0, pkt.y0, pkt.z0);
        Vec3 to = new Vec3(pkt.x1, pkt.y1, pkt.z1);
        // The Beam constructor raises a zero or negative duration to 1, so the fade divisions
        // below never divide by zero.
        BEAMS.add(new Beam(from, to, pkt.durationTicks, pkt.shooterId, pkt.style, pkt.seed, stickyFp));
    }

    /** Camera-locked muzzle point in first person so the beam tracks on screen. */
    private static Vec3 firstPersonShoulderMuzzle(Minecraft mc) {
        // Builds the muzzle from the live camera basis rather than the player's body, so it stays
        // fixed relative to the screen.
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 eye = cam.getPosition();
        Vector3f lookF = cam.getLookVector();
        Vector3f upF = cam.getUpVector();
        Vec3 look = new Vec3(lookF.x(), lookF.y(), lookF.z()).normalize();
        Vec3 up = new Vec3(upF.x(), upF.y(), upF.z()).normalize();
        Vec3 right = look.cross(up);
        // If look and up were parallel the cross product would be near zero and normalizing it
        // would give a useless vector, so world X is used instead.
        if (right.lengthSqr() < 1.0e-6) right = new Vec3(1, 0, 0);
        right = right.normalize();
        // Offset from the eye: 0.48 blocks right, 0.18 down and 0.88 forward.
        return eye.add(right.scale(0.48)).add(up.scale(-0.18)).add(look.scale(0.88));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The iterator is used so expired beams can be removed while looping; a beam with life 1
        // is removed on its first tick.
        Iterator<Beam> it = BEAMS.iterator();
        while (it.hasNext()) {
            Beam b = it.next();
            b.age++;
            if (b.age >= b.life) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // This event fires once per render stage, so without this check the beams would be drawn
        // several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (BEAMS.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().getPosition();
        // Partial tick is the fraction of the way to the next tick, added to age so fades and
        // motion move smoothly between ticks.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);

        // Keep sticky first-person beams tacked to the shoulder muzzle.
        for (Beam beam : BEAMS) {
            // The muzzle is recomputed every frame while the shooter stays in first person; after
            // switching view, from keeps the last computed point.
            if (beam.stickyFp && mc.options.getCameraType().isFirstPerson()
                    && mc.player != null && beam.shooterId == mc.player.getId()) {
                beam.from = firstPersonShoulderMuzzle(mc);
            }
        }

        // Blending is on, culling is off so quads show from both sides, and depth writes are off
        // so overlapping translucent layers do not hide one another; all three are restored at the
        // end of this method.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        Tesselator tess = Tesselator.getInstance();

        // ---- Layer 1: colored beam + bright white core ----
        for (Beam beam : BEAMS) {
            // Example: life 20, age 5, partial 0.5 gives 1 - 5.5 / 20 = 0.725.
            float life = 1.0F - (beam.age + pt) / beam.life;
            // The pulse swings between 0.4 and 1.0, so alpha flickers while it fades.
            float pulse = 0.7F + 0.3F * Mth.sin((beam.age + pt) * 2.2F);
            float alpha = Mth.clamp(life * pulse, 0.0F, 1.0F);
            boolean chain = beam.style == EmpBeamPacket.STYLE_CHAIN;
            // This value is passed as a half-width; at full life a primary beam is 0.27 and a
            // chain beam 0.32 blocks either side of the axis.
            float width = chain ? (0.14F + 0.18F * life) : (0.11F + 0.16F * life);
            float r = chain ? 0.55F : 0.15F;
            float g = chain ? 0.75F : 0.95F;
            float b = 1.0F;
            List<Vec3> path = beamPath(beam);
            for (int i = 0; i < path.size() - 1; i++) {
                Vec3 a = path.get(i);
                Vec3 c = path.get(i + 1);
                // Each segment gets two quads: the coloured outer band, then a white core at 34%
                // of the width; the last argument scales alpha per band.
                drawBeamQuad(pose, tess, cam, a, c, width, alpha, r, g, b, chain ? 0.55F : 0.48F);
                drawBeamQuad(pose, tess, cam, a, c, width * 0.34F, alpha, 1.0F, 1.0F, 1.0F, 0.9F);
            }

            // Energy bolus traversing the beam (muzzle → impact).
            if (life > 0.05F) {
                // The bolus is skipped on very short beams; length is the straight from-to
                // distance, not the zigzag length.
                double len = beam.to.subtract(beam.from).length();
                if (len > 0.2) {
                    // The bolus position wraps from 0 to 1; at 0.16 per tick a primary bolus
                    // crosses the beam every 6.25 ticks, a chain bolus about every 4.5 ticks.
                    float bolusT = ((beam.age + pt) * (chain ? 0.22F : 0.16F)) % 1.0F;
                    Vec3 bolus = samplePath(path, bolusT);
                    // The bolus is a wide quad 0.7 blocks long, centred on the sampled point and
                    // laid along the straight from-to direction even on zigzag paths.
                    drawBeamQuad(pose, tess, cam, bolus.add(beam.from.subtract(beam.to).normalize().scale(0.35)),
                            bolus.add(beam.to.subtract(beam.from).normalize().scale(0.35)),
                            width * 1.8F, alpha * 0.9F, 0.7F, 1.0F, 1.0F, 1.0F);
                }
            }
            if (mc.level.random.nextFloat() < (chain ? 0.75F : 0.5F)) {
            }
        }

        // ---- Layer 2: expanding sonic shock waves along the path ----
        drawSonicWaves(pose, tess, cam, pt, mc);

        // ---- Layer 3: sonic burst billboards ----
        drawShockBursts(pose, tess, cam, pt, mc);

        // ---- Layer 4: textured arc glyphs along the bolt ----
        drawArcOverlays(pose, tess, cam, pt);

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    // ---------------------------------------------------------------------
    // Path / geometry helpers
    // ---------------------------------------------------------------------
    private static final int ALONG_RINGS = 8;
    private static final int BURST_RINGS = 4;

    /** Chain beams get a seeded multi-knot zigzag path; other styles are a straight segment. */
    private static List<Vec3> beamPath(Beam beam) {
        // The path is rebuilt on each call rather than stored, so every pass recomputes it from
        // the current from and to.
        if (beam.style != EmpBeamPacket.STYLE_CHAIN) {
            return List.of(beam.from, beam.to);
        }
        // Seeding from the beam makes every call give the same knots, so the zigzag is steady
        // between frames and matches across passes.
        RandomSource rng = RandomSource.create(beam.seed);
        Vec3 dir = beam.to.subtract(beam.from);
        double len = dir.length();
        // Chains shorter than 0.3 blocks are drawn straight.
        if (len < 0.3) return List.of(beam.from, beam.to);
        Vec3 axis = dir.normalize();
        Vec3 u = basisU(axis);
        Vec3 v = axis.cross(u).normalize();
        // The seed picks the segment count; a seed of 7 gives 5 + 7 % 3 = 6 segments, so 5 inner
        // knots.
        int segs = 5 + Math.abs(beam.seed) % 3;
        List<Vec3> pts = new ArrayList<>(segs + 1);
        pts.add(beam.from);
        for (int i = 1; i < segs; i++) {
            float t = (float) i / segs;
            // Jitter is 0.35 blocks near the ends and peaks at 0.9 at the middle (t = 0.5); from
            // and to stay fixed.
            double amp = 0.35 + 0.55 * Math.sin(t * Math.PI);
            double ox = (rng.nextDouble() - 0.5) * 2.0 * amp;
            double oy = (rng.nextDouble() - 0.5) * 2.0 * amp;
            // Each knot sits at its fraction along the axis, pushed sideways within plus or minus
            // amp along the two perpendicular axes u and v.
            pts.add(beam.from.add(axis.scale(len * t)).add(u.scale(ox)).add(v.scale(oy)));
        }
        pts.add(beam.to);
        return pts;
    }

    /**
     * Samples by segment index, not distance, so every segment takes an equal share of t whatever
     * its length.
     */
    private static Vec3 samplePath(List<Vec3> path, float t) {
        // A one-point path returns that point.
        if (path.size() < 2) return path.get(0);
        t = Mth.clamp(t, 0.0F, 1.0F);
        // Example: a 6-point path at t = 0.5 gives f = 2.5, segment 2, halfway; t = 1 gives f = 5,
        // clamped to segment 4 with local 1, which is the last point.
        float f = t * (path.size() - 1);
        int i = Math.min(path.size() - 2, (int) f);
        float local = f - i;
        return path.get(i).lerp(path.get(i + 1), local);
    }

    // ---------------------------------------------------------------------
    // Layer 2 — Sonic shock waves
    // ---------------------------------------------------------------------
    /**
     * Shader-driven wave discs perpendicular to the beam axis: shells travelling
     * along the path, plus expanding terminal shells at shooter and impact.
     */
    private static void drawSonicWaves(PoseStack pose, Tesselator tess, Vec3 cam, float pt, Minecraft mc) {
        // Without the wave shader, or with EMP shaders off, layer 2 draws textured rings along the
        // path instead of discs.
        ShaderInstance wave = EmpShaders.empWave();
        if (wave == null || !ModConfigs.CLIENT.empShaders.get()) {
            // Wave shader unavailable — fall back to textured rings along path.
            drawTexturedAlongRings(pose, tess, cam, pt);
            return;
        }
        // A supplier is passed so the shader is looked up when it is bound.
        RenderSystem.setShader(() -> EmpShaders.empWave());
        // Game time is scaled down by 20 before it goes to the shader's GameTime uniform, which is
        // set once for all discs.
        float gameTime = (mc.level.getGameTime() + pt) * 0.05F;
        Uniform gameTimeU = wave.getUniform("GameTime");
        if (gameTimeU != null) gameTimeU.set(gameTime);

        for (Beam beam : BEAMS) {
            List<Vec3> path = beamPath(beam);
            Vec3 from = beam.from;
            Vec3 to = beam.to;
            Vec3 dir = to.subtract(from);
            double len = dir.length();
            // Discs are oriented by the straight from-to axis, so beams too short to give a stable
            // direction are skipped.
            if (len < 0.15) continue;
            Vec3 axis = dir.normalize();
            float age = beam.age + pt;
            float life = 1.0F - age / beam.life;
            if (life <= 0.01F) continue;
            boolean chain = beam.style == EmpBeamPacket.STYLE_CHAIN;
            float tintR = chain ? 0.65F : 0.25F;
            float tintG = chain ? 0.8F : 0.95F;

            // --- A) In-flight expanding shells along the path ----------
            int rings = chain ? 10 : 8;
            for (int i = 0; i < rings; i++) {
                float phase = (float) i / rings;
                // Shell travels from muzzle to impact, wrapping around.
                float travel = (age * (chain ? 0.14F : 0.1F) + phase) % 1.0F;
                // Width grows at its own rate and offset per shell, so shells do not all widen in
                // step with their travel.
                float progress = ((age * 0.13F) + i * 0.17F) % 1.0F; // 0 = tight, 1 = wide
                Vec3 center = samplePath(path, travel);
                // Radius grows with progress and shrinks as the beam fades; at progress 0 and full
                // life a primary shell is 0.5 + 0.2 = 0.7.
                float maxR = (chain ? 0.65F : 0.5F) + 0.85F * progress + 0.2F * life;
                float a = life * (0.32F + 0.22F * (1.0F - progress)) * (chain ? 0.7F : 0.55F);
                drawWaveDisc(pose, tess, cam, center, axis, maxR, progress, a, tintR, tintG, 1.0F);
            }

            // --- B) Terminal pressure shells at shooter + impact --------------------
            for (int i = 0; i < 4; i++) {
                // Shell i starts growing once age passes 1.2 × i ticks and finishes 10 ticks
                // later, giving a staggered train of four.
                float progress = Mth.clamp((age * 0.10F) - i * 0.12F, 0.0F, 1.0F);
                // Shells that have not started or have finished are skipped instead of drawn at
                // zero or full size.
                if (progress <= 0.001F || progress >= 0.999F) continue;
                float maxR = (chain ? 0.9F : 0.7F) + 1.5F * progress;
                float a = life * (1.0F - progress) * (chain ? 0.55F : 0.4F);
                drawWaveDisc(pose, tess, cam, from, axis, maxR, progress, a, tintR, 1.0F, 1.0F);
                // The impact disc is 15% larger than the muzzle disc and uses the style's green
                // tint; the muzzle disc uses full green.
                drawWaveDisc(pose, tess, cam, to, axis, maxR * 1.15F, progress, a, tintR, tintG, 1.0F);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Layer 3 — Expanding additive billboards
    // ---------------------------------------------------------------------
    private static void drawShockBursts(PoseStack pose, Tesselator tess, Vec3 cam, float pt, Minecraft mc) {
        // Texture coordinates are needed for the billboard textures, so the textured colour shader
        // replaces the beam's colour-only shader.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        // Source-alpha-plus-one blending adds light, so overlapping billboards brighten rather
        // than cover each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);

        for (Beam beam : BEAMS) {
            float age = beam.age + pt;
            float life = 1.0F - age / beam.life;
            if (life <= 0.02F) continue;
            boolean chain = beam.style == EmpBeamPacket.STYLE_CHAIN;

            // --- Impact shock: fast outward expansion ---
            float shockT = Mth.clamp(age / (chain ? 8.0F : 10.0F), 0.0F, 1.0F);
            float shockA = life * (1.0F - shockT * 0.8F) * (chain ? 1.0F : 0.9F);
            // Primary shock radius grows from 0.7 to 3.2 blocks; chain from 0.9 to 3.9.
            float shockR = (chain ? 0.9F : 0.7F) + (chain ? 3.0F : 2.5F) * shockT;
            float cr = chain ? 0.7F : 0.35F, cg = chain ? 0.85F : 0.95F;
            // The bound texture stays in effect for every draw until the next bind.
            bind(TEX_SHOCK);
            drawBillboard(pose, tess, cam, beam.to, shockR, shockA, cr, cg, 1.0F);
            // hot core flash inside shock
            drawBillboard(pose, tess, cam, beam.to, shockR * 0.5F, shockA * 0.75F, 1.0F, 1.0F, 1.0F);

            // muzzle shock (source flash-in)
            if (chain) {
                drawBillboard(pose, tess, cam, beam.from, shockR * 0.85F, shockA * 0.85F, cr, cg, 1.0F);
                drawBillboard(pose, tess, cam, beam.from, shockR * 0.4F, shockA * 0.65F, 1.0F, 1.0F, 1.0F);
            }

            // --- Dedicated flash textures (additive) ---
            bind(TEX_FLASH);
            // Flashes are gone after 5 ticks for chain beams and 6 for primary, while the impact
            // flash radius keeps growing by 0.1 per tick.
            float flashA = life * Mth.clamp(1.0F - age / (chain ? 5.0F : 6.0F), 0.0F, 1.0F);
            drawBillboard(pose, tess, cam, beam.to, 1.1F + age * 0.1F, flashA, 0.85F, 1.0F, 1.0F);
            drawBillboard(pose, tess, cam, beam.from, chain ? 1.0F : 0.55F, flashA * (chain ? 0.9F : 0.6F), 0.7F, 1.0F, 1.0F);

            // --- Expanding sonic rings at impact (and muzzle for chain beams) ---
            bind(TEX_RING);
            int shells = chain ? 4 : 3;
            for (int i = 0; i < shells; i++) {
                // staggered expanding shells
                float p = Mth.clamp((age * 0.08F) - i * 0.11F, 0.0F, 1.0F);
                // Rings that have not started or are nearly done are skipped.
                if (p <= 0.01F || p >= 0.98F) continue;
                float r = (chain ? 1.0F : 0.85F) + (chain ? 2.6F : 2.1F) * p;
                float a = life * (1.0F - p) * (chain ? 0.45F : 0.35F);
                drawBillboard(pose, tess, cam, beam.to, r, a, cr, cg, 1.0F);
                if (chain) {
                    drawBillboard(pose, tess, cam, beam.from, r * 0.9F, a * 0.85F, cr, cg, 1.0F);
                }
            }
        }

        // Returns to the blend function set at the start of the frame.
        RenderSystem.defaultBlendFunc();
    }

    // ---------------------------------------------------------------------
    // Layer 4 — Textured arc overlays along the bolt
    // ---------------------------------------------------------------------
    private static void drawArcOverlays(PoseStack pose, Tesselator tess, Vec3 cam, float pt) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        // Arc strips use additive blending like the bursts.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        bind(TEX_ARC);

        for (Beam beam : BEAMS) {
            float life = 1.0F - (beam.age + pt) / beam.life;
            if (life < 0.05F) continue;
            boolean chain = beam.style == EmpBeamPacket.STYLE_CHAIN;
            float a = life * (chain ? 0.75F : 0.55F);
            // Half-width shrinks as the beam fades: a primary strip is 0.30 at full life and 0.18
            // near its end.
            float half = (chain ? 0.24F : 0.18F) + 0.12F * life;
            List<Vec3> path = beamPath(beam);
            for (int i = 0; i < path.size() - 1; i++) {
                // One strip per path segment, so chain beams get a bent arc that follows the same
                // knots as the coloured beam.
                drawBeamTextured(pose, tess, cam, path.get(i), path.get(i + 1), half, a);
            }
        }

        RenderSystem.defaultBlendFunc();
    }

    /** Wave shader unavailable — textured rings along the path instead. */
    private static void drawTexturedAlongRings(PoseStack pose, Tesselator tess, Vec3 cam, float pt) {
        // This fallback keeps the default blend function, so its rings blend normally rather than
        // additively.
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        bind(TEX_RING);
        for (Beam beam : BEAMS) {
            List<Vec3> path = beamPath(beam);
            Vec3 dir = beam.to.subtract(beam.from);
            double len = dir.length();
            if (len < 0.15) continue;
            Vec3 axis = dir.normalize();
            float age = beam.age + pt;
            float life = 1.0F - age / beam.life;
            for (int i = 0; i < ALONG_RINGS; i++) {
                // Rings are spaced evenly along the path and wrap from impact back to muzzle, as
                // in the shader version.
                float travel = ((age * 0.1F) + (i / (float) ALONG_RINGS)) % 1.0F;
                float progress = ((age * 0.12F) + i * 0.18F) % 1.0F;
                Vec3 c = samplePath(path, travel);
                // Radius grows from 0.5 to 1.35 blocks with progress while alpha falls to half.
                float r = 0.5F + 0.85F * progress;
                float a = life * 0.28F * (1.0F - progress * 0.5F);
                drawOrientedDiscTextured(pose, tess, cam, c, axis, r, a);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Quad drawers
    // ---------------------------------------------------------------------
    /** Expanding sonic wave disc drawn with the wave shader. */
    private static void drawWaveDisc(PoseStack pose, Tesselator tess, Vec3 cam, Vec3 center, Vec3 axis,
                                     float radius, float progress, float alpha, float r, float g, float b) {
        // Discs too faint or too small to see are skipped before any draw call.
        if (alpha < 0.015F || radius < 0.05F) return;
        ShaderInstance wave = EmpShaders.empWave();
        // The shader is checked again here because it can be unavailable even when the caller saw
        // it.
        if (wave == null) return;
        Uniform progU = wave.getUniform("WaveProgress");
        // The WaveProgress uniform is set before each disc, since each disc is its own draw call.
        if (progU != null) progU.set(Mth.clamp(progress, 0.0F, 1.0F));

        Vec3 u = basisU(axis);
        Vec3 v = axis.cross(u).normalize();
        Vec3 uu = u.scale(radius);
        Vec3 vv = v.scale(radius);
        // The corners are centre plus or minus u and v, giving a square of side 2 × radius
        // perpendicular to the axis, with UVs spanning 0 to 1.
        Vec3 c0 = center.add(uu).add(vv);
        Vec3 c1 = center.subtract(uu).add(vv);
        Vec3 c2 = center.subtract(uu).subtract(vv);
        Vec3 c3 = center.add(uu).subtract(vv);

        pose.pushPose();
        // Vertices are in world coordinates, so the pose is shifted by the camera position to put
        // them in the camera-relative space of the pose stack.
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f mat = pose.last().pose();
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        putTex(buf, mat, c0, 1, 0, r, g, b, alpha);
        putTex(buf, mat, c1, 0, 0, r, g, b, alpha);
        putTex(buf, mat, c2, 0, 1, r, g, b, alpha);
        putTex(buf, mat, c3, 1, 1, r, g, b, alpha);
        // Exactly four vertices were added, so building the quad has data to draw.
        BufferUploader.drawWithShader(buf.buildOrThrow());
        pose.popPose();
    }

    /**
     * Draws a square of side 2 × radius facing the camera, centred on a world point.
     */
    private static void drawBillboard(PoseStack pose, Tesselator tess, Vec3 cam, Vec3 center,
                                      float radius, float alpha, float r, float g, float b) {
        if (alpha < 0.02F || radius < 0.05F) return;
        Vec3 toCam = cam.subtract(center);
        // A centre on the camera has no facing direction, so it is skipped.
        if (toCam.lengthSqr() < 1.0e-6) return;
        Vec3 forward = toCam.normalize();
        // Right is the view direction crossed with world up; looking straight up or down makes
        // that zero, so world X is used instead.
        Vec3 right = forward.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1.0e-6) {
            right = new Vec3(1, 0, 0);
        }
        right = right.normalize().scale(radius);
        // Up is rebuilt from right and forward so the three axes are mutually perpendicular.
        Vec3 up = right.cross(forward).normalize().scale(radius);
        Vec3 c0 = center.add(right).add(up);
        Vec3 c1 = center.subtract(right).add(up);
        Vec3 c2 = center.subtract(right).subtract(up);
        Vec3 c3 = center.add(right).subtract(up);

        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f mat = pose.last().pose();
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        putTex(buf, mat, c0, 1, 0, r, g, b, alpha);
        putTex(buf, mat, c1, 0, 0, r, g, b, alpha);
        putTex(buf, mat, c2, 0, 1, r, g, b, alpha);
        putTex(buf, mat, c3, 1, 1, r, g, b, alpha);
        BufferUploader.drawWithShader(buf.buildOrThrow());
        pose.popPose();
    }

    /** Textured ring lying in a plane perpendicular to propagation. */
    private static void drawOrientedDiscTextured(PoseStack pose, Tesselator tess, Vec3 cam, Vec3 center,
                                                 Vec3 axis, float radius, float alpha) {
        // Same square as drawWaveDisc but drawn with the bound texture in white, tinted only by
        // alpha.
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
        putTex(buf, mat, c0, 1, 0, 1, 1, 1, alpha);
        putTex(buf, mat, c1, 0, 0, 1, 1, 1, alpha);
        putTex(buf, mat, c2, 0, 1, 1, 1, 1, alpha);
        putTex(buf, mat, c3, 1, 1, 1, 1, 1, alpha);
        BufferUploader.drawWithShader(buf.buildOrThrow());
        pose.popPose();
    }

    /**
     * Draws a textured strip from one point to another, with U running along the strip and V
     * across it.
     */
    private static void drawBeamTextured(PoseStack pose, Tesselator tess, Vec3 cam, Vec3 from, Vec3 to,
                                       float halfWidth, float alpha) {
        Vec3 dir = to.subtract(from);
        if (dir.lengthSqr() < 1.0e-6) return;
        Vec3 mid = from.add(to).scale(0.5);
        Vec3 camDir = mid.subtract(cam).normalize();
        // The side vector is perpendicular to both the segment and the view ray to its middle, so
        // the strip turns its flat face toward the camera.
        Vec3 side = dir.normalize().cross(camDir);
        // When the segment points along the view ray the cross product vanishes and world up is
        // used as the side.
        if (side.lengthSqr() < 1.0e-6) side = new Vec3(0, 1, 0);
        side = side.normalize().scale(halfWidth);
        Vec3 f0 = from.add(side);
        Vec3 f1 = from.subtract(side);
        Vec3 t0 = to.add(side);
        Vec3 t1 = to.subtract(side);

        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f mat = pose.last().pose();
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        putTex(buf, mat, f0, 0, 0, 1, 1, 1, alpha);
        putTex(buf, mat, t0, 1, 0, 1, 1, 1, alpha);
        putTex(buf, mat, t1, 1, 1, 1, 1, 1, alpha);
        putTex(buf, mat, f1, 0, 1, 1, 1, 1, alpha);
        BufferUploader.drawWithShader(buf.buildOrThrow());
        pose.popPose();
    }

    private static void drawBeamQuad(PoseStack pose, Tesselator tess, Vec3 cam, Vec3 from, Vec3 to,
                                     float halfWidth, float alpha, float r, float g, float b, float coreA) {
        // Same camera-facing strip as drawBeamTextured, but colour-only, with alpha scaled by
        // coreA.
        Vec3 dir = to.subtract(from);
        if (dir.lengthSqr() < 1.0e-6) return;
        Vec3 mid = from.add(to).scale(0.5);
        Vec3 camDir = mid.subtract(cam).normalize();
        Vec3 side = dir.normalize().cross(camDir);
        if (side.lengthSqr() < 1.0e-6) side = new Vec3(0, 1, 0);
        side = side.normalize().scale(halfWidth);
        Vec3 f0 = from.add(side);
        Vec3 f1 = from.subtract(side);
        Vec3 t0 = to.add(side);
        Vec3 t1 = to.subtract(side);

        pose.pushPose();
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f mat = pose.last().pose();
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        put(buf, mat, f0, r, g, b, alpha * coreA);
        put(buf, mat, t0, r, g, b, alpha * coreA);
        put(buf, mat, t1, r, g, b, alpha * coreA);
        put(buf, mat, f1, r, g, b, alpha * coreA);
        BufferUploader.drawWithShader(buf.buildOrThrow());
        pose.popPose();
    }

    /**
     * Returns a unit vector perpendicular to the axis, crossing with world up unless the axis is
     * within about 23 degrees of vertical, where world X is used so the cross product does not
     * collapse.
     */
    private static Vec3 basisU(Vec3 axis) {
        if (Math.abs(axis.y) < 0.92) {
            return axis.cross(new Vec3(0, 1, 0)).normalize();
        }
        return axis.cross(new Vec3(1, 0, 0)).normalize();
    }

    private static void bind(ResourceLocation tex) {
        // Texture slot 0 is the one the textured colour shader samples.
        RenderSystem.setShaderTexture(0, tex);
    }

    // ---------------------------------------------------------------------
    // Vertex helpers
    // ---------------------------------------------------------------------
    private static void put(BufferBuilder buf, Matrix4f mat, Vec3 p, float r, float g, float b, float a) {
        // addVertex applies the pose matrix; world doubles are narrowed to floats after the camera
        // offset is in the matrix.
        buf.addVertex(mat, (float) p.x, (float) p.y, (float) p.z).setColor(r, g, b, a);
    }

    private static void putTex(BufferBuilder buf, Matrix4f mat, Vec3 p, float u, float v,
                               float r, float g, float b, float a) {
        buf.addVertex(mat, (float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(r, g, b, a);
    }

    // ---------------------------------------------------------------------
    // Data
    // ---------------------------------------------------------------------
    private static final List<Beam> BEAMS = new ArrayList<>();

    private static final ResourceLocation TEX_SHOCK = ResourceLocation.fromNamespaceAndPath(
            "sbw_ew_addon", "textures/fx/emp_shock.png");
    private static final ResourceLocation TEX_FLASH = ResourceLocation.fromNamespaceAndPath(
            "sbw_ew_addon", "textures/fx/emp_flash.png");
    private static final ResourceLocation TEX_RING = ResourceLocation.fromNamespaceAndPath(
            "sbw_ew_addon", "textures/fx/emp_ring.png");
    private static final ResourceLocation TEX_ARC = ResourceLocation.fromNamespaceAndPath(
            "sbw_ew_addon", "textures/fx/emp_arc.png");

    /**
     * Holds one effect; from can change for sticky first-person beams, while age is raised once
     * per client tick and is always below life while the beam is listed.
     */
    private static final class Beam {
        Vec3 from;
        final Vec3 to;
        final int life;
        final int shooterId;
        final byte style;
        final int seed;
        final boolean stickyFp;
        int age;

        Beam(Vec3 from, Vec3 to, int life, int shooterId, byte style, int seed, boolean stickyFp) {
            this.from = from;
            this.to = to;
            // Raising life to at least 1 keeps the fade divisions defined and lets even a
            // zero-length beam show for one tick.
            this.life = Math.max(1, life);
            this.shooterId = shooterId;
            this.style = style;
            this.seed = seed;
            this.stickyFp = stickyFp;
        }
    }
}
