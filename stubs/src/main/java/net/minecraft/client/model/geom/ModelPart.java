// Stand-in for the game (Minecraft): net.minecraft.client.model.geom.ModelPart, a plain replacement written from the mod's calls.
package net.minecraft.client.model.geom;

/** A baked model part; the stand-in keeps only the layer it was baked from. */
public class ModelPart {
    private final ModelLayerLocation layer;

    public ModelPart(ModelLayerLocation layer) {
        this.layer = layer;
    }

    public ModelLayerLocation layer() {
        return layer;
    }
}
