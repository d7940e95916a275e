// Stand-in for the Plasmo Voice API: su.plo.voice.api.server.player.McServerPlayer, a plain stand-in written from the mod's calls.
package su.plo.voice.api.server.player;

import java.util.UUID;

/** The voice library's view of a game server player. */
public interface McServerPlayer {
    UUID getUuid();

    /** The wrapped game server player. */
    Object getInstance();
}
