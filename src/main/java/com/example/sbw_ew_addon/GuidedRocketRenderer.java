/*
 * Draws the guided rocket entity as a scaled item model, turned by the entity's interpolated yaw
 * and pitch. The rocket is hidden from the local player while that player is looking through a
 * monitor linked to this rocket, unless the monitor's third-person rocket view is on. During the
 * ignition animation the model's width pulses slightly.
 */
package com.example.sbw_ew_addon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class GuidedRocketRenderer extends EntityRenderer<GuidedRocketEntity> {
    public GuidedRocketRenderer(EntityRendererProvider.Context pContext) {
        super(pContext);
        this.shadowRadius = 0.45F;
    }

    @Override
    public void render(GuidedRocketEntity entity, float pEntityYaw, float pPartialTick, PoseStack pPoseStack, MultiBufferSource pBuffer, int pPackedLight) {
        Minecraft mc = Minecraft.getInstance();
        // The rocket is hidden only when every check passes: a player exists, an active monitor is
        // found, its tag has Using set, its LinkedDrone equals this entity's UUID string, and the
        // third-person view is off. In every other case drawing continues.
        if (mc.player != null) {
            ItemStack monitor = AdvancedDroneChunkLoader.findActiveAdvancedMonitor(mc.player);
            if (!monitor.isEmpty()) {
                CompoundTag tag = StackNbt.get(monitor);
                if (tag.getBoolean("Using") && entity.getStringUUID().equals(tag.getString("LinkedDrone"))) {
                    if (!AdvancedMonitorItem.isRocketThirdPersonView()) return;
                }
            }
        }
        pPoseStack.pushPose();
        
        pPoseStack.translate(0, 1.5, 0); 
        
        pPoseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYaw(pPartialTick)));
        // A fixed 90-degree turn about X is added on top of the entity's pitch.
        pPoseStack.mulPose(Axis.XP.rotationDegrees(entity.getPitch(pPartialTick) + 90.0f));

        float ignitionPulse = 1f;
        if (entity.getRocketAnimation() == GuidedRocketAnimation.IGNITION) {
            // The sine amplitude of 0.025 keeps the pulse between 0.975 and 1.025, so the X and Z
            // scale runs from about 1.46 to 1.54 while Y stays at 1.5.
            ignitionPulse += (float) Math.sin((entity.tickCount + pPartialTick) * 2.5) * 0.025f;
        }
        pPoseStack.scale(1.5f * ignitionPulse, 1.5f, 1.5f * ignitionPulse);

        Minecraft.getInstance().getItemRenderer().renderStatic(
            new ItemStack(SbwEwAddon.GUIDED_ROCKET_ITEM.get()),
            ItemDisplayContext.FIXED,
            pPackedLight,
            0,
            pPoseStack,
            pBuffer,
            entity.level(),
            entity.getId()
        );
        pPoseStack.popPose();
        
        // The base renderer runs after popPose, so it sees the stack without the rocket's
        // translation, rotation and scale.
        super.render(entity, pEntityYaw, pPartialTick, pPoseStack, pBuffer, pPackedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(GuidedRocketEntity pEntity) {
        // Returns the block atlas; the model drawn above gets its textures through the item
        // renderer.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
