// Stand-in for the game (Minecraft): net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket, a plain replacement written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetChunkCacheCenterPacket(int x, int z) implements Packet<Object> {
}
