// Stand-in for the game (Minecraft): net.minecraft.network.codec.StreamDecoder, a plain replacement written from the mod's calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
