// Stand-in for the Plasmo Voice API: su.plo.voice.api.server.audio.source.ServerAudioSource, a plain stand-in written from the mod's calls.
package su.plo.voice.api.server.audio.source;

import java.util.UUID;

import su.plo.voice.api.server.audio.line.BaseServerSourceLine;
import su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket;

public interface ServerAudioSource {
    UUID getId();

    BaseServerSourceLine getLine();

    void clearFilters();

    boolean sendAudioPacket(SourceAudioPacket packet);

    boolean sendAudioEnd(long sequenceNumber);

    void remove();
}
