// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.opus.OpusEncoder, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    byte[] encode(short[] rawAudio);

    void close();

    boolean isClosed();
}
