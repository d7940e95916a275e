// Stand-in for the Plasmo Voice API: su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket, a plain stand-in written from the mod's calls.
package su.plo.voice.proto.packets.udp.clientbound;

import java.util.UUID;

/** One frame of audio from a source, as sent to a listener. */
public class SourceAudioPacket {
    private final long sequenceNumber;
    private final byte sourceState;
    private final byte[] data;
    private final UUID sourceId;
    private final short distance;

    public SourceAudioPacket(long sequenceNumber, byte sourceState, byte[] data, UUID sourceId, short distance) {
        this.sequenceNumber = sequenceNumber;
        this.sourceState = sourceState;
        this.data = data;
        this.sourceId = sourceId;
        this.distance = distance;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public byte getSourceState() {
        return sourceState;
    }

    public byte[] getData() {
        return data;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public short getDistance() {
        return distance;
    }
}
