// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.Entity, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Entity {
    UUID getUuid();

    Position getPosition();
}
