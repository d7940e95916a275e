// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.packets.MicrophonePacket, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.packets;

import de.maxhenkel.voicechat.api.Position;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();

    boolean isWhispering();

    LocationalSoundPacket toLocationalSoundPacket(Position position);

    StaticSoundPacket toStaticSoundPacket();
}
