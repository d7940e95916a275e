/*
 * Supplies the GeckoLib resources for the advanced drone and spins its rotor bones in code.
 * Geometry switches to the quad file when the drone reports quad props, while texture and
 * animation stay fixed. After the base animation pass, the four wing bones get a spin angle and a
 * blade width driven by the drone's visual power.
 */
package com.example.sbw_ew_addon;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class AdvancedDroneModel extends GeoModel<AdvancedDroneEntity> {
   @Override
   public ResourceLocation getModelResource(AdvancedDroneEntity animatable) {
      return animatable.hasQuadProps()
            ? ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "geo/advanced_drone_quad.geo.json")
            : ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "geo/advanced_drone.geo.json");
   }

   @Override
   public ResourceLocation getTextureResource(AdvancedDroneEntity animatable) {
      return ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "textures/entity/advanced_drone.png");
   }

   @Override
   public ResourceLocation getAnimationResource(AdvancedDroneEntity animatable) {
      return ResourceLocation.fromNamespaceAndPath("sbw_ew_addon", "animations/advanced_drone.animation.json");
   }

   @Override
   public void setCustomAnimations(AdvancedDroneEntity animatable, long instanceId, AnimationState<AdvancedDroneEntity> animationState) {
      super.setCustomAnimations(animatable, instanceId, animationState);
      boolean hasQuad = animatable.hasQuadProps();
      float power = animatable.getVisualPower();
      // Below this power, non-quad wings keep whatever the animation file set, and only quad wings
      // are still widened.
      if (power > 0.02F) {
         float base = hasQuad ? 0.55F : 0.4F;
         // The angle grows with time at a speed of base + power × 12. With power 0.5 and no quad
         // the speed is 6.4 per tick, so at tick 10 with partial tick 0 the angle is 64.
         float rotation = (animatable.tickCount + animationState.getPartialTick()) * (base + power * 12.0F);
         GeoBone wingFL = this.getAnimationProcessor().getBone("wingFL");
         GeoBone wingFR = this.getAnimationProcessor().getBone("wingFR");
         GeoBone wingBL = this.getAnimationProcessor().getBone("wingBL");
         GeoBone wingBR = this.getAnimationProcessor().getBone("wingBR");
         float bladeScale = hasQuad ? 1.55F : 1.0F;
         scaleWing(wingFL, bladeScale, rotation);
         scaleWing(wingFR, bladeScale, rotation);
         scaleWing(wingBL, bladeScale, rotation);
         scaleWing(wingBR, bladeScale, rotation);
      } else if (hasQuad) {
         // When idle, quad blades stay widened and their rotation is set to zero.
         float bladeScale = 1.55F;
         scaleWing(this.getAnimationProcessor().getBone("wingFL"), bladeScale, 0.0F);
         scaleWing(this.getAnimationProcessor().getBone("wingFR"), bladeScale, 0.0F);
         scaleWing(this.getAnimationProcessor().getBone("wingBL"), bladeScale, 0.0F);
         scaleWing(this.getAnimationProcessor().getBone("wingBR"), bladeScale, 0.0F);
      }
   }

   /**
    * A missing bone, as in a geometry without that wing, is skipped. Scaling X and Z widens the
    * blade in its plane without thickening it.
    */
   private static void scaleWing(GeoBone wing, float bladeScale, float rotation) {
      if (wing == null) {
         return;
      }
      wing.setRotY(rotation);
      wing.setScaleX(bladeScale);
      wing.setScaleZ(bladeScale);
   }
}
