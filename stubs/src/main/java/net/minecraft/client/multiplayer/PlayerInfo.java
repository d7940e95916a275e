// Stand-in for the game (Minecraft): net.minecraft.client.multiplayer.PlayerInfo, a plain replacement written from the mod's calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

/** A tab-list entry: the player's profile and skin (the default skin for the id; no skin server). */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(profile.getId());
    }
}
