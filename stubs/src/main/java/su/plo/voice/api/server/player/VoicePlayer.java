// Stand-in for the Plasmo Voice API: su.plo.voice.api.server.player.VoicePlayer, a plain stand-in written from the mod's calls.
package su.plo.voice.api.server.player;

public interface VoicePlayer {
    boolean hasVoiceChat();
}
