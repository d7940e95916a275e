// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.ServerLevel, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api;

public interface ServerLevel {
    /** The wrapped game server level. */
    Object getServerLevel();
}
