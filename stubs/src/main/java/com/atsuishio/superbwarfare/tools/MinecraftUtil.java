// Stand-in for the war mod: com.atsuishio.superbwarfare.tools.MinecraftUtil, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MinecraftUtil {
    private MinecraftUtil() {
    }

    public static void sendPacketToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
