// Stand-in for the game (Minecraft): net.minecraft.client.multiplayer.ClientPacketListener, a plain replacement written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The client's connection to its server; holds the tab list the server announced. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfos = new LinkedHashMap<>();

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfos.get(id);
    }

    public void addPlayerInfo(PlayerInfo info) {
        playerInfos.put(info.getProfile().getId(), info);
    }
}
