// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.VoicechatConnection, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {
    ServerPlayer getPlayer();

    boolean isConnected();
}
