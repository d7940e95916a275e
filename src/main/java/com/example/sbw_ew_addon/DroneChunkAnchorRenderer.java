/*
 * Renders nothing and sets shadow radius and strength to zero, so the anchor entity has no visible
 * trace on the client. getTextureLocation still returns a vanilla white texture path, which the
 * empty render method never uses.
 */
package com.example.sbw_ew_addon;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class DroneChunkAnchorRenderer extends EntityRenderer<DroneChunkAnchorEntity> {
    public DroneChunkAnchorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
        this.shadowStrength = 0f;
    }

    @Override
    public void render(DroneChunkAnchorEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    }

    @Override
    public ResourceLocation getTextureLocation(DroneChunkAnchorEntity entity) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    }
}
