// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.packets.SoundPacket, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

import javax.annotation.Nullable;

public interface SoundPacket {
    UUID getChannelId();

    byte[] getOpusEncodedData();

    @Nullable
    String getCategory();
}
