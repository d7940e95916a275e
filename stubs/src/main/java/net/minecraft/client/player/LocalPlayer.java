// Stand-in for the game (Minecraft): net.minecraft.client.player.LocalPlayer, a plain replacement written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** The player of this client, in the client's level, with its movement input. */
public class LocalPlayer extends Player {
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, BlockPos pos, float yRot, GameProfile profile) {
        super(level, pos, yRot, profile);
    }
}
