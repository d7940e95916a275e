// Stand-in for GeckoLib: software.bernie.geckolib.model.GeoModel, a plain replacement written from the mod's calls.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;

public abstract class GeoModel<T> {
    /**
     * Unlike GeckoLib, no loaded geometry fills this processor before custom animations run.
     */
    private final AnimationProcessor<T> animationProcessor = new AnimationProcessor<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return animationProcessor;
    }
}
