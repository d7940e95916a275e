/*
 * Drives radio voice end to end through the game host. Players holding radios talk through the
 * Plasmo Voice or Simple Voice Chat API that VoiceMods returns, and the tests read back what each
 * listener was sent, on which line or channel, and how loud or from where. fly builds the shared
 * pilot case: a player flies an advanced drone through a linked monitor and leaves a decoy body.
 * The pilot tests use it to check that the pilot's voice leaves from the body and that others are
 * heard as if around the body. The last test covers the voice-mod warnings on the HUD and action
 * bar, then the radio HUD panel once a link carries voice.
 */
package com.example.sbw_ew_addon;

import static com.example.sbw_ew_addon.RadioJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import de.maxhenkel.voicechat.standin.VoicechatStandIn;
import host.GameHost;
import host.VoiceMods;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import su.plo.voice.standin.PlasmoVoiceStandIn;

/** Voice over radio with Plasmo Voice, the voice warnings, and the pilot's voice while flying (both voice mods). */
class RadioVoiceTest {
    /** The player deploys an advanced drone, links a monitor to it and flies it: FPV on, the body left as a decoy. */
    static PilotDecoyEntity fly(GameHost host, ServerPlayer p) {
        // The drone goes in slot 0. A pitch of 90 has the player look straight down, so the use
        // places the drone at their feet, where the 3-block search below finds it.
        host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_DRONE_ITEM.get()), 0);
        p.setXRot(90);
        host.useItem(p);
        host.tick();
        // get(0) throws if deploying produced no drone, which fails the calling test early with a
        // clear index error.
        AdvancedDroneEntity drone = host.overworld.getEntitiesOfClass(AdvancedDroneEntity.class, p.getBoundingBox().inflate(3), e -> true).get(0);
        // The monitor goes in slot 1 and is then used on the drone to link the two, before it is
        // used again to start flying.
        host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 1);
        host.useOnEntity(p, drone);
        host.tick(3);
        // Moves the drone about 60 blocks along x, so the drone and the body left behind are
        // clearly apart.
        drone.setPos(60.5, 70, 0.5);
        host.useItem(p);
        host.tick(2);
        assertFalse(AdvancedDroneChunkLoader.findActiveAdvancedMonitor(p).isEmpty(), "flying");
        // The decoy is searched within 200 blocks of the player, wide enough to find it wherever
        // the body was left.
        return host.overworld.getEntitiesOfClass(PilotDecoyEntity.class, p.getBoundingBox().inflate(200), e -> true).get(0);
    }

    @Test
    void plasmoRelaysRadioVoiceOnItsRadioLine() {
        // world and withRadio come from RadioJobsTest. Alice's and Bob's radios are 100 blocks
        // apart, and Carol has no radio but stands 4 blocks from Bob.
        GameHost host = world("plasmovoice");
        PlasmoVoiceStandIn plasmo = VoiceMods.plasmo();
        ServerPlayer alice = withRadio(host, "Alice", 0.5), carol = host.join("Carol");
        carol.moveTo(104.5, 64, 0.5, 0, 0);
        ServerPlayer bob = withRadio(host, "Bob", 100.5);
        host.tick();
        // Two frames are sent one tick apart, so the listeners must see a stream that continues,
        // not two separate starts and ends.
        plasmo.speak(alice, frame());
        host.tick();
        plasmo.speak(alice, frame());
        host.tick();
        // Each received packet carries an end flag. Two false values mean Carol's stream from
        // Bob's speaker was not closed between frames.
        assertEquals(List.of(false, false), plasmo.receivedBy(carol.getUUID()).stream().map(PlasmoVoiceStandIn.Received::end).toList(),
                "Carol, listed before Bob, keeps hearing him without a break");
        PlasmoVoiceStandIn.Received toBob = plasmo.receivedBy(bob.getUUID()).get(0), toCarol = plasmo.receivedBy(carol.getUUID()).get(0);
        assertEquals(List.of("radio", (short) 59, "radio", (short) 435), List.of(toBob.line(), toBob.distance(), toCarol.line(), toCarol.distance()),
                "gain 0.94 for Bob; Carol 4 blocks off his 12-block speaker: 0.94 x 0.67 x 0.9");
        // The frame reaches Bob byte for byte: a clean 100-block link passes the audio unchanged
        // and carries the gain only in the distance value.
        assertArrayEquals(PlasmoVoiceStandIn.pcmToBytes(frame()), toBob.data());
        plasmo.speakEnd(alice);
        // After speakEnd, Bob's third entry (after the two frames) is the closing packet.
        assertTrue(plasmo.receivedBy(bob.getUUID()).get(2).end());

        // Bob gets a portable jammer in slot 1. One tick lets the held item settle before the use
        // switches it on.
        host.hold(bob, new ItemStack(SbwEwAddon.PORTABLE_JAMMER.get()), 1);
        host.tick();
        host.useItem(bob);
        // Clears the earlier packets so the empty list below reflects only the frame sent under
        // jamming.
        plasmo.clearReceived();
        plasmo.speak(alice, frame());
        host.tick();
        assertEquals(List.of(), plasmo.receivedBy(bob.getUUID()), "heavy jamming: static in place of the voice");
        // Instead of voice, the static sound plays at Bob's x position.
        assertTrue(host.overworld.playedSounds().stream().anyMatch(s -> s.sound() == ModSounds.STATIC.get() && s.x() == bob.getX()));
    }

    @Test
    void plasmoPilotSpeaksFromTheBody() {
        GameHost host = world("plasmovoice");
        PlasmoVoiceStandIn plasmo = VoiceMods.plasmo();
        ServerPlayer pilot = host.join("Pilot"), bob = host.join("Bob");
        // Bob stands 6 blocks along x from where the pilot joined, which is where the body stays
        // once fly starts flying.
        bob.moveTo(6.5, 64, 0.5, 0, 0);
        PilotDecoyEntity body = fly(host, pilot);
        plasmo.speak(pilot, frame());
        host.tick();
        assertTrue(body.isSpeaking());
        List<PlasmoVoiceStandIn.Received> got = plasmo.receivedBy(bob.getUUID());
        // Exactly one packet shows the pilot is heard only from the body, not also from the player
        // entity.
        assertEquals(1, got.size(), "Bob beside the body hears the pilot once, from the body: " + got);
        assertEquals("radio", got.get(0).line());
        assertEquals(125, got.get(0).distance(), "6 blocks of 48 from the body");
        plasmo.speak(bob, frame());
        host.tick();
        // The same 125 distance is used in reverse: Bob's voice reaches the pilot as if the pilot
        // were at the body, 6 blocks away.
        assertEquals(List.of("radio", (short) 125), List.of(plasmo.receivedBy(pilot.getUUID()).get(0).line(), plasmo.receivedBy(pilot.getUUID()).get(0).distance()),
                "the pilot hears Bob as far from the body");
        plasmo.speakEnd(pilot);
        host.tick();
        // Ending the stream and ticking clears the body's speaking state.
        assertFalse(body.isSpeaking());
    }

    @Test
    void svcPilotSpeaksFromTheBodyAndHearsAtTheDrone() {
        GameHost host = world("voicechat");
        VoicechatStandIn svc = VoiceMods.svc();
        ServerPlayer pilot = host.join("Pilot"), bob = host.join("Bob");
        // As in the Plasmo test, Bob stands 6 blocks from the spot where the body is left.
        bob.moveTo(6.5, 64, 0.5, 0, 0);
        PilotDecoyEntity body = fly(host, pilot);
        svc.speak(pilot, frame(), false);
        host.tick();
        assertTrue(body.isSpeaking());
        VoicechatStandIn.Sent fromBody = svc.sentTo(bob.getUUID()).get(0);
        // Simple Voice Chat sends the pilot's voice on an entity channel tied to the body's UUID,
        // under the FPV ears category.
        assertEquals(List.of("entity", body.getUUID(), SimpleVoiceChatRadioIntegration.FPV_EARS_CATEGORY),
                List.of(fromBody.kind(), fromBody.channelId(), fromBody.category()));
        assertEquals(1, svc.sentTo(bob.getUUID()).size(), "the pilot's own position is silent");

        svc.speak(bob, frame(), false);
        host.tick();
        // Bob's voice reaches the pilot as a locational packet. Its position is Bob's offset from
        // the body, placed around the pilot, so its horizontal distance from the pilot is the same
        // 6 blocks.
        VoicechatStandIn.Sent heard = svc.sentTo(pilot.getUUID()).get(0);
        assertEquals(List.of("locational", SimpleVoiceChatRadioIntegration.FPV_EARS_CATEGORY), List.of(heard.kind(), heard.category()));
        assertEquals(6.0, Math.hypot(heard.position().getX() - pilot.getX(), heard.position().getZ() - pilot.getZ()), 0.01,
                "Bob's offset from the body, around the pilot's ears");
    }

    @Test
    void warningsFollowTheVoiceModsAndTheHudShowsTheLink() {
        // Two setups that each give a warning: no voice mod at all, and both voice mods loaded.
        for (String[] c : new String[][] {{"none", "none_installed"}, {"both", "both_installed"}}) {
            GameHost host = world(c[0]);
            ServerPlayer p = host.join("Alice");
            host.hold(p, new ItemStack(SbwEwAddon.RADIO_ITEM.get()), 0);
            host.tick();
            // text resolves the translation key, so the HUD and the action bar are compared with
            // the shown words, not with the key.
            String warning = text("tips.sbw_ew_addon.voicechat." + c[1]);
            assertTrue(host.hudText().contains(warning), host.hudText().toString());
            ActionBarTips.clearGate(); // the player's tip gate is wall-clock and outlives a game: an earlier tip must not hide this one
            // Using the radio pushes the same warning to the action bar.
            host.useItem(p);
            assertEquals(warning, host.actionBar(p));
        }
        GameHost host = world("voicechat");
        ServerPlayer alice = withRadio(host, "Alice", 0.5), bob = withRadio(host, "Bob", 100.5);
        // With Simple Voice Chat on both sides, the backend reported at login is SVC and no
        // warning is built.
        assertEquals(VoiceIntegrationManager.BACKEND_SVC, VoiceIntegrationManager.serverBackend(), "VoiceStatusPacket at login");
        assertNull(VoiceIntegrationManager.voiceWarningComponent());
        VoiceMods.svc().speak(bob, frame(), false);
        host.tick();
        // Bob's voice reaching Alice fills her HUD with RX, the frequency shown as 0100, and the
        // link label.
        assertTrue(host.hudText().containsAll(List.of("RX", "0100", text("hud.sbw_ew_addon.radio.link"))), host.hudText().toString());
        // 0.94 is the open-air link for 100 blocks in RadioRulesTest, sent to the client HUD
        // state.
        assertEquals(0.94f, RadioVoiceHudPacket.ClientState.quality, 0.005f);
        assertFalse(RadioVoiceHudPacket.ClientState.dropout);
        // The HUD is ticked once with radioHud off, then the setting is turned back on so it stays
        // on for later tests. hudText still holds what that tick drew, which is what the assertion
        // reads.
        ModConfigs.CLIENT.radioHud.set(false);
        host.tick();
        ModConfigs.CLIENT.radioHud.set(true);
        assertFalse(host.hudText().contains("0100"), "radioHud off: no panel " + host.hudText());
    }
}
