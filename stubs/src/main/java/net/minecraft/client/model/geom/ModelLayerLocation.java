// Stand-in for the game (Minecraft): net.minecraft.client.model.geom.ModelLayerLocation, a plain replacement written from the mod's calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
