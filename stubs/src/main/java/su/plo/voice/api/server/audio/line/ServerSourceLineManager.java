// Stand-in for the Plasmo Voice API: su.plo.voice.api.server.audio.line.ServerSourceLineManager, a plain stand-in written from the mod's calls.
package su.plo.voice.api.server.audio.line;

import java.util.Optional;

public interface ServerSourceLineManager {
    BaseServerSourceLine.Builder createBuilder(Object addon, String name, String translation, String icon, int weight);

    Optional<BaseServerSourceLine> getLineByName(String name);
}
