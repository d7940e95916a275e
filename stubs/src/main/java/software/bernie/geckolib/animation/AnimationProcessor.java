// Stand-in for GeckoLib: software.bernie.geckolib.animation.AnimationProcessor, a plain replacement written from the mod's calls.
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.cache.object.GeoBone;

/** Holds the bones of the loaded geometry by name; no geometry is loaded here, so bones are only those registered. */
public class AnimationProcessor<T> {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();

    public GeoBone getBone(String boneName) {
        return bones.get(boneName);
    }
}
