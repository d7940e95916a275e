// Stand-in for GeckoLib: software.bernie.geckolib.cache.object.GeoBone, a plain replacement written from the mod's calls.
package software.bernie.geckolib.cache.object;

/**
 * Setters only store values; unlike GeckoLib's bones, nothing here reads them back.
 */
public class GeoBone {
    private final String name;
    private float rotY;
    private float scaleX = 1.0F;
    private float scaleZ = 1.0F;

    public GeoBone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setRotY(float rotY) {
        this.rotY = rotY;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleZ(float scaleZ) {
        this.scaleZ = scaleZ;
    }
}
