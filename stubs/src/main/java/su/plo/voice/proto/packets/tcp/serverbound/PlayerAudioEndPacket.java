// Stand-in for the Plasmo Voice API: su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket, a plain stand-in written from the mod's calls.
package su.plo.voice.proto.packets.tcp.serverbound;

/** A player stopped speaking after the frame with this sequence number. */
public class PlayerAudioEndPacket {
    private final long sequenceNumber;
    public PlayerAudioEndPacket(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }
}
