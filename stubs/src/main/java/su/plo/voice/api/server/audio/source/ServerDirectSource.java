// Stand-in for the Plasmo Voice API: su.plo.voice.api.server.audio.source.ServerDirectSource, a plain stand-in written from the mod's calls.
package su.plo.voice.api.server.audio.source;

public interface ServerDirectSource extends ServerAudioSource {
}
