// Stand-in for the game (Minecraft): net.minecraft.network.protocol.common.custom.CustomPacketPayload, a plain replacement written from the mod's calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
