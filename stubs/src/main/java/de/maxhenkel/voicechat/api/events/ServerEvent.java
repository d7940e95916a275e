// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.events.ServerEvent, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface ServerEvent extends Event {
    VoicechatServerApi getVoicechat();
}
