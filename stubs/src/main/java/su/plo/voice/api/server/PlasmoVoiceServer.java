// Stand-in for the Plasmo Voice API: su.plo.voice.api.server.PlasmoVoiceServer, a plain stand-in written from the mod's calls.
package su.plo.voice.api.server;

import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;
import su.plo.voice.api.server.player.VoicePlayerManager;

public interface PlasmoVoiceServer {
    ServerSourceLineManager getSourceLineManager();

    EventBus getEventBus();

    VoicePlayerManager getPlayerManager();
}
