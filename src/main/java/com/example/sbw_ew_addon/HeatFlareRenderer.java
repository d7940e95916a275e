/*
 * Draws a flare as three additive, camera-facing quads through a custom shader, sized and faded by
 * the fraction of burn life left and by a sine pulse. Pending batched geometry is flushed first,
 * because GL state is then changed directly. Depth writes, culling and blending are restored on
 * both branches. Nothing is drawn when the shader is unavailable, when the life fraction is at or
 * below 0.02, or for any layer whose alpha is under 0.02.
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
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public class HeatFlareRenderer extends EntityRenderer<HeatFlareEntity> {
    /**
     * This texture is returned to the renderer framework but is not bound by the shader drawing
     * below.
     */
    private static final ResourceLocation PLACEHOLDER = ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "textures/item/drone_interceptor.png");

    public HeatFlareRenderer(EntityRendererProvider.Context manager) {
        super(manager);
        this.shadowRadius = 0f;
    }

    @Override
    protected int getBlockLightLevel(HeatFlareEntity entity, BlockPos pos) {
        // Flares are always lit at full block light.
        return 15;
    }

    @Override
    public void render(HeatFlareEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Clamping to at least 1 avoids dividing by zero.
        float burnLife = Math.max(1f, (float) entity.getBurnLife());
        // With a burn life of 300 at tick 150, life is 0.5; it falls linearly to 0.
        float life = 1f - (entity.tickCount + partialTicks) / burnLife;
        if (life <= 0.02f) return;

        float t = entity.tickCount + partialTicks;
        // The pulse oscillates between 0.87 and 1.43.
        float pulse = 1.15f + 0.28f * Mth.sin(t * 1.15f);
        float intensity = Mth.clamp(0.85f + 0.35f * life, 0.55f, 1.45f) * pulse;
        // A fresh flare at pulse 1.15 gets scale 1.15 × 1.4 = 1.61.
        float scale = pulse * (0.85f + 0.55f * life);

        if (buffer instanceof MultiBufferSource.BufferSource mbs) {
            // Already-batched geometry is drawn now, so it doesn't pick up the blend and depth
            // settings changed below.
            mbs.endBatch();
        }

        Minecraft mc = Minecraft.getInstance();
        poseStack.pushPose();
        poseStack.translate(0.0, 0.18, 0.0);
        // The camera rotation makes the quad face the viewer; it is then turned half round about
        // Y, and culling is off, so either side shows.
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f));

        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE blending adds light. With depth writes off, overlapping glows don't hide
        // each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        ShaderInstance shader = EmpShaders.heatFlare();
        if (shader != null) {
            RenderSystem.setShader(EmpShaders::heatFlare);
            Uniform gameTime = shader.getUniform("GameTime");
            if (gameTime != null) {
                // Game time plus the partial tick, times 0.05, advances 1.0 per 20 ticks. Without
                // a level, the flare's own age is used instead.
                float time = mc.level != null ? (mc.level.getGameTime() + partialTicks) * 0.05f : t * 0.05f;
                gameTime.set(time);
            }
            Uniform flareLife = shader.getUniform("FlareLife");
            if (flareLife != null) flareLife.set(life);
            Uniform flareIntensity = shader.getUniform("FlareIntensity");
            if (flareIntensity != null) flareIntensity.set(intensity);

            Tesselator tess = Tesselator.getInstance();
            Matrix4f mat = poseStack.last().pose();
            // The layers go from large and dim orange on the outside to small, nearly white and
            // bright in the middle. Each alpha is scaled by life × intensity.
            drawBillboard(tess, mat, 2.4f * scale, 1.0f, 0.35f, 0.08f, 0.28f * life * intensity);
            drawBillboard(tess, mat, 1.35f * scale, 1.0f, 0.75f, 0.35f, 0.72f * life * intensity);
            drawBillboard(tess, mat, 0.55f * scale, 1.0f, 0.95f, 0.85f, 0.95f * life * intensity);

            poseStack.popPose();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        } else {
            poseStack.popPose();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private static void drawBillboard(Tesselator tess, Matrix4f mat, float half, float r, float g, float b, float a) {
        if (a < 0.02f) return;
        // Each quad is its own draw call. The UVs span 0 to 1 with V flipped, so the top edge has
        // v = 0.
        BufferBuilder buf = tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        put(buf, mat, -half, -half, 0f, 1f, r, g, b, a);
        put(buf, mat, half, -half, 1f, 1f, r, g, b, a);
        put(buf, mat, half, half, 1f, 0f, r, g, b, a);
        put(buf, mat, -half, half, 0f, 0f, r, g, b, a);
        BufferUploader.drawWithShader(buf.buildOrThrow());
    }

    private static void put(BufferBuilder buf, Matrix4f mat, float x, float y, float u, float v, float r, float g, float b, float a) {
        // Vertices lie in the billboard plane at z = 0, placed by the current pose matrix.
        buf.addVertex(mat, x, y, 0f).setUv(u, v).setColor(r, g, b, a);
    }

    @Override
    public ResourceLocation getTextureLocation(HeatFlareEntity entity) {
        return PLACEHOLDER;
    }
}
