// Stand-in for the Plasmo Voice API: su.plo.voice.api.server.event.audio.source.PlayerSpeakEndEvent, a plain stand-in written from the mod's calls.
package su.plo.voice.api.server.event.audio.source;

import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;

public class PlayerSpeakEndEvent {
    private final VoiceServerPlayer player;
    private final PlayerAudioEndPacket packet;

    public PlayerSpeakEndEvent(VoiceServerPlayer player, PlayerAudioEndPacket packet) {
        this.player = player;
        this.packet = packet;
    }

    public VoiceServerPlayer getPlayer() {
        return player;
    }

    public PlayerAudioEndPacket getPacket() {
        return packet;
    }
}
