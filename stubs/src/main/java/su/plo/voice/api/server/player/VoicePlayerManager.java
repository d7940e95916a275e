// Stand-in for the Plasmo Voice API: su.plo.voice.api.server.player.VoicePlayerManager, a plain stand-in written from the mod's calls.
package su.plo.voice.api.server.player;

import java.util.Optional;
import java.util.UUID;

public interface VoicePlayerManager {
    Optional<VoiceServerPlayer> getPlayerById(UUID playerId);
}
