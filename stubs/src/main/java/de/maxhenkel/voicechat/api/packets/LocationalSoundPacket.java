// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.packets.LocationalSoundPacket, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.packets;

import de.maxhenkel.voicechat.api.Position;

public interface LocationalSoundPacket extends SoundPacket {
    Position getPosition();

    float getDistance();

    /** A builder that starts from this packet's values. */
    Builder locationalSoundPacketBuilder();

    interface Builder {
        Builder position(Position position);

        Builder distance(float distance);

        Builder category(String category);

        Builder opusEncodedData(byte[] data);

        LocationalSoundPacket build();
    }
}
