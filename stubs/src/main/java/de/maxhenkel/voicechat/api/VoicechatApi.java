// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.VoicechatApi, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

public interface VoicechatApi {
    OpusEncoder createEncoder();

    OpusEncoder createEncoder(OpusEncoderMode mode);

    OpusDecoder createDecoder();

    /** Wraps a game entity. */
    Entity fromEntity(Object entity);

    /** Wraps a game server level. */
    ServerLevel fromServerLevel(Object level);

    Position createPosition(double x, double y, double z);

    VolumeCategory.Builder volumeCategoryBuilder();
}
