/*
 * Degrades Opus voice frames for a radio link according to detune, a jamming overlay (rebWhite)
 * and link quality. processFrame decides per frame whether to pass the frame through, drop it
 * (null), replace it with pure noise, or decode it, reshape it in mix and re-encode it. Per-stream
 * state in STREAMS, keyed by burstKey, carries the codec pair, noise seed, filter memory,
 * oscillator phases and smoothed mic level, so consecutive frames of one talker/receiver pair join
 * without clicks. All codec work runs under CODEC_LOCK, and idle streams are occasionally closed
 * and evicted. textArtifactRate gives matching corruption rates for text chat.
 */
package com.example.sbw_ew_addon;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Radio codec noise. Quality degrades smoothly as detune rises until {@code >= 11} silence.
 * Detune &gt; 0 mixes residual voice with static/crackle. REB jamming uses the {@code rebWhite} overlay.
 */
public final class RadioNoise {

    /**
     * 960 samples at 48 kHz is one 20 ms frame; only noise-only frames use it, while mix follows
     * the decoded frame length.
     */
    public static final int FRAME_SAMPLES = 960;
    private static final float SAMPLE_RATE = 48000f;

    // Detune 0-10 curves (f=0 identical to baseline; 11+ is silence)
    private static final float[] VOICE_GAIN = { 1.00f, 0.96f, 0.82f, 0.68f, 0.54f, 0.40f, 0.28f, 0.18f, 0.10f, 0.05f, 0.02f };
    /**
     * Every table has 11 entries, and lookups clamp the index to the last entry, so a detune
     * larger than 10 reuses the detune-10 value.
     */
    private static final float[] NOISE_GAIN = { 0.00f, 0.04f, 0.14f, 0.26f, 0.38f, 0.52f, 0.64f, 0.76f, 0.86f, 0.94f, 1.00f };
    private static final float[] MUFFLE = { 0.00f, 0.05f, 0.14f, 0.24f, 0.36f, 0.48f, 0.60f, 0.72f, 0.82f, 0.90f, 0.96f };
    /**
     * Per-sample pop probability: detune 5 gives 0.011, about 10.6 pops in a 960-sample frame.
     */
    private static final float[] CRACKLE = { 0.0000f, 0.0003f, 0.0015f, 0.0035f, 0.0065f, 0.0110f, 0.0170f, 0.0250f, 0.0350f, 0.0480f, 0.0620f };
    /**
     * Fraction of a frame that is gated down; detunes 0 and 1 give no gate.
     */
    private static final float[] DROPOUT = { 0.00f, 0.00f, 0.03f, 0.07f, 0.12f, 0.20f, 0.30f, 0.42f, 0.55f, 0.70f, 0.84f };

    /**
     * One global lock for every encoder and decoder, so frames of different streams are processed
     * one at a time.
     */
    private static final Object CODEC_LOCK = new Object();
    /**
     * Entries are created on a stream's first processed frame and removed only by
     * cleanupIdleStreams.
     */
    private static final ConcurrentHashMap<Long, StreamState> STREAMS = new ConcurrentHashMap<>();
    private static final long STREAM_IDLE_MS = 20_000L;
    private static final float NOISE_PEAK_CAP = 0.34f;
    private static final float NOISE_FLOOR = 0.07f;

    /**
     * Carry-over between frames of one stream; mix and encodeNoiseOnly read these fields at the
     * start and write them back at the end.
     */
    private static final class StreamState {
        OpusEncoder encoder;
        OpusDecoder decoder;
        long noiseSeed;
        float pinkState;
        float muffleState;
        float smoothedMicLevel = 0.10f;
        long lastUsedMs;
        float fadePhase;
        float hetPhase;
        float boatPhase;

        StreamState(long key) {
            this.noiseSeed = 0xC0FFEE5L ^ key;
        }
    }

    private RadioNoise() {
    }

    /** Static level for a detune; {@code -1} (total silence) for detune {@code 11+}. */
    public static float noiseIntensity(int freqDiff) {
        // Returns -1 above RadioModes.MAX_DETUNE, which processFrame treats as zero noise.
        int f = Math.abs(freqDiff);
        if (f <= 0) return 0f;
        if (f > RadioModes.MAX_DETUNE) return -1f;
        return NOISE_GAIN[Math.min(f, NOISE_GAIN.length - 1)];
    }

    /** Residual voice multiplier; {@code 0} for detune {@code >= 11}. */
    public static float voiceGain(int freqDiff) {
        int f = Math.abs(freqDiff);
        if (f > RadioModes.MAX_DETUNE) return 0f;
        return VOICE_GAIN[Math.min(f, VOICE_GAIN.length - 1)];
    }

    public static float muffleAmount(int freqDiff) {
        int f = Math.abs(freqDiff);
        if (f > RadioModes.MAX_DETUNE) return 1f;
        return MUFFLE[Math.min(f, MUFFLE.length - 1)];
    }

    public static int freqDiff(int fa, int fb) {
        return Math.abs(fa - fb);
    }

    @Nullable
    public static byte[] processFrame(@Nullable VoicechatApi api, byte[] voiceOpus, int freqDiff,
                                      RandomSource rng, long burstKey) {
        // rebWhite 0 means no jamming overlay.
        return processFrame(api, voiceOpus, freqDiff, rng, burstKey, 0f);
    }

    /** @param rebWhite optional REB jamming noise overlay (0..1). */
    @Nullable
    public static byte[] processFrame(@Nullable VoicechatApi api, byte[] voiceOpus, int freqDiff,
                                      RandomSource rng, long burstKey, float rebWhite) {
        // linkQuality 1 makes weak 0, so only detune and jamming shape the frame.
        return processFrame(api, voiceOpus, freqDiff, rng, burstKey, rebWhite, 1f);
    }

    /** @param rebWhite REB overlay 0..1. @param linkQuality radio SNR 0..1 (weak → fading + white noise). */
    @Nullable
    public static byte[] processFrame(@Nullable VoicechatApi api, byte[] voiceOpus, int freqDiff,
                                      RandomSource rng, long burstKey, float rebWhite, float linkQuality) {
        int f = Math.abs(freqDiff);
        // Null tells the caller to drop the frame.
        if (f > RadioModes.MAX_DETUNE) return null;

        rebWhite = Mth.clamp(rebWhite, 0f, 1f);
        float weak = 1f - Mth.clamp(linkQuality, 0f, 1f);
        // Weakness starts only below 65% link quality: linkQuality 0.3 gives 0.7, then
        // (0.7-0.35)/0.65 ≈ 0.54.
        weak = Mth.clamp((weak - 0.35f) / 0.65f, 0f, 1f);

        // A perfectly tuned, unjammed, strong link returns the original bytes without touching the
        // codec.
        if (f == 0 && rebWhite < 0.02f && weak < 0.05f) {
            return voiceOpus;
        }
        if (api == null) {
            // Without the API nothing can be decoded, so heavy jamming drops the frame and
            // anything else passes unchanged.
            return rebWhite >= 0.5f ? null : voiceOpus;
        }

        StreamState st = STREAMS.computeIfAbsent(burstKey, StreamState::new);
        // The timestamp feeds the idle check in cleanupIdleStreams.
        st.lastUsedMs = System.currentTimeMillis();

        // Near-total jamming skips decoding and sends pure white noise, sized from the last
        // smoothed mic level, which therefore stays frozen.
        if (rebWhite >= 0.95f) {
            synchronized (CODEC_LOCK) {
                if (!ensureCodec(api, st)) return null;
                return encodeNoiseOnly(st, rng, noiseAmpForMic(st.smoothedMicLevel), true);
            }
        }

        // Detune 2 on a strong, unjammed link gives 0.82; the same detune with weak 1 gives 0.82 ×
        // 0.32 ≈ 0.26.
        float vg = voiceGain(f) * (1f - rebWhite) * (0.32f + 0.68f * (1f - weak));
        // Each of the three noise sources can dominate; weakness is squared, so weak 0.5 adds only
        // 0.225.
        float ng = Math.max(Math.max(noiseIntensity(f) < 0 ? 0f : noiseIntensity(f), rebWhite), weak * weak * 0.90f);
        float muf = Math.max(Math.max(muffleAmount(f), rebWhite * 0.85f), weak * 0.78f);
        float cr = CRACKLE[Math.min(f, CRACKLE.length - 1)] + rebWhite * 0.02f + weak * 0.018f;
        // Dropout is the largest of the detune table, jamming share and weakness share.
        float drop = Math.max(Math.max(DROPOUT[Math.min(f, DROPOUT.length - 1)], rebWhite * 0.35f), weak * 0.55f);

        if (ng < 0.03f && muf < 0.08f && drop <= 0 && rebWhite < 0.02f && weak < 0.05f) {
            return voiceOpus;
        }

        synchronized (CODEC_LOCK) {
            // When no codec can be built, a voice that would be nearly inaudible is replaced by
            // noise, otherwise the original frame passes.
            if (!ensureCodec(api, st)) {
                if (vg < 0.05f) {
                    return encodeNoiseOnly(st, rng, noiseAmpForMic(st.smoothedMicLevel) * Math.max(0.35f, ng), rebWhite > 0.4f);
                }
                return voiceOpus;
            }
            try {
                short[] voice = st.decoder.decode(voiceOpus);
                // An empty decode is handled like a codec failure.
                if (voice == null || voice.length == 0) {
                    return vg < 0.05f
                            ? encodeNoiseOnly(st, rng, noiseAmpForMic(st.smoothedMicLevel) * Math.max(0.35f, ng), rebWhite > 0.4f)
                            : voiceOpus;
                }
                // The mic level is updated before mixing so the noise bed tracks the talker's
                // current loudness.
                float micLvl = updateMicLevel(st, voice);
                short[] mixed = mix(st, voice, vg, ng, muf, cr, drop, rng, burstKey, rebWhite, micLvl, weak, f);
                // Cleanup runs only after a successful decode and mix.
                cleanupIdleStreams(st.lastUsedMs);
                return st.encoder.encode(mixed);
            } catch (Throwable ignored) {
                // On any exception, a voice gain under 0.18 is replaced by noise; this threshold
                // is higher than the 0.05 used above.
                return vg < 0.18f
                        ? encodeNoiseOnly(st, rng, noiseAmpForMic(st.smoothedMicLevel) * Math.max(0.35f, ng), rebWhite > 0.4f)
                        : voiceOpus;
            }
        }
    }

    private static float noiseAmpForMic(float micRms) {
        // Silence gives 0.07, mic RMS 0.1 gives 0.185, and any RMS from about 0.235 up hits the
        // 0.34 cap.
        float amp = NOISE_FLOOR + micRms * 1.15f;
        return Mth.clamp(amp, NOISE_FLOOR, NOISE_PEAK_CAP);
    }

    private static float updateMicLevel(StreamState st, short[] voice) {
        double acc = 0.0;
        for (short s : voice) {
            float v = s / 32768f;
            acc += v * v;
        }
        // RMS of samples scaled to [-1, 1); Math.max guards against dividing by zero.
        float rms = (float) Math.sqrt(acc / Math.max(1, voice.length));
        // Exponential smoothing: from 0.10 with a frame RMS of 0.3 the level becomes 0.082 + 0.054
        // = 0.136.
        st.smoothedMicLevel = st.smoothedMicLevel * 0.82f + rms * 0.18f;
        return st.smoothedMicLevel;
    }

    /** Per-talker stream key (sender + receiver id). */
    public static long burstKey(UUID sender, Object rxId) {
        // Both UUID halves are folded together, then the receiver's hash is combined; a null rxId
        // adds 0, and colliding keys share one StreamState.
        long h = sender.getMostSignificantBits() ^ sender.getLeastSignificantBits();
        h = 31L * h + (rxId == null ? 0 : rxId.hashCode());
        return h;
    }

    private static boolean ensureCodec(VoicechatApi api, StreamState st) {
        // Existing codecs are reused only while both are open; otherwise a new pair is created.
        if (st.encoder != null && st.decoder != null && !st.encoder.isClosed() && !st.decoder.isClosed()) {
            return true;
        }
        try {
            OpusEncoder enc = api.createEncoder(OpusEncoderMode.VOIP);
            // Prefers a VOIP-mode encoder and falls back to the default one.
            if (enc == null) enc = api.createEncoder();
            OpusDecoder dec = api.createDecoder();
            if (enc == null || dec == null) return false;
            st.encoder = enc;
            st.decoder = dec;
            return true;
        } catch (Throwable t) {
            System.err.println("[SbwEwAddon-SVC] Noise codec failed: " + t.getMessage());
            // Failure is logged and reported as false so the caller can take its fallback path.
            return false;
        }
    }

    /**
     * @param voiceGain  residual voice level
     * @param noiseGain  codec static level (0..1)
     * @param muffle     low-pass alpha driver
     * @param crackleRate per-sample pop probability
     * @param dropoutFrac fraction of frame at near-silence
     * @param rebWhite   REB overlay (raises the white share of the noise bed)
     * @param burstKey   stable per-talker key for dropout timing
     */
    private static short[] mix(StreamState st, short[] voice, float voiceGain, float noiseGain,
                               float muffle, float crackleRate, float dropoutFrac,
                               RandomSource rng, long burstKey, float rebWhite,
                               float micLevel, float weak, int detune) {
        int n = voice.length;
        short[] out = new short[n];

        // Fade depth is capped at 0.92, e.g. weak 0.5 with no jamming gives 0.425.
        float fadeDepth = Mth.clamp(weak * 0.85f + rebWhite * 0.25f, 0f, 0.92f);
        // Radians per sample for a fade LFO running from 0.35 Hz at weak 0 to 1.3 Hz at weak 1.
        float fadeStep = (float) (Math.PI * 2.0
                * (0.35 + 0.95 * weak)
                / SAMPLE_RATE);

        // At detune 0 the heterodyne tone comes only from jamming; otherwise it reaches 0.06 by
        // detune 4, plus weak × 0.03, capped at 0.11.
        float hetAmp = detune == 0
                ? (rebWhite * 0.05f)
                : Mth.clamp(0.06f * Math.min(1f, detune / 4f) + weak * 0.03f, 0f, 0.11f);
        // Tone frequency grows with detune: detune 2 on a strong link gives 850 Hz.
        float hetStep = (float) (Math.PI * 2.0 * (360.0 + detune * 245.0 + weak * 120.0) / SAMPLE_RATE);

        // Flutter starts only when weak exceeds 0.55, running at 7 to 13 Hz.
        float boatDepth = Mth.clamp((weak - 0.55f) / 0.45f, 0f, 1f);
        float boatStep = (float) (Math.PI * 2.0 * (7.0 + 6.0 * boatDepth) / SAMPLE_RATE);

        // A quiet mic raises the noise bed: level 0 gives 1.85, 0.0175 gives 1.425.
        float squelch = micLevel < 0.035f
                ? 1f + (1f - micLevel / 0.035f) * 0.85f
                : 1f;

        // Phases are read from the stream and stored wrapped to 2π after the loop, so they keep
        // float precision across long transmissions.
        float fadePhase = st.fadePhase;
        float hetPhase = st.hetPhase;
        float boatPhase = st.boatPhase;

        int gateStart = -1;
        int gateEnd = -1;
        if (dropoutFrac > 0.01f) {
            // Gate placement comes from burstKey and the stream's seed, which changes every frame;
            // n = 960 and 0.2 give a 192-sample gate starting at 0..767.
            int gateLen = Math.max(48, (int) (n * dropoutFrac));
            long roll = burstKey ^ (st.noiseSeed * 0x9E3779B97F4A7C15L);
            gateStart = (int) ((roll & 0x7FFFFFFFL) % Math.max(1, n - gateLen));
            gateEnd = gateStart + gateLen;
        }

        // Coefficient of a one-pole low-pass: muffle 0 gives 1 (lp follows the input), muffle 1
        // gives 0.08 (heavy smoothing).
        float alpha = Mth.lerp(muffle, 1f, 0.08f);
        float lp = st.muffleState;
        float pink = st.pinkState;
        // Per-frame noise state mixes the stream seed with a fresh value from rng.
        long s = st.noiseSeed ^ (rng.nextLong() * 0x9E3779B97F4A7C15L);
        float rf = Mth.clamp(Math.max(rebWhite, noiseGain), 0f, 1f);
        // Stronger noise makes the bed whiter: rf 0 gives leak 0.88 and mix 0.14, rf 1 gives 0.35
        // and 0.78.
        float pinkLeak = Mth.lerp(rf, 0.88f, 0.35f);
        float whiteMix = Mth.lerp(rf, 0.14f, 0.78f);
        float noiseCeiling = noiseAmpForMic(micLevel);
        float hissScale = noiseCeiling * Mth.lerp(rf, 1.05f, 1.55f);

        for (int i = 0; i < n; i++) {
            // One xorshift64 step (13, 7, 17) per sample.
            s ^= s << 13;
            s ^= s >>> 7;
            s ^= s << 17;

            float v = voice[i] / 32768f;
            lp += alpha * (v - lp);

            float duck = 1f;
            if (gateStart >= 0 && i >= gateStart && i < gateEnd) {
                float t = (float) (i - gateStart) / Math.max(1, (gateEnd - gateStart));
                duck = 0.15f + 0.85f * (0.5f - 0.5f * (float) Math.cos(t * Math.PI * 2.0));
                // The gate edges follow a raised cosine from 0.15 up to about 0.33, and the middle
                // 70% is held at 0.05.
                if (t > 0.15f && t < 0.85f) duck = 0.05f;
            }

            fadePhase += fadeStep;
            hetPhase += hetStep;
            boatPhase += boatStep;
            // Swings between 1 and 1 - fadeDepth.
            float fadeLfo = 1f - fadeDepth * (0.5f - 0.5f * (float) Math.cos(fadePhase));
            float boatLfo = boatDepth <= 0f ? 1f
                    : (1f - boatDepth * 0.75f * (0.5f + 0.5f * (float) Math.cos(boatPhase)));

            // Heavy noise takes up to another 35% off the voice.
            float mixVoice = lp * voiceGain * duck * fadeLfo * boatLfo * (1f - rf * 0.35f);

            // Bits 16-31 of the state are mapped to [-1, 1).
            float white = (((s >> 16) & 0xFFFF) / 32768f) - 1f;
            pink = pink * pinkLeak + white * whiteMix;

            float noise;
            // Above rf 0.35 white noise is blended in; below it the bed is pink only.
            if (rf > 0.35f) {
                noise = white * (0.35f + rf * 0.45f) + pink * (0.65f - rf * 0.35f);
            } else {
                noise = pink;
            }
            float hiss = noise * hissScale * Mth.clamp(noiseGain, 0f, 1f);

            float crackle = 0f;
            if (crackleRate > 0f) {
                // Bits 32-47 decide whether a pop fires, a separate slice from the one used for
                // white.
                float r1 = ((s >>> 32) & 0xFFFF) / 65535f;
                if (r1 < crackleRate) {
                    crackle = white * noiseCeiling * 0.55f * (0.35f + noiseGain * 0.65f);
                }
            }

            // The noise bed swells as the fade dips the voice, and squelch raises it further.
            float bedSwell = squelch * (1f + fadeDepth * (1f - fadeLfo) * 0.9f);
            float het = hetAmp > 0f
                    ? (float) Math.sin(hetPhase) * hetAmp * noiseCeiling * (0.5f + 0.5f * (1f - fadeLfo))
                    : 0f;

            float sample = mixVoice + hiss * bedSwell + crackle + het;
            // Clamped to the 16-bit range so loud mixes saturate instead of wrapping.
            out[i] = (short) Mth.clamp((int) (sample * 32767f), -32768, 32767);
        }

        st.noiseSeed = s;
        st.pinkState = pink;
        st.muffleState = lp;
        st.fadePhase = (float) (fadePhase % (Math.PI * 2.0));
        st.hetPhase = (float) (hetPhase % (Math.PI * 2.0));
        st.boatPhase = (float) (boatPhase % (Math.PI * 2.0));
        return out;
    }

    @Nullable
    private static byte[] encodeNoiseOnly(StreamState st, RandomSource rng, float noiseGain) {
        // Defaults to the pink-noise variant.
        return encodeNoiseOnly(st, rng, noiseGain, false);
    }

    @Nullable
    private static byte[] encodeNoiseOnly(StreamState st, RandomSource rng, float noiseGain, boolean pureWhite) {
        // Returns null when no open encoder exists.
        if (st.encoder == null || st.encoder.isClosed()) return null;
        try {
            short[] out = new short[FRAME_SAMPLES];
            float pink = st.pinkState;
            long s = st.noiseSeed ^ rng.nextLong();
            // Amplitude is held to 0.035..0.34; pink noise is then scaled down to 75%.
            float amp = Mth.clamp(noiseGain, NOISE_FLOOR * 0.5f, NOISE_PEAK_CAP);
            if (!pureWhite) amp *= 0.75f;
            for (int i = 0; i < out.length; i++) {
                s ^= s << 13;
                s ^= s >>> 7;
                s ^= s << 17;
                float white = (((s >> 16) & 0xFFFF) / 32768f) - 1f;
                if (pureWhite) {
                    out[i] = (short) (white * amp * 32767f);
                } else {
                    // Fixed pink smoothing, independent of the mix settings.
                    pink = pink * 0.92f + white * 0.08f;
                    out[i] = (short) (pink * amp * 32767f);
                }
            }
            st.noiseSeed = s;
            // Pure white output leaves the pink filter memory untouched.
            if (!pureWhite) st.pinkState = pink;
            return st.encoder.encode(out);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void cleanupIdleStreams(long now) {
        // Runs only when the low 11 bits of the millisecond time are zero and at least 8 streams
        // exist. The calling stream has just been stamped with now, so it is never evicted here.
        if ((now & 0x7FF) != 0) return;
        if (STREAMS.size() < 8) return;
        STREAMS.entrySet().removeIf(e -> {
            StreamState st = e.getValue();
            if (now - st.lastUsedMs <= STREAM_IDLE_MS) return false;
            try {
                // Codecs are closed before their entry is removed; close errors are ignored so
                // eviction continues.
                if (st.encoder != null && !st.encoder.isClosed()) st.encoder.close();
                if (st.decoder != null && !st.decoder.isClosed()) st.decoder.close();
            } catch (Throwable ignored) { }
            return true;
        });
    }

    public static float textArtifactRate(int freqDiff) {
        int f = Math.abs(freqDiff);
        if (f > RadioModes.MAX_DETUNE) return 1.0f;
        // Detune 0 gives 0 and detune 1 gives 0.03.
        if (f <= 1) return f * 0.03f;
        float t = (f - 1) / 9f;
        // Quadratic ramp: detune 5 gives t ≈ 0.444 and about 0.36; detune 10 gives 0.9.
        return Mth.clamp(t * t * 0.15f + t * 0.75f, 0f, 1f);
    }

    public static float textArtifactRate(int freqDiff, float rebWhite) {
        // Jamming sets a floor on the corruption rate.
        return Math.max(textArtifactRate(freqDiff),
                Mth.clamp(rebWhite, 0f, 1f));
    }
}
