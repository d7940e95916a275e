// Stand-in for the game (Minecraft): net.minecraft.network.protocol.Packet, a plain replacement written from the mod's calls.
package net.minecraft.network.protocol;

/** A game packet; the stand-in server records the ones it sends. */
public interface Packet<T> {
}
