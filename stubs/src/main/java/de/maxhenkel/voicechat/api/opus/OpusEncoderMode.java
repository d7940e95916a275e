// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.opus.OpusEncoderMode, a plain stand-in written from the mod's calls.
package de.maxhenkel.voicechat.api.opus;

public enum OpusEncoderMode {
    VOIP
}
