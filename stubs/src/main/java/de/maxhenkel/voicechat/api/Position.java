// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.Position, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api;

public interface Position {
    double getX();

    double getY();

    double getZ();
}
