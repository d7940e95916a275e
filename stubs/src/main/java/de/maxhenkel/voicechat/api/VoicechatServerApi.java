// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.VoicechatServerApi, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

import javax.annotation.Nullable;

import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public interface VoicechatServerApi extends VoicechatApi {
    void registerVolumeCategory(VolumeCategory category);

    @Nullable
    VoicechatConnection getConnectionOf(UUID playerUuid);

    @Nullable
    EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity);

    @Nullable
    LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position);

    void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet);

    void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet);

    double getBroadcastRange();
}
