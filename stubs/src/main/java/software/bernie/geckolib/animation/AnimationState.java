// Stand-in for GeckoLib: software.bernie.geckolib.animation.AnimationState, a plain replacement written from the mod's calls.
package software.bernie.geckolib.animation;

public class AnimationState<T> {
    private final T animatable;
    private final float partialTick;

    public AnimationState(T animatable, float partialTick) {
        this.animatable = animatable;
        this.partialTick = partialTick;
    }

    public float getPartialTick() {
        return partialTick;
    }
}
