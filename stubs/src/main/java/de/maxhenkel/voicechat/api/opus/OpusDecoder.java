// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.opus.OpusDecoder, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] opusData);

    void close();

    boolean isClosed();
}
