// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.packets.StaticSoundPacket, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.packets;

public interface StaticSoundPacket extends SoundPacket {
    /** A builder that starts from this packet's values. */
    Builder staticSoundPacketBuilder();

    interface Builder {
        Builder category(String category);

        Builder opusEncodedData(byte[] data);

        StaticSoundPacket build();
    }
}
