// Stand-in for GeckoLib: software.bernie.geckolib.renderer.GeoEntityRenderer, a plain replacement written from the mod's calls.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** Draws nothing: render only runs the model's custom animation step, as the real pass would before drawing. */
public class GeoEntityRenderer<T extends Entity> extends EntityRenderer<T> {
    protected final GeoModel<T> model;

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Returns a translucent type, where GeckoLib's default is a cutout type without culling.
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        model.getModelResource(entity);
        // Its result is discarded, so an overriding render type never reaches a buffer.
        getRenderType(entity, getTextureLocation(entity), bufferSource, partialTick);
        model.setCustomAnimations(entity, entity.getId(), new AnimationState<>(entity, partialTick));
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
