// Stand-in for the game (Minecraft): net.minecraft.client.renderer.entity.EntityRenderer, a plain replacement written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Base of entity renderers: shadow settings and the culling test; drawing does nothing. */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    /** Within 64 blocks of the camera (scaled by the box size) and inside the frustum. */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        double dx = entity.getX() - camX;
        double dy = entity.getY() - camY;
        double dz = entity.getZ() - camZ;
        double size = Math.max(1.0D, entity.getBoundingBox().getXsize() * 64.0D);
        if (dx * dx + dy * dy + dz * dz >= size * size) return false;
        return frustum.isVisible(entity.getBoundingBox().inflate(0.5D));
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    /** No light engine in the stand-in: block light is 0. */
    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return 0;
    }
}
