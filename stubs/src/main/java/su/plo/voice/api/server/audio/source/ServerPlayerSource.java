// Stand-in for the Plasmo Voice API: su.plo.voice.api.server.audio.source.ServerPlayerSource, a plain stand-in written from the mod's calls.
package su.plo.voice.api.server.audio.source;

import su.plo.voice.api.server.player.VoiceServerPlayer;

public interface ServerPlayerSource extends ServerAudioSource {
    VoiceServerPlayer getPlayer();
}
