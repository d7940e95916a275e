/*
 * Drives a game host with a voice-chat mod. A talker's active radio transmits, and the finder's
 * stack tag is read for its contact: DfLock, DfHold, DfName, DfQuality and DfBearing. Using the
 * finder marks a bearing leg, a second use solves DfSolvedX/DfSolvedZ where the two legs cross,
 * and a sneaking use clears the fix. Bearings run from +Z toward -X, so 0 is due +Z and 90 is -X.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import de.maxhenkel.voicechat.standin.VoicechatStandIn;
import com.mojang.blaze3d.platform.InputConstants;
import host.GameHost;
import host.VoiceMods;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The direction finder: bearings on a transmitting radio, the lock, and fixes from two bearings. */
class JammerDirectionFinderTest {
    /** The action-bar gates (one a player) outlive a game and run on wall-clock time: a test starts with them open. */
    @BeforeEach
    void openTipGate() { ActionBarTips.clearGate(); }

    /**
     * Resolves a key and its arguments to the string a player sees, so the asserts compare shown
     * text rather than keys.
     */
    static String text(String key, Object... args) { return Component.translatable(key, args).getString(); }

    static GameHost world() {
        VoiceMods.use("voicechat");
        return GameHost.start();
    }

    /** The transmitter speaks into its radio once a tick for n ticks. */
    static void talk(GameHost h, ServerPlayer tx, int n) {
        for (int i = 0; i < n; i++) {
            // One frame of 960 zero samples, then one tick, so n calls give n ticks of
            // transmission.
            VoiceMods.svc().speak(tx, new short[960], false);
            h.tick();
        }
    }

    @Test
    void bearingOnATransmitterLocksAndTwoFixesSolveItsPlace() {
        GameHost h = world();
        ServerPlayer df = h.join("Finder", 0, false);
        ItemStack finder = h.hold(df, new ItemStack(SbwEwAddon.DIRECTION_FINDER.get()));
        ServerPlayer tx = h.join("Talker");
        ItemStack radio = h.hold(tx, new ItemStack(SbwEwAddon.RADIO_ITEM.get()));
        // Frequency 105 is 5 off the finder's 100 and is still heard; 111, set later, is not.
        StackNbt.modify(radio, t -> { t.putBoolean("Active", true); t.putInt("Frequency", 105); });
        tx.moveTo(0.5, 64, 40.5, 0, 0);
        talk(h, tx, 100);
        CompoundTag t = StackNbt.get(finder);
        // 100 ticks of contact bring the lock to 100, and the hold stands at 60 while contact
        // lasts.
        assertEquals(100, t.getInt("DfLock"));
        assertEquals(60, t.getInt("DfHold"));
        assertEquals("Talker", t.getString("DfName"));
        assertTrue(t.getFloat("DfQuality") > 0.06f, "quality " + t.getFloat("DfQuality"));
        assertEquals(0f, t.getFloat("DfBearing"), 1e-4f, "due +Z at full lock");

        h.useItem(df);
        assertEquals(text("tips.sbw_ew_addon.df.fix_first"), h.actionBar(df));
        // From here the talker is 40 blocks toward -X and 40 toward +Z, a bearing of 45; two ticks
        // of talk update it.
        df.moveTo(40.5, 64, 0.5, 0, 0);
        talk(h, tx, 2);
        assertEquals(45f, StackNbt.get(finder).getFloat("DfBearing"), 1e-3f);
        // The legs from (0.5, 0.5) at 0 and from (40.5, 0.5) at 45 cross at (0.5, 40.5), the
        // talker's place.
        h.useItem(df);
        assertEquals(text("tips.sbw_ew_addon.df.fix_solved"), h.actionBar(df));
        assertEquals(0.5, StackNbt.get(finder).getDouble("DfSolvedX"), 1e-3);
        assertEquals(40.5, StackNbt.get(finder).getDouble("DfSolvedZ"), 1e-3);

        h.sneak(df, true);
        h.useItem(df);
        assertEquals(text("tips.sbw_ew_addon.df.fix_cleared"), h.actionBar(df));
        assertFalse(StackNbt.get(finder).contains("DfSolvedX"));
        h.sneak(df, false);

        // Silence: the contact is held for 60 ticks, then the lock drains 2 a tick.
        for (int i = 0; i < 80 && StackNbt.get(finder).getInt("DfHold") > 0; i++) h.tick();
        assertEquals(100, StackNbt.get(finder).getInt("DfLock"));
        // Five ticks at 2 a tick: 100 - 10 = 90.
        h.tick(5);
        assertEquals(90, StackNbt.get(finder).getInt("DfLock"));
        assertEquals("Talker", StackNbt.get(finder).getString("DfName"));

        // 90 degrees is -X; a radio 11 off the finder's 100 is not heard.
        tx.moveTo(-39.5, 64, 0.5, 0, 0);
        df.moveTo(0.5, 64, 0.5, 0, 0);
        talk(h, tx, 2);
        // Two ticks of contact lift the lock from 90 to 92; the allowed error is 42 × 0.08 × 1.2 =
        // 4.032 degrees.
        assertEquals(90f, StackNbt.get(finder).getFloat("DfBearing"), 42 * 0.08 * 1.2, "jitter shrinks with lock (92)");
        StackNbt.modify(radio, r -> r.putInt("Frequency", 111));
        talk(h, tx, 9);
        // The last contact reset the hold to 60, and it falls 1 a tick: 60 - 9 = 51.
        assertEquals(51, StackNbt.get(finder).getInt("DfHold"), "no contact for 9 ticks");
    }

    @Test
    void twoBearingsCrossUnlessNearlyParallel() {
        GameHost h = world();
        ServerPlayer df = h.join("Finder", 0, false);
        ItemStack finder = h.hold(df, new ItemStack(SbwEwAddon.DIRECTION_FINDER.get()));
        // The one-slot arrays let the lambda see a new bearing on each call; mark writes the
        // quality and bearing straight into the tag, so no radio is needed.
        Runnable[] mark = new Runnable[1];
        float[] bearing = new float[1];
        mark[0] = () -> {
            StackNbt.modify(finder, t -> { t.putFloat("DfQuality", 0.5f); t.putFloat("DfBearing", bearing[0]); });
            h.useItem(df);
        };
        df.moveTo(0, 64, 0, 0, 0);
        // Bearing -45 from (0, 0) points toward +X and +Z, and 45 from (100, 0) toward -X and +Z,
        // so the legs meet at (50, 50).
        bearing[0] = -45;
        mark[0].run();
        df.moveTo(100, 64, 0, 0, 0);
        bearing[0] = 45;
        mark[0].run();
        assertEquals(text("tips.sbw_ew_addon.df.fix_solved"), h.actionBar(df));
        assertEquals(50, StackNbt.get(finder).getDouble("DfSolvedX"), 1e-6);
        assertEquals(50, StackNbt.get(finder).getDouble("DfSolvedZ"), 1e-6);

        df.moveTo(0, 64, 0, 0, 0);
        bearing[0] = 10;
        mark[0].run();
        assertFalse(StackNbt.get(finder).contains("DfSolvedX"), "a new first bearing drops the old fix");
        df.moveTo(100, 64, 0, 0, 0);
        // 10 and 10.5 degrees are half a degree apart, too near parallel for a fix, and the failed
        // try still spends the first leg.
        bearing[0] = 10.5f;
        mark[0].run();
        assertEquals(text("tips.sbw_ew_addon.df.fix_failed"), h.actionBar(df));
        assertFalse(StackNbt.get(finder).contains("DfSolvedX"));
        assertFalse(StackNbt.get(finder).contains("DfFixX"), "the first leg is used up");
    }

    /** Alt + use opens the finder's screen; its dial tunes the finder onto a radio; the screen shows the bearing and the fix. */
    @Test
    void screenTunesTheFinderAndShowsBearingAndFix() {
        GameHost h = world();
        ServerPlayer df = h.join("Finder", 0, false);
        ItemStack finder = h.hold(df, new ItemStack(SbwEwAddon.DIRECTION_FINDER.get()));
        ServerPlayer tx = h.join("Talker");
        StackNbt.modify(h.hold(tx, new ItemStack(SbwEwAddon.RADIO_ITEM.get())), t -> { t.putBoolean("Active", true); t.putInt("Frequency", 300); });
        tx.moveTo(0.5, 64, 40.5, 0, 0);
        h.tick();
        RadioJobsTest.altClick(h, () -> h.useItem(df));
        DirectionFinderScreen screen = assertInstanceOf(DirectionFinderScreen.class, h.screen());
        talk(h, tx, 5);
        // The dial shows the finder's 100 as four digits; there is no contact because the talker
        // is on 300.
        assertTrue(h.screenText().containsAll(List.of("0100", text("gui.sbw_ew_addon.df.no_contact"))), h.screenText().toString());

        // The dial: 20 Shift-scrolls of 10 from 100 to 300.
        int x = screen.width / 2, y = (screen.height - 144) / 2 + 64;
        h.key(InputConstants.KEY_LSHIFT, true);
        // Each Shift-scroll moves the dial by 10: 100 + 20 × 10 = 300.
        for (int i = 0; i < 20; i++) screen.mouseScrolled(x, y, 0, 1);
        h.key(InputConstants.KEY_LSHIFT, false);
        talk(h, tx, 100);
        assertEquals(300, DirectionFinder.frequency(finder));
        assertTrue(h.screenText().containsAll(List.of("0300", "Talker", text("gui.sbw_ew_addon.df.bearing", 0, 100))), h.screenText().toString());

        screen.onClose();
        h.tick(10); // Alt's grace on the server runs out
        // First leg at bearing 0; after a move of 40 toward +X the second leg reads 45 and solves.
        h.useItem(df);
        df.moveTo(40.5, 64, 0.5, 0, 0);
        talk(h, tx, 2);
        h.useItem(df);
        assertEquals(text("tips.sbw_ew_addon.df.fix_solved"), h.actionBar(df));
        RadioJobsTest.altClick(h, () -> h.useItem(df));
        // The solved place (0.5, 40.5) is shown as 0 and 40.
        assertTrue(h.screenText().containsAll(List.of(text("gui.sbw_ew_addon.df.bearing", 45, 100), text("gui.sbw_ew_addon.df.solved", 0, 40))), h.screenText().toString());
    }
}
