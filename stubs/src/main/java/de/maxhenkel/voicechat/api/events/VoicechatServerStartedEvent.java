// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStartedEvent extends ServerEvent {
}
