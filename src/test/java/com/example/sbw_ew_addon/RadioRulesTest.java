/*
 * Checks the number rules behind the radio. It covers how link quality falls with detune,
 * distance, the smaller of two mode ranges, stone in the path and an active portable jammer. It
 * also covers how chat garbling and text artifact rates grow, when a voice frame is dropped,
 * passed through untouched, mixed with static or replaced by noise, and which voice-mod warning
 * each pair of client and server backends gives. Each test calls the production statics directly
 * against a fresh game host or the voice-chat API that VoiceMods hands out, and compares with
 * exact figures and small tolerances.
 */
package com.example.sbw_ew_addon;

import static com.example.sbw_ew_addon.RadioJobsTest.frame;
import static org.junit.jupiter.api.Assertions.*;

import de.maxhenkel.voicechat.standin.StandInOpusCodec;
import de.maxhenkel.voicechat.standin.VoicechatStandIn;
import host.GameHost;
import host.VoiceMods;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The rules the radio jobs rest on: link quality, garbling, the voice frame's cut-offs and the voice warnings. */
class RadioRulesTest {
    /**
     * Builds a fixed radio source on the line y 70, z 0, so only x, frequency and mode differ
     * between pairs. The distance between two sources is then just the gap between their x values,
     * e.g. at(1000, …) to at(1100, …) is 100 blocks.
     */
    static RadioLink.Source at(double x, int freq, int mode) {
        return new RadioLink.Source(BlockPos.containing(x, 70, 0), freq, 100, mode, true);
    }

    @Test
    void linkQualityFallsWithDetuneRangeTerrainAndJamming() {
        GameHost host = GameHost.start();
        var level = host.overworld;
        // Each pair has its own place, so no cached link (kept 200 ms) is reused.
        assertEquals(0.94f, RadioLink.evaluateLink(level, at(1000, 100, 1), at(1100, 100, 1)), 0.002f, "100 blocks of 1500 in open air");
        // Detune multiplies the open-air link by its own factor: one channel off gives 0.94 × 0.94
        // ≈ 0.884.
        assertEquals(0.94f * 0.94f, RadioLink.evaluateLink(level, at(2000, 100, 1), at(2100, 101, 1)), 0.002f, "detune 1");
        // Ten channels off leaves a factor of 0.10 on top of the 0.9413 open-air value, which is 1
        // − 100/1500 × 0.88.
        assertEquals(0.10f * 0.9413f, RadioLink.evaluateLink(level, at(3000, 100, 1), at(3100, 110, 1)), 0.002f, "detune 10");
        // Eleven channels off is past the cut-off, so the link reports -1 instead of a small
        // positive quality.
        assertEquals(-1f, RadioLink.evaluateLink(level, at(4000, 100, 1), at(4100, 111, 1)), "detune 11: no link");
        // Mode 0 and mode 2 at 600 blocks: the pair is judged by the shorter range of the two, so
        // the link breaks even though the other mode alone would reach.
        assertEquals(-1f, RadioLink.evaluateLink(level, at(5000, 100, 0), at(5600, 100, 2)), "600 blocks is past eco's 500");
        // At 100 blocks the same pair scores 1 − 100/500 × 0.88 = 0.824, so the falloff uses mode
        // 0's 500-block range, not mode 2's.
        assertEquals(1f - 100 / 500f * 0.88f, RadioLink.evaluateLink(level, at(6000, 100, 0), at(6100, 100, 2)), 0.002f, "the smaller range counts");
        // Fills x 7044–7055 and y 68–72 at z 0 with stone, a wall 12 blocks thick across the line
        // y 70 that joins the next pair. Flag 3 is the usual Minecraft flag for a block update
        // plus a send to clients.
        for (int x = 7044; x < 7056; x++) for (int y = 68; y < 73; y++) level.setBlock(new BlockPos(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
        // Same 100-block pair as the open-air case, so any loss below 0.94 comes from the stone
        // alone.
        float walled = RadioLink.evaluateLink(level, at(7000, 100, 1), at(7100, 100, 1));
        assertTrue(walled > 0 && walled < 0.93f, "12 blocks of stone (sampled every ~3) cost range: " + walled);

        // The joined player is the receiver and carries the jammer. The transmitter stands at
        // 8000, 100 blocks away, well inside mode 1's range.
        ServerPlayer p = host.join("Jam");
        p.moveTo(8100.5, 70, 0.5, 0, 0);
        // The jammer goes into slot 0 and is switched on by setting its Active tag directly rather
        // than by using the item.
        ItemStack jammer = host.hold(p, new ItemStack(SbwEwAddon.PORTABLE_JAMMER.get()), 0);
        StackNbt.modify(jammer, t -> t.putBoolean("Active", true));
        // The receiver is built from the player, so it sits exactly on the jammer and gets the
        // jammer's full strength.
        RadioLink.Source tx = at(8000, 100, 1), rx = new RadioLink.Source(p, 100, 100, 1);
        assertEquals(1f, RadioRebJam.whiteNoise(level, tx, rx), 0.01f, "at the jammer's centre");
        // White noise depends on the receiver's detune from the jammed channel: two channels off
        // still takes 0.78 of it.
        assertEquals(0.78f, RadioRebJam.whiteNoise(level, tx, new RadioLink.Source(p, 102, 100, 1)), 0.01f, "detune 2 keeps 78%");
        assertEquals(0f, RadioRebJam.whiteNoise(level, tx, new RadioLink.Source(p, 110, 100, 1)), "detune 10 escapes it");
        // Transmitter at 7610 in mode 0 is about 490 blocks from the player, near mode 0's
        // 500-block range, and ten channels off. That link would fall toward zero, but with the
        // jammer present it is held at exactly 0.12.
        assertEquals(0.12f, RadioLink.evaluateLink(level, at(7610, 100, 0), new RadioLink.Source(p, 110, 100, 0)), 1e-6,
                "under a jammer a weak link keeps a floor of 0.12");
        // Full white noise scales the link by 0.12: 0.4 × 0.12 = 0.048.
        assertEquals(0.048f, RadioLink.radioQuality(0.4f, 1f), 0.001f, "full white noise keeps 12%");
    }

    @Test
    void chatGarblingGrowsWithJammingAndDetune() {
        // The ends of chatGarble are fixed: no jamming gives no garble, full jamming gives full
        // garble, and the midpoint gives 0.4125, not a straight line's 0.5.
        assertEquals(0f, RadioRebJam.chatGarble(0f));
        assertEquals(0.4125f, RadioRebJam.chatGarble(0.5f), 0.001f);
        assertEquals(1f, RadioRebJam.chatGarble(1f));
        // Text artifacts rise with detune from 0.03 at one channel through about 0.085 at two to
        // 0.90 at ten. Past ten channels every character is affected.
        assertEquals(0.03f, RadioNoise.textArtifactRate(1), 1e-6);
        assertEquals(0.0852f, RadioNoise.textArtifactRate(2), 0.001f);
        assertEquals(0.90f, RadioNoise.textArtifactRate(10), 0.001f);
        assertEquals(1f, RadioNoise.textArtifactRate(11));
        // With a jamming level given, that level is the lowest rate returned: detune 1 alone would
        // give 0.03, but jamming 0.6 lifts it to 0.6.
        assertEquals(0.6f, RadioNoise.textArtifactRate(1, 0.6f), "jamming is a floor");
    }

    @Test
    void voiceFrameCutOffs() {
        // Switches the host to the Simple Voice Chat API so processFrame has an Opus codec to
        // decode and re-encode with.
        VoiceMods.use("voicechat");
        VoicechatStandIn api = VoiceMods.svc();
        byte[] voice = StandInOpusCodec.pcmToBytes(frame());
        RandomSource rng = RandomSource.create(1);
        // Detune past ten drops the frame entirely, no matter what the other arguments are.
        assertNull(RadioNoise.processFrame(api, voice, 11, rng, 1L, 0f, 1f), "detune over 10: nothing");
        // No detune and low jamming return the very same array. assertSame checks that nothing was
        // copied or re-encoded.
        assertSame(voice, RadioNoise.processFrame(api, voice, 0, rng, 2L, 0.01f, 0.7f), "clean: the frame as it came");
        byte[] detuned = RadioNoise.processFrame(api, voice, 5, rng, 3L, 0f, 1f);
        assertEquals(voice.length, detuned.length);
        assertFalse(java.util.Arrays.equals(voice, detuned), "detune 5 mixes static into the voice");
        // Jamming 0.95 discards the voice: the result decodes to a full frame of FRAME_SAMPLES
        // noise samples.
        short[] noise = StandInOpusCodec.bytesToPcm(RadioNoise.processFrame(api, voice, 0, rng, 4L, 0.95f, 1f));
        assertEquals(RadioNoise.FRAME_SAMPLES, noise.length, "heavy jamming: a frame of white noise");
        int peak = 0;
        for (short s : noise) peak = Math.max(peak, Math.abs(s));
        // The noise peak must stay below 35% of the 16-bit full scale (32768).
        assertTrue(peak < 0.35 * 32768, "noise stays under its cap: " + peak);
        // Without an API there is no codec to mix static into the audio, so the frame is kept or
        // dropped whole. At jamming 0.5 it is dropped, at 0.4 the original array comes back.
        assertNull(RadioNoise.processFrame(null, voice, 3, rng, 5L, 0.5f, 1f), "no codec and jamming at half: dropped");
        assertSame(voice, RadioNoise.processFrame(null, voice, 3, rng, 6L, 0.4f, 1f));
    }

    @Test
    void warningChosenForEachPairOfBackends() {
        String none = null;
        // Each row gives the voice mods loaded on the client ("both", "none" or one mod), the
        // server backend code to set, and the warning key suffix expected. A null suffix means no
        // warning should show.
        Object[][] cases = {
                {"voicechat", -1, none}, {"none", -1, "client_missing"}, {"both", 2, "both_installed"},
                {"voicechat", 3, "server_conflict"}, {"none", 0, "none_installed"}, {"none", 2, "client_missing"},
                {"voicechat", 0, "server_missing"}, {"voicechat", 1, "mismatch"}, {"plasmovoice", 2, "mismatch"},
                {"plasmovoice", 1, none}, {"voicechat", 2, none}};
        // The server backend is shared state read by later tests, so its value is saved here and
        // put back in the finally block even if an assertion fails.
        int before = VoiceIntegrationManager.serverBackend();
        try {
            for (Object[] c : cases) {
                VoiceMods.use((String) c[0]);
                VoiceIntegrationManager.setServerBackend((Integer) c[1]);
                Component w = VoiceIntegrationManager.voiceWarningComponent();
                // The expected and actual warnings are compared by their translated text, so a
                // component with a different structure but the same text still passes.
                assertEquals(c[2] == null ? null : Component.translatable("tips.sbw_ew_addon.voicechat." + c[2]).getString(),
                        w == null ? null : w.getString(), c[0] + " with server " + c[1]);
            }
        } finally {
            VoiceIntegrationManager.setServerBackend(before);
        }
    }
}
