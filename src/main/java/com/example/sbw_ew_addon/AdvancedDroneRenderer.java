/*
 * Draws the advanced drone turned by its yaw, pitch and roll, then draws copies of a synced
 * display entity on it, one per round of ammo. Before drawing, it checks whether the local player
 * views through this drone, with a linked monitor in use or an interceptor observing it. In that
 * case it skips the body in first-person and rear third-person views. The attachment entity is
 * built from a type string and tag and cached on the renderer, and a twelve-float display list
 * sets its scale, offset, rotation, grid size and tick.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class AdvancedDroneRenderer extends GeoEntityRenderer<AdvancedDroneEntity> {
   /**
    * Attachment cache, keyed only by type string. One renderer instance serves every drone it
    * draws, so a drone whose attachment has the same type reuses the entity built first, tag
    * included.
    */
   private String entityNameCache = "";
   private Entity entityCache;
   /**
    * The drone's tick when the cache was built, which gives the attachment an age when no tick
    * hint is synced.
    */
   private int attachedTick = Integer.MAX_VALUE;

   public AdvancedDroneRenderer(EntityRendererProvider.Context renderManager) {
      super(renderManager, new AdvancedDroneModel());
      this.shadowRadius = 0.2F;
   }

   @Override
   public RenderType getRenderType(AdvancedDroneEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
      return RenderType.entityTranslucent(this.getTextureLocation(animatable));
   }

   public boolean shouldRenderAtSqrDistance(AdvancedDroneEntity entity, double distance) {
      // Render distance in chunks times 16 gives blocks, compared squared: 12 chunks give 192
      // blocks, so the limit is 36864.
      double blocks = (double) Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0D;
      return distance < blocks * blocks;
   }

   @Override
   public boolean shouldRender(AdvancedDroneEntity livingEntity, Frustum camera, double camX, double camY, double camZ) {
      double dx = livingEntity.getX() - camX;
      double dy = livingEntity.getY() - camY;
      double dz = livingEntity.getZ() - camZ;
      if (!this.shouldRenderAtSqrDistance(livingEntity, dx * dx + dy * dy + dz * dz)) {
         return false;
      }
      // The box is grown by 2.5 blocks on each side, so the drone still draws when only the space
      // around its hitbox is in view.
      return camera.isVisible(livingEntity.getBoundingBox().inflate(2.5D));
   }

   @Override
   public void render(AdvancedDroneEntity entityIn, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferIn, int packedLightIn) {
      Minecraft mc = Minecraft.getInstance();
      Player player = mc.player;
      if (player != null) {
         String droneId = entityIn.getUUID().toString();
         ItemStack main = player.getMainHandItem();
         ItemStack off = player.getOffhandItem();
         // The main hand wins when both hands hold a monitor.
         ItemStack stack = main.getItem() instanceof AdvancedMonitorItem ? main : (off.getItem() instanceof AdvancedMonitorItem ? off : ItemStack.EMPTY);
         boolean hideBody = false;
         if (!stack.isEmpty()) {
            CompoundTag tag = StackNbt.getOrCreate(stack);
            if (tag.getBoolean("Using") && tag.getBoolean("Linked") && droneId.equals(tag.getString("LinkedDrone"))) {
               hideBody = true;
            }
         }
         if (!hideBody) {
            ItemStack ic = DroneInterceptorItem.findActive(player);
            if (!ic.isEmpty() && droneId.equals(StackNbt.get(ic).getString("ObservedDrone"))) {
               hideBody = true;
            }
         }
         if (hideBody) {
            CameraType cam = mc.options.getCameraType();
            // The front third-person view still shows the body.
            if (cam == CameraType.FIRST_PERSON || cam == CameraType.THIRD_PERSON_BACK) {
               return;
            }
         }
      }
      poseStack.pushPose();
      // These rotations apply to both the model and the attachments, so attachments turn with the
      // drone; the pop below undoes them.
      poseStack.mulPose(Axis.YP.rotationDegrees(-entityIn.getYaw(partialTicks)));
      poseStack.mulPose(Axis.XP.rotationDegrees(entityIn.getBodyPitch(partialTicks)));
      poseStack.mulPose(Axis.ZP.rotationDegrees(entityIn.getRoll(partialTicks)));
      super.render(entityIn, entityYaw, partialTicks, poseStack, bufferIn, packedLightIn);
      this.renderAttachments(entityIn, entityYaw, partialTicks, poseStack, bufferIn, packedLightIn);
      poseStack.popPose();
   }

   private void renderAttachments(AdvancedDroneEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
      SynchedEntityData data = entity.getEntityData();
      String attached = data.get(DroneEntity.DISPLAY_ENTITY);
      if (attached == null || attached.isEmpty()) {
         return;
      }

      Entity renderEntity;
      if (this.entityNameCache.equals(attached) && this.entityCache != null) {
         renderEntity = this.entityCache;
      } else {
         // An unknown type string, or a type that cannot be created, yields null and nothing is
         // drawn.
         renderEntity = EntityType.byString(attached).map(type -> type.create(entity.level())).orElse(null);
         if (renderEntity == null) {
            return;
         }
         CompoundTag tag = data.get(DroneEntity.DISPLAY_ENTITY_TAG);
         // An empty or absent tag leaves the new entity in its default state.
         if (tag != null && !tag.isEmpty()) {
            renderEntity.load(tag);
         }
         this.entityNameCache = attached;
         this.entityCache = renderEntity;
         this.attachedTick = entity.tickCount;
      }

      List<Float> displayData = data.get(DroneEntity.DISPLAY_DATA);
      // The layout is 0–2 scale, 3–5 offset, 6–8 rotation, 9 width, 10 length and 11 tick hint; a
      // shorter list draws no attachments.
      if (displayData == null || displayData.size() < 12) {
         return;
      }

      float tickHint = displayData.get(11);
      // A negative hint falls back to the ticks elapsed since the cache was built.
      renderEntity.tickCount = tickHint >= 0.0F ? (int) tickHint : entity.tickCount - this.attachedTick;
      float[] scale = {displayData.get(0), displayData.get(1), displayData.get(2)};
      float[] offset = {displayData.get(3), displayData.get(4), displayData.get(5)};
      float[] rotation = {displayData.get(6), displayData.get(7), displayData.get(8)};
      float xLength = displayData.get(9);
      float yLength = displayData.get(10);
      int ammo = entity.getAmmo();
      int maxAmmo = data.get(DroneEntity.MAX_AMMO);

      // Current ammo sets how many copies are drawn, so spent rounds vanish from the highest index
      // down.
      for (int i = 0; i < ammo; i++) {
         float x;
         float z;
         if (maxAmmo == 1) {
            x = 0.0F;
            z = 0.0F;
         } else {
            // Even indices sit at +xLength/2 and odd ones at -xLength/2, so each pair shares a
            // row. With maxAmmo 6 and yLength 1.2 there are 3 rows of 0.4, so i = 4 lands in row 2
            // at z = -0.6 + 0.8 = 0.2. Fewer than two rows keep z at 0.
            x = xLength / 2.0F * (i % 2 == 0 ? 1.0F : -1.0F);
            int rows = maxAmmo / 2;
            int row = i / 2;
            if (rows < 2) {
               z = 0.0F;
            } else {
               float rowLength = yLength / rows;
               z = -yLength / 2.0F + rowLength * row;
            }
         }

         poseStack.pushPose();
         poseStack.translate(x + offset[0], offset[1], z + offset[2]);
         poseStack.scale(scale[0], scale[1], scale[2]);
         // The rotation order is Y by the third value, then X by the first, then Z by the second.
         poseStack.mulPose(Axis.YP.rotationDegrees(rotation[2]));
         poseStack.mulPose(Axis.XP.rotationDegrees(rotation[0]));
         poseStack.mulPose(Axis.ZP.rotationDegrees(rotation[1]));
         this.entityRenderDispatcher.render(renderEntity, 0.0D, 0.0D, 0.0D, entityYaw, partialTicks, poseStack, buffer, packedLight);
         poseStack.popPose();
      }
   }
}
