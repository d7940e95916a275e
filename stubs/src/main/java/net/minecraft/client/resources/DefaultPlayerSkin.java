// Stand-in for the game (Minecraft): net.minecraft.client.resources.DefaultPlayerSkin, a plain replacement written from the mod's calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** The built-in skins; a player id always picks the same one. */
public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static PlayerSkin get(UUID id) {
        int index = Math.floorMod(id.hashCode(), NAMES.length * 2);
        PlayerSkin.Model model = index < NAMES.length ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE;
        String folder = model == PlayerSkin.Model.SLIM ? "slim" : "wide";
        return new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft",
                "textures/entity/player/" + folder + "/" + NAMES[index % NAMES.length] + ".png"), model);
    }
}
