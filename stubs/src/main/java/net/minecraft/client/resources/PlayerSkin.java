// Stand-in for the game (Minecraft): net.minecraft.client.resources.PlayerSkin, a plain replacement written from the mod's calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, Model model) {
    public enum Model {
        SLIM, WIDE
    }
}
