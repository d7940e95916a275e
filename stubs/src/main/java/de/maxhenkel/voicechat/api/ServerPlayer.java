// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.ServerPlayer, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api;

public interface ServerPlayer extends Entity {
    /** The wrapped game server player. */
    Object getPlayer();
}
