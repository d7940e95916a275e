// Stand-in for the Plasmo Voice API: su.plo.voice.api.server.event.audio.source.ServerSourceAudioPacketEvent, a plain stand-in written from the mod's calls.
package su.plo.voice.api.server.event.audio.source;

import su.plo.voice.api.server.audio.source.ServerAudioSource;
import su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket;

/** A source is about to send an audio packet; a listener that sets HANDLED stops the normal delivery. */
public class ServerSourceAudioPacketEvent {
    public enum Result {
        IGNORED, HANDLED
    }

    private final ServerAudioSource source;
    private final SourceAudioPacket packet;
    private Result result = Result.IGNORED;

    public ServerSourceAudioPacketEvent(ServerAudioSource source, SourceAudioPacket packet) {
        this.source = source;
        this.packet = packet;
    }

    public ServerAudioSource getSource() {
        return source;
    }

    public SourceAudioPacket getPacket() {
        return packet;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
