// Stand-in for the Plasmo Voice API: su.plo.voice.api.server.audio.line.BaseServerSourceLine, a plain stand-in written from the mod's calls.
package su.plo.voice.api.server.audio.line;

import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.player.VoicePlayer;

public interface BaseServerSourceLine {
    String getName();

    /** A source that plays only to the given player. */
    ServerDirectSource createDirectSource(VoicePlayer player, boolean stereo);

    interface Builder {
        Builder withPlayers(boolean withPlayers);

        Builder setDefaultVolume(double volume);

        BaseServerSourceLine build();
    }
}
