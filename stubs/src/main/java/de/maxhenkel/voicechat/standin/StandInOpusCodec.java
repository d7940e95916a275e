// Stand-in for the Simple Voice Chat mod's Opus codec (implements de.maxhenkel.voicechat.api.opus), a plain stand-in: it stores 16-bit samples little-endian, so a frame round-trips exactly.
package de.maxhenkel.voicechat.standin;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

public class StandInOpusCodec implements OpusEncoder, OpusDecoder {
    private boolean closed;

    public static byte[] pcmToBytes(short[] samples) {
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            out[2 * i] = (byte) samples[i];
            out[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return out;
    }

    public static short[] bytesToPcm(byte[] data) {
        short[] out = new short[data.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
        }
        return out;
    }

    @Override
    public byte[] encode(short[] rawAudio) {
        if (closed) throw new IllegalStateException("Encoder is closed");
        // Unlike a real Opus encoder, nothing is compressed here: each sample becomes two bytes,
        // so a 960-sample frame gives 1920 bytes.
        return pcmToBytes(rawAudio);
    }

    @Override
    public short[] decode(byte[] opusData) {
        if (closed) throw new IllegalStateException("Decoder is closed");
        return opusData == null ? new short[0] : bytesToPcm(opusData);
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
