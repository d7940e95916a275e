/*
 * Plays and draws client-side shock-wave effects for received ManeuveringAaFxPacket messages.
 * spawn records a Burst with the packet's position, yaw, pitch and kind, stamps it with wall-clock
 * time, and plays its sounds at once. At the after-particles stage of each frame, onRender draws
 * every live burst as camera-relative translucent quads and removes those whose lifetime has
 * passed. The BURSTS list is the only state the two share. Drawing uses the sonicBoom shader with
 * its GameTime, BarrierMode and WaveProgress uniforms when it is available, and the plain
 * position-texture-color shader otherwise.
 */
package com.example.sbw_ew_addon;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Registered on the game event bus for the client only, so onRender receives level render stage
 * events.
 */
@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class ManeuveringAaClientFx {
    private ManeuveringAaClientFx() {
    }

    /**
     * spawn adds entries, and onRender is the only place they are removed: when expired, when the
     * effect setting is off, or when there is no level.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();

    private static final class Burst {
        final double x;
        final double y;
        final double z;
        final float yaw;
        final float pitch;
        final boolean barrier;
        final long startMs;
        /**
         * Barrier bursts last 980 ms and others 700 ms; age is measured in wall-clock time, so
         * pausing the game does not pause them.
         */
        final int lifeMs;

        Burst(double x, double y, double z, float yaw, float pitch, boolean barrier) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.barrier = barrier;
            this.startMs = System.currentTimeMillis();
            this.lifeMs = barrier ? 980 : 700;
        }

        /**
         * Returns the fraction of lifetime elapsed, clamped to 0..1; 350 ms into a 700 ms burst
         * gives 0.5.
         */
        float progress() {
            float t = (System.currentTimeMillis() - startMs) / (float) lifeMs;
            return Mth.clamp(t, 0.0F, 1.0F);
        }

        boolean dead() {
            return progress() >= 1.0F;
        }
    }

    public static void spawn(ManeuveringAaFxPacket msg) {
        // kind 1 is the barrier burst
        boolean barrier = msg.kind == 1;
        BURSTS.add(new Burst(msg.x, msg.y, msg.z, msg.yaw, msg.pitch, barrier));
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.level != null) {
            // Barrier bursts play louder and lower, then add a quieter, higher-pitched second
            // layer of the same sound.
            float vol = barrier ? 0.9F : 0.55F;
            float pitch = barrier ? 0.68F : 1.18F;
            mc.level.playLocalSound(msg.x, msg.y, msg.z, ModSounds.EMP_FIRE.get(), SoundSource.PLAYERS, vol, pitch, false);
            if (barrier) {
                mc.level.playLocalSound(msg.x, msg.y, msg.z, ModSounds.EMP_FIRE.get(), SoundSource.PLAYERS, 0.35F, 1.55F, false);
            }
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Draws only at this one stage so the bursts render once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (BURSTS.isEmpty()) {
            return;
        }
        // With the setting off, pending bursts are discarded rather than kept, so none are left
        // queued for when it is turned back on.
        if (!ModConfigs.CLIENT.empShaders.get()) {
            BURSTS.clear();
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            BURSTS.clear();
            return;
        }

        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().getPosition();
        // Game ticks plus the partial tick, times 0.05, gives seconds at 20 ticks per second, so
        // tick 200 becomes 10.0.
        float gameTime = (mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false)) * 0.05F;

        // Blending gives translucency, culling is off so quads show from both sides, and depth
        // writes are off so overlapping layers do not hide each other; all three are restored
        // after the loop.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);

        // sonicBoom may return null, so the fallback shader is set instead and every uniform write
        // below is guarded by sh != null.
        ShaderInstance sh = EmpShaders.sonicBoom();
        if (sh != null) {
            RenderSystem.setShader(EmpShaders::sonicBoom);
            Uniform gt = sh.getUniform("GameTime");
            if (gt != null) {
                gt.set(gameTime);
            }
        } else {
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        }

        Tesselator tess = Tesselator.getInstance();
        // Removing through the iterator drops expired bursts in the same pass that draws the rest.
        Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            Burst b = it.next();
            if (b.dead()) {
                it.remove();
                continue;
            }

            float p = b.progress();
            drawBurst(pose, cam, tess, sh, b, p);
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Sets BarrierMode once per burst, then draws the core disc, the trailing disc and, for
     * barrier bursts only, the cone. The core disc grows from 1.35 to 8.55 for barriers and from
     * 0.7 to 4.7 otherwise.
     */
    private static void drawBurst(PoseStack pose, Vec3 cam, Tesselator tess, ShaderInstance sh, Burst b, float p) {
        if (sh != null) {
            Uniform kind = sh.getUniform("BarrierMode");
            if (kind != null) {
                kind.set(b.barrier ? 1.0F : 0.0F);
            }
        }

        // Core shock wavefront (fast front edge).
        drawShockDisc(pose, cam, tess, sh, b, p, 0.0F,
                b.barrier ? (1.35F + p * 7.2F) : (0.7F + p * 4.0F),
                b.barrier ? 0.58F : 0.42F);

        // Secondary trailing shell to emulate supersonic bow spread.
        float p2 = Mth.clamp((p - 0.08F) / 0.92F, 0.0F, 1.0F);
        // The trailing disc starts 8% into the lifetime and is remapped to its own 0..1 range: at
        // p = 0.54 it gets p2 = 0.46 / 0.92 = 0.5. Before that point it is skipped.
        if (p2 > 0.0F) {
            drawShockDisc(pose, cam, tess, sh, b, p2, -0.12F,
                    b.barrier ? (0.9F + p2 * 5.0F) : (0.45F + p2 * 2.8F),
                    b.barrier ? 0.32F : 0.22F);
        }

        // Conical supersonic trail for plane-like wakes.
        if (b.barrier) {
            drawMachCone(pose, cam, tess, sh, b, p);
        }
    }

    /**
     * Places a unit quad at the burst relative to the camera and turns it by the burst's yaw and
     * pitch. It then moves the quad along the local Z axis by along, stands it up with a 90-degree
     * X rotation and scales it, so its side length equals scale. WaveProgress is set to this
     * disc's progress before drawing.
     */
    private static void drawShockDisc(PoseStack pose, Vec3 cam, Tesselator tess, ShaderInstance sh, Burst b, float p,
                                      float along, float scale, float alphaMul) {
        if (sh != null) {
            Uniform wp = sh.getUniform("WaveProgress");
            if (wp != null) {
                wp.set(p);
            }
        }

        pose.pushPose();
        pose.translate(b.x - cam.x, b.y - cam.y, b.z - cam.z);
        pose.mulPose(Axis.YP.rotationDegrees(-b.yaw));
        pose.mulPose(Axis.XP.rotationDegrees(b.pitch));
        pose.translate(0.0F, 0.0F, along);
        pose.mulPose(Axis.XP.rotationDegrees(90.0F));
        pose.scale(scale, scale, scale);

        Matrix4f mat = pose.last().pose();
        // Alpha fades linearly to zero; a barrier core disc at p = 0.5 gets (1 - 0.5) * 0.58 =
        // 0.29.
        float a = (1.0F - p) * alphaMul;
        float r = b.barrier ? 0.98F : 0.52F;
        float g = b.barrier ? 0.84F : 0.90F;
        float bl = b.barrier ? 0.48F : 1.0F;

        // Each disc is its own draw call, with UVs spanning 0..1 across the quad for the shader.
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        buf.addVertex(mat, -0.5F, -0.5F, 0.0F).setUv(0.0F, 0.0F).setColor(r, g, bl, a);
        buf.addVertex(mat, -0.5F, 0.5F, 0.0F).setUv(0.0F, 1.0F).setColor(r, g, bl, a);
        buf.addVertex(mat, 0.5F, 0.5F, 0.0F).setUv(1.0F, 1.0F).setColor(r, g, bl, a);
        buf.addVertex(mat, 0.5F, -0.5F, 0.0F).setUv(1.0F, 0.0F).setColor(r, g, bl, a);
        BufferUploader.drawWithShader(buf.buildOrThrow());
        pose.popPose();
    }

    /**
     * Sets WaveProgress to p * 0.85 + 0.10, so the cone's value runs from 0.10 to 0.95 over the
     * burst's life.
     */
    private static void drawMachCone(PoseStack pose, Vec3 cam, Tesselator tess, ShaderInstance sh, Burst b, float p) {
        if (sh != null) {
            Uniform wp = sh.getUniform("WaveProgress");
            if (wp != null) {
                wp.set(Mth.clamp(p * 0.85F + 0.10F, 0.0F, 1.0F));
            }
        }

        // At p = 0.5 the cone is 3.8 long, with tip radius 0.255, base radius 1.85 and alpha 0.14.
        float length = 1.4F + p * 4.8F;
        float tipR = 0.08F + p * 0.35F;
        float baseR = 0.55F + p * 2.6F;
        float a = (1.0F - p) * 0.28F;

        pose.pushPose();
        pose.translate(b.x - cam.x, b.y - cam.y, b.z - cam.z);
        // Align -Z as forward so the cone points opposite plane travel.
        pose.mulPose(Axis.YP.rotationDegrees(-b.yaw));
        pose.mulPose(Axis.XP.rotationDegrees(b.pitch));
        // Moves the tip back from the burst point by 15% of the length.
        pose.translate(0.0F, 0.0F, -length * 0.15F);

        Matrix4f mat = pose.last().pose();
        // Ten slices form an open truncated cone, each a quad from the tip ring at z = 0 to the
        // base ring at z = -length; u runs around the circumference and v runs from 0 at the tip
        // to 1 at the base.
        int slices = 10;
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        for (int i = 0; i < slices; i++) {
            float a0 = (float) (Math.PI * 2.0D * i / slices);
            float a1 = (float) (Math.PI * 2.0D * (i + 1) / slices);
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);

            float u0 = i / (float) slices;
            float u1 = (i + 1) / (float) slices;

            float x0t = c0 * tipR;
            float y0t = s0 * tipR;
            float x1t = c1 * tipR;
            float y1t = s1 * tipR;

            float x0b = c0 * baseR;
            float y0b = s0 * baseR;
            float x1b = c1 * baseR;
            float y1b = s1 * baseR;

            float zTip = 0.0F;
            float zBase = -length;

            // The base edge uses a more orange color and 35% of the tip alpha, so the cone fades
            // toward its wide end.
            buf.addVertex(mat, x0t, y0t, zTip).setUv(u0, 0.0F).setColor(1.0F, 0.90F, 0.65F, a);
            buf.addVertex(mat, x0b, y0b, zBase).setUv(u0, 1.0F).setColor(0.95F, 0.70F, 0.35F, a * 0.35F);
            buf.addVertex(mat, x1b, y1b, zBase).setUv(u1, 1.0F).setColor(0.95F, 0.70F, 0.35F, a * 0.35F);
            buf.addVertex(mat, x1t, y1t, zTip).setUv(u1, 0.0F).setColor(1.0F, 0.90F, 0.65F, a);
        }

        // All ten slices go out in one draw call.
        BufferUploader.drawWithShader(buf.buildOrThrow());
        pose.popPose();
    }
}
