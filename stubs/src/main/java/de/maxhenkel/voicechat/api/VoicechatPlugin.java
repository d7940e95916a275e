// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.VoicechatPlugin, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    default void initialize(VoicechatApi api) {
    }

    default void registerEvents(EventRegistration registration) {
    }
}
