/*
 * Runs the radio jobs on a game host with Simple Voice Chat selected: the handheld radio's power
 * and battery drain, placing and powering a station, the tuning menu and the server's clamping of
 * tune packets, and radio chat and voice with jamming. Players are placed at set distances so
 * range, link quality and detuning decide who receives what, read back from chat lines, the voice
 * service's sent log and radio state on stacks and blocks. altClick spaces each Alt-click out in
 * wall-clock time and ticks once so the menu opens, and fitBattery builds on it to load a battery
 * through the menu.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.init.ModItems;
import com.mojang.blaze3d.platform.InputConstants;
import de.maxhenkel.voicechat.standin.StandInOpusCodec;
import de.maxhenkel.voicechat.standin.VoicechatStandIn;
import host.GameHost;
import host.VoiceMods;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Radio jobs with Simple Voice Chat present: the handheld radio, the station, its menu, radio chat and voice. */
class RadioJobsTest {
    /** The action-bar gates (one a player) outlive a game and run on wall-clock time: a test starts with them open. */
    @BeforeEach
    void openTipGate() { ActionBarTips.clearGate(); }

    static String text(String key, Object... args) { return Component.translatable(key, args).getString(); }

    /**
     * The voice mod is selected before the host starts.
     */
    static GameHost world(String voiceMod) {
        VoiceMods.use(voiceMod);
        return GameHost.start();
    }

    /** Alt + right click, a moment after any earlier one (the client ignores a second within 250 ms); the menu opens on the next tick. */
    static void altClick(GameHost host, Runnable click) {
        // Waiting 260 ms clears the client's 250 ms guard against a repeated Alt-click.
        try { Thread.sleep(260); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        host.alt(true);
        click.run();
        host.alt(false);
        host.tick();
    }

    /** Alt + right click with the radio in hand opens its menu; the battery is shift-clicked in from the hotbar; the menu closes. */
    static void fitBattery(GameHost host, ServerPlayer p, ItemStack battery) {
        host.give(p, battery);
        int slot = -1;
        // Finds the hotbar slot the given battery landed in.
        for (int i = 0; i < 9; i++) if (p.getInventory().getItem(i).getItem() == ModItems.BATTERY.get()) slot = i;
        host.tick();
        altClick(host, () -> host.useItem(p));
        assertInstanceOf(RadioMenu.class, p.containerMenu);
        // The menu addresses hotbar slot i as slot 28 + i.
        host.quickMove(p, 28 + slot);
        p.closeContainer();
        host.tick(10); // Alt's grace on the server runs out
    }

    @Test
    void handheldRadioSwitchesOnDrainsAndDischarges() {
        GameHost host = world("voicechat");
        ServerPlayer p = host.join("Alice", 0, false);
        ItemStack radio = host.hold(p, new ItemStack(SbwEwAddon.RADIO_ITEM.get()), 0);
        host.tick();
        host.useItem(p);
        // With no battery fitted the radio refuses to switch on.
        assertEquals(text("tips.sbw_ew_addon.jammer.no_power"), host.actionBar(p));
        assertFalse(RadioModes.isActive(radio));

        fitBattery(host, p, JammerJobsTest.battery(20));
        host.useItem(p);
        assertTrue(RadioModes.isActive(radio));
        assertEquals(text("tips.sbw_ew_addon.radio.on"), host.actionBar(p));
        // Using it on a block without sneaking switches it too, here off; the next use switches it
        // back on.
        host.useOn(p, new BlockPos(2, 63, 0), Direction.UP);
        assertFalse(RadioModes.isActive(radio), "aimed at a block without sneaking, the click switches it too");
        host.useItem(p);
        host.tick(3);
        // A 20 FE battery pays three ticks of 3 FE in the hand: 20 − 9 = 11.
        assertEquals(11, RadioItem.getStoredEnergy(radio), "mode 1 costs 3 FE a tick in the hand");
        host.select(p, 4);
        host.tick(4);
        // With another slot selected it pays every other tick: two charges over four ticks, 11 − 6
        // = 5.
        assertEquals(5, RadioItem.getStoredEnergy(radio), "in the bag every other tick");
        List<Component> tip = new ArrayList<>();
        radio.getItem().appendHoverText(radio, null, tip, TooltipFlag.NORMAL);
        String tooltip = tip.stream().map(Component::getString).toList().toString();
        // The tooltip must show frequency, volume, mode and the battery's 5 of 1,000,000 FE.
        for (String line : List.of(text("tooltip.sbw_ew_addon.radio.freq", 100), text("tooltip.sbw_ew_addon.radio.volume", 100, 30),
                text("tooltip.sbw_ew_addon.radio.mode", text("gui.sbw_ew_addon.mode.normal"), 1500), text("tooltip.sbw_ew_addon.radio.battery", "5", "1,000,000")))
            assertTrue(tooltip.contains(line), line + " in " + tooltip);
        host.select(p, 0);
        host.tick(2);
        assertFalse(RadioModes.isActive(radio));
        // Back in the hand at 3 FE a tick, 5 FE does not last two ticks and the radio switches
        // off.
        assertEquals(text("tips.sbw_ew_addon.radio.discharged"), host.actionBar(p));

        // With its menu open the radio stays in its slot: another radio is not number-keyed into the hand.
        p.getInventory().setItem(5, new ItemStack(SbwEwAddon.RADIO_ITEM.get()));
        ItemStack other = p.getInventory().getItem(5);
        // A second radio in slot 5 with a 50 FE battery, to show the open menu does not move it.
        StackNbt.modify(other, t -> t.put("BatteryItem", StackIO.save(JammerJobsTest.battery(50))));
        altClick(host, () -> host.useItem(p));
        host.swapSlot(p, 28 + 5, 0);
        host.quickMove(p, 0);
        // Neither the number-key swap into slot 0 nor the shift-click move takes the held radio
        // out of the hand.
        assertSame(radio, p.getMainHandItem());
        assertEquals(50, RadioItem.getStoredEnergy(other));
    }

    @Test
    void stationIsPlacedByHoldingAndRunsOnItsBattery() {
        GameHost host = world("voicechat");
        ServerPlayer p = host.join("Alice", 0, false);
        host.hold(p, new ItemStack(SbwEwAddon.RADIO_ITEM.get()), 0);
        host.tick();
        fitBattery(host, p, JammerJobsTest.battery(7));
        BlockPos ground = new BlockPos(2, 63, 0), at = ground.above();
        host.sneak(p, true);
        // Sneak-using the ground starts placing; after 30 ticks held the tip shows the placing key
        // with 48.
        host.useOn(p, ground, Direction.UP);
        host.tick(30);
        assertEquals(text("tips.sbw_ew_addon.radio.placing", 48), host.actionBar(p));
        host.releaseUse(p);
        assertEquals(text("tips.sbw_ew_addon.radio.place_cancel"), host.actionBar(p));
        host.useOn(p, ground, Direction.UP);
        // Moving nine blocks off while placing cancels it with its own tip.
        p.moveTo(9.5, 64, 0.5, 0, 0);
        host.tick();
        assertEquals(text("tips.sbw_ew_addon.radio.place_cancel_far"), host.actionBar(p));
        p.moveTo(0.5, 64, 0.5, 0, 0);
        host.tick();
        // Neither cancel left a station behind.
        assertFalse(host.blockState(at).getBlock() instanceof RadioBlock);

        host.useOn(p, ground, Direction.UP);
        // Holding for 60 ticks completes the placement.
        host.tick(60);
        host.sneak(p, false);
        assertEquals(text("tips.sbw_ew_addon.radio.placed"), host.actionBar(p));
        assertInstanceOf(RadioBlock.class, host.blockState(at).getBlock());
        RadioBlockEntity be = (RadioBlockEntity) host.overworld.getBlockEntity(at);
        // The new station keeps the defaults of frequency 100, volume 100, mode 1 and the 7 FE
        // battery.
        assertEquals(List.of(100, 100, 1, 7), List.of(be.getFrequency(), be.getVolume(), be.getMode(), StackEnergy.stored(be.inventory.getItem(0))));

        host.tick(10);
        altClick(host, () -> host.useOn(p, at, Direction.UP));
        RadioMenu menu = assertInstanceOf(RadioMenu.class, p.containerMenu);
        // Menu button 0 is the power button.
        host.mc.gameMode.handleInventoryButtonClick(menu.containerId, 0);
        assertTrue(host.blockState(at).getValue(RadioBlock.POWERED));
        host.tick();
        assertEquals(at, PoweredRadioRegistry.findNearest(host.overworld.dimension(), Vec3.atCenterOf(at), 1).pos);
        // One tick of mode 1 takes 3 FE: 7 − 3 = 4.
        assertEquals(4, StackEnergy.stored(be.inventory.getItem(0)));
        host.tick(2);
        // The next tick leaves 1 FE, too little for a third, so the station goes off and drops out
        // of the registry.
        assertFalse(host.blockState(at).getValue(RadioBlock.POWERED), "7 FE pay two ticks of mode 1");
        assertNull(PoweredRadioRegistry.findNearest(host.overworld.dimension(), Vec3.atCenterOf(at), 1));
        assertTrue(host.overworld.playedSounds().toString().contains("power_dead"), host.overworld.playedSounds().toString());
    }

    static long tunesSent() {
        // Counts every tune packet in the payload log, for a before-and-after comparison.
        return NetworkRegistry.log().stream().filter(l -> l.contains("radio_tune_packet")).count();
    }

    @Test
    void menuTunesOnlyOnChangeAndServerClampsToTheOpenMenu() {
        GameHost host = world("voicechat");
        ServerPlayer p = host.join("Alice", 0, false);
        ItemStack radio = host.hold(p, new ItemStack(SbwEwAddon.RADIO_ITEM.get()), 0);
        host.tick();
        altClick(host, () -> host.useItem(p));
        RadioScreen screen = assertInstanceOf(RadioScreen.class, host.screen());
        RadioMenu menu = (RadioMenu) p.containerMenu;
        // Screen points of the frequency control (left + 42) and the volume control (left + 134)
        // on one row.
        int fx = screen.getGuiLeft() + 42, vx = screen.getGuiLeft() + 134, y = screen.getGuiTop() + 60;

        screen.mouseScrolled(fx, y, 0, 1);
        host.tick();
        assertEquals(101, RadioModes.readFreq(radio));
        host.key(InputConstants.KEY_LSHIFT, true);
        // Shift scrolling the volume moves it by 10: 100 to 90.
        screen.mouseScrolled(vx, y, 0, -1);
        host.key(InputConstants.KEY_LSHIFT, false);
        screen.mouseClicked(fx, y, 0);
        // A 5 px drag on frequency adds two steps at one per 2 px: 101 to 103.
        screen.mouseDragged(fx + 5, y, 0, 5, 0);
        screen.mouseReleased(fx + 5, y, 0);
        host.tick();
        assertEquals(List.of(103, 90), List.of(RadioModes.readFreq(radio), RadioModes.readVolume(radio)), "drag: a step per 2 px; Shift: volume by 10");

        host.mc.gameMode.handleInventoryButtonClick(menu.containerId, 3);
        host.mc.gameMode.handleInventoryButtonClick(menu.containerId, 0);
        // Button 3 sets mode 2; button 0 then switches the radio on.
        assertEquals(2, RadioModes.readMode(radio));
        assertTrue(RadioModes.isActive(radio), "the power button");

        // 5000 and −3 are clamped to 1000 and 0; the packet for another container id is ignored,
        // so its 500 and 50 never apply.
        PacketDistributor.sendToServer(new RadioTunePacket(menu.containerId, 5000, -3));
        PacketDistributor.sendToServer(new RadioTunePacket(menu.containerId + 1, 500, 50));
        host.tick();
        assertEquals(List.of(1000, 0), List.of(RadioModes.readFreq(radio), RadioModes.readVolume(radio)));
        host.key(InputConstants.KEY_LSHIFT, true);
        screen.mouseScrolled(fx, y, 0, 1);
        long sent = tunesSent();
        screen.mouseScrolled(fx, y, 0, 1);
        host.key(InputConstants.KEY_LSHIFT, false);
        // At the 1000 maximum a further scroll up changes nothing and sends no tune packet.
        assertEquals(sent, tunesSent(), "at 1000 a scroll up sends nothing");
        p.closeContainer();
        host.tick();
    }

    /** A creative player (no battery needed) at x, holding a radio switched on. */
    static ServerPlayer withRadio(GameHost host, String name, double x) {
        ServerPlayer p = host.join(name);
        p.moveTo(x, 64, 0.5, 0, 0);
        host.hold(p, new ItemStack(SbwEwAddon.RADIO_ITEM.get()), 0);
        host.tick();
        // The use switches the held radio on.
        host.useItem(p);
        return p;
    }

    static String body(GameHost host, ServerPlayer p, String prefix, int from) {
        List<String> lines = host.chatLines(p);
        // Only lines from index from on that start with the prefix count, and exactly one must be
        // there.
        List<String> got = lines.subList(from, lines.size()).stream().filter(l -> l.startsWith(prefix)).toList();
        assertEquals(1, got.size(), p.getName().getString() + " got " + host.chatLines(p));
        return got.get(0).substring(prefix.length());
    }

    static int same(String a, String b) {
        int n = 0;
        // Counts positions where both strings hold the same character, up to the shorter length.
        for (int i = 0; i < Math.min(a.length(), b.length()); i++) if (a.charAt(i) == b.charAt(i)) n++;
        return n;
    }

    @Test
    void chatGoesOverTheAirAndJammingGarblesIt() {
        GameHost host = world("voicechat");
        // Alice and Bob are 100 blocks apart; Carol has no radio and stands 4 blocks from Bob.
        ServerPlayer alice = withRadio(host, "Alice", 0.5), bob = withRadio(host, "Bob", 100.5);
        ServerPlayer carol = host.join("Carol");
        carol.moveTo(104.5, 64, 0.5, 0, 0);
        host.tick();
        String line = "radio check one two three four five six seven eight";
        // The event is cancelled, so the line does not go out as ordinary chat.
        assertFalse(host.chat(alice, line), "the chat event is cancelled");
        String prefix = "[Рация - 100 МГц] Alice: ";
        assertEquals(line, body(host, alice, prefix, 0));
        // The 51-character line must keep at least 51 × 3 / 4 = 38 characters in place at Bob's
        // end.
        assertTrue(same(line, body(host, bob, prefix, 0)) >= line.length() * 3 / 4, "link 0.94 garbles about 5% of the letters");
        // Carol hears the line once, from Bob's radio.
        body(host, carol, prefix, 0); // beside Bob's radio, once

        ItemStack jammer = host.hold(bob, new ItemStack(SbwEwAddon.PORTABLE_JAMMER.get()), 1);
        host.tick();
        host.useItem(bob);
        assertTrue(RadioModes.isActive(jammer));
        int seen = host.chatLines(bob).size();
        host.chat(alice, line);
        // With Bob's own jammer on, fewer than 51 / 4 = 12 characters survive.
        assertTrue(same(line, body(host, bob, prefix, seen)) < line.length() / 4, "under Bob's own jammer nearly every letter is noise");
    }

    static short[] frame() {
        // 960 samples of a sine with amplitude 8000, stepping 0.1 radians a sample.
        short[] f = new short[960];
        for (int i = 0; i < f.length; i++) f[i] = (short) (8000 * Math.sin(i * 0.1));
        return f;
    }

    @Test
    void voiceGoesToStationsHandheldListenersAndTheirBystanders() {
        GameHost host = world("voicechat");
        VoicechatStandIn svc = VoiceMods.svc();
        // The speaker has a name of her own: the HUD pulse throttle is kept per player across worlds.
        ServerPlayer tess = withRadio(host, "Tess", 0.5), bob = withRadio(host, "Bob", 100.5), dave = withRadio(host, "Dave", -200.5);
        // Dave's radio is set to 111, eleven off the others' 100.
        StackNbt.modify(dave.getMainHandItem(), t -> t.putInt("Frequency", 111));
        ServerPlayer carol = host.join("Carol"), erin = host.join("Erin");
        carol.moveTo(104.5, 64, 0.5, 0, 0);
        // Erin stands near the station site at x 3.
        erin.moveTo(6.5, 64, 0.5, 0, 0);
        BlockPos station = new BlockPos(3, 64, 0);
        // Tess places the station with a second radio from slot 2, then selects her handheld
        // again.
        host.hold(tess, new ItemStack(SbwEwAddon.RADIO_ITEM.get()), 2);
        host.tick();
        host.sneak(tess, true);
        host.useOn(tess, station.below(), Direction.UP);
        host.sneak(tess, false);
        host.select(tess, 0);
        host.tick(10);
        // Tess powers the station from its menu and then walks to x −60.5, away from it.
        altClick(host, () -> host.useOn(tess, station, Direction.UP));
        host.mc.gameMode.handleInventoryButtonClick(tess.containerMenu.containerId, 0);
        tess.closeContainer();
        tess.moveTo(-60.5, 64, 0.5, 0, 0);
        host.tick(10);
        assertTrue(host.blockState(station).getValue(RadioBlock.POWERED), "Erin, in creative beside it, powers it");

        // The bytes an untouched frame encodes to, for comparison with what is delivered.
        byte[] voice = StandInOpusCodec.pcmToBytes(frame());
        svc.speak(tess, frame(), false);
        host.tick();
        VoicechatStandIn.Sent toErin = svc.sentTo(erin.getUUID()).stream().filter(s -> s.kind().equals("locational")).findFirst().orElseThrow(), toBob = svc.sentTo(bob.getUUID()).get(0), toCarol = svc.sentTo(carol.getUUID()).get(0);
        // Erin hears the station locationally over 30 blocks, at its centre x 3.5 and height
        // 64.85.
        assertEquals(List.of("locational", 30f, 3.5, 64.85), List.of(toErin.kind(), toErin.distance(), toErin.position().getX(), toErin.position().getY()));
        assertEquals(List.of("static", SimpleVoiceChatRadioIntegration.RADIO_CATEGORY), List.of(toBob.kind(), toBob.category()));
        assertArrayEquals(voice, toBob.opusData(), "a good link passes the frame untouched");
        // Carol hears Bob's radio over 12 blocks, at Bob's x and height 64.9.
        assertEquals(List.of("locational", 12f, bob.getX(), 64.9), List.of(toCarol.kind(), toCarol.distance(), toCarol.position().getX(), toCarol.position().getY()));
        assertEquals(List.of(), svc.sentTo(dave.getUUID()), "detuned by 11: nothing");
        assertTrue(RadioTxTracker.isTransmitting(tess.getUUID(), tess.level().getGameTime()));
        // The speaker is tracked as transmitting and the HUD shows TX with the frequency 0100.
        assertTrue(host.hudText().containsAll(List.of("TX", "0100")), host.hudText().toString());

        host.hold(bob, new ItemStack(SbwEwAddon.PORTABLE_JAMMER.get()), 1);
        host.tick();
        host.useItem(bob);
        svc.clearSent();
        svc.speak(tess, frame(), false);
        host.tick();
        byte[] jammed = svc.sentTo(bob.getUUID()).get(0).opusData();
        assertEquals(voice.length, jammed.length);
        int kept = 0;
        for (int i = 0; i < voice.length; i++) if (voice[i] == jammed[i]) kept++;
        // The jammed frame keeps its length but fewer than a tenth of its bytes match the voice.
        assertTrue(kept < voice.length / 10, "white noise in place of the voice");
        erin.moveTo(30.5, 64, 0.5, 0, 0);
        host.tick(2);
        // Erin moving to x 30.5 leaves the battery-less station unpowered.
        assertFalse(host.blockState(station).getValue(RadioBlock.POWERED), "no battery and no one in creative near: off");
    }
}
