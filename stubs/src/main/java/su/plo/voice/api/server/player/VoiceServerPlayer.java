// Stand-in for the Plasmo Voice API: su.plo.voice.api.server.player.VoiceServerPlayer, a plain stand-in written from the mod's calls.
package su.plo.voice.api.server.player;

public interface VoiceServerPlayer extends VoicePlayer {
    McServerPlayer getInstance();
}
