// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.events.MicrophonePacketEvent, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

import javax.annotation.Nullable;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public interface MicrophonePacketEvent extends ServerEvent {
    @Nullable
    VoicechatConnection getSenderConnection();

    MicrophonePacket getPacket();
}
