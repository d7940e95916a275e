/*
 * Puts jammer and radio blocks and items through what players do with them: sneaking
 * hold-to-place, switching by plain use, the Alt + use menu, sneaking clicks that dismantle, and
 * the portable jammer's toggling. The static helpers build charged batteries, phased-array
 * modules, and jammer stacks or blocks preloaded with a mode, a battery in slot 0 and a module in
 * slot 1; JammerJamTest reuses them. Most checks read the stack tag (Mode, BatteryItem,
 * ArrayModule, PlacePos, Active) or a battery's stored FE after a known number of ticks.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.init.ModItems;
import host.GameHost;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jammer jobs: hold-to-place, switching and running, dismantling, the portable jammer. */
class JammerJobsTest {
    /** The action-bar gates (one a player) outlive a game and run on wall-clock time: a test starts with them open. */
    @BeforeEach
    void openTipGate() { ActionBarTips.clearGate(); }

    /**
     * A jammer used on GROUND's top face stands at ABOVE.
     */
    static final BlockPos GROUND = new BlockPos(2, 63, 0), ABOVE = GROUND.above();

    static String text(String key, Object... args) { return Component.translatable(key, args).getString(); }

    /**
     * A war-mod battery charged with fe through StackEnergy.receive; the screens show its capacity
     * as 1,000,000 FE.
     */
    static ItemStack battery(int fe) {
        ItemStack b = new ItemStack(ModItems.BATTERY.get());
        StackEnergy.receive(b, fe, false);
        return b;
    }

    static ItemStack module() { return new ItemStack(SbwEwAddon.PHASED_ARRAY_MODULE.get()); }

    /** A jammer stack as dismantling leaves it: mode, battery and module in its tag. */
    static ItemStack jammerItem(Item item, int count, int mode, ItemStack battery, ItemStack module) {
        // Keys are written only for parts that are not null, so a null battery or module leaves
        // BatteryItem or ArrayModule absent; the portable jammer reads a missing battery as no
        // power.
        ItemStack s = new ItemStack(item, count);
        StackNbt.modify(s, t -> {
            t.putInt("Mode", mode);
            if (battery != null) t.put("BatteryItem", StackIO.save(battery));
            if (module != null) t.put("ArrayModule", StackIO.save(module));
        });
        return s;
    }

    /** A jammer block standing at pos with the given mode and battery (slot 0). */
    static JammerBlockEntity jammerAt(GameHost h, Block block, BlockPos pos, int mode, ItemStack battery) {
        return jammerAt(h.overworld, block, pos, mode, battery);
    }

    /**
     * Flag 3 on setBlock also sends the change to clients. The cast passes for the mini jammer
     * block too, which energyCostPerTickByModeModuleAndSize relies on.
     */
    static JammerBlockEntity jammerAt(Level level, Block block, BlockPos pos, int mode, ItemStack battery) {
        level.setBlock(pos, block.defaultBlockState(), 3);
        JammerBlockEntity be = (JammerBlockEntity) level.getBlockEntity(pos);
        be.setMode(mode);
        if (battery != null) be.inventory.setItem(0, battery);
        return be;
    }

    @Test
    void holdingUsePlacesAJammerCarryingModeBatteryAndModule() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Builder", 0, false);
        // Two jammers in the stack, with mode 2, 5000 FE and a module, laid out as dismantling
        // leaves them.
        ItemStack held = h.hold(p, jammerItem(SbwEwAddon.JAMMER_ITEM.get(), 2, 2, battery(5000), module()));
        h.sneak(p, true);
        // A sneaking use on the ground answers CONSUME and starts the hold rather than placing the
        // block.
        assertEquals(InteractionResult.CONSUME, h.useOn(p, GROUND, Direction.UP));
        // The hold lasts 300 ticks. After 76 ticks the bar reads 25% (76 / 300 = 25.3) and nothing
        // stands yet; 224 more ticks complete it.
        h.tick(76);
        assertEquals("Установка РЭБ: 25%", h.actionBar(p));
        assertTrue(h.blockState(ABOVE).isAir());
        h.tick(224);
        assertInstanceOf(JammerBlock.class, h.blockState(ABOVE).getBlock());
        JammerBlockEntity be = (JammerBlockEntity) h.overworld.getBlockEntity(ABOVE);
        assertEquals(2, be.getMode());
        assertEquals(5000, StackEnergy.stored(be.inventory.getItem(0)));
        assertTrue(be.hasArrayModule());
        // Mode 2 reaches 182 without a module, and the module triples that: 3 × 182 = 546.
        assertEquals(546.0, be.getJamRadius());
        // One of the two items is spent, and PlacePos is removed once the block stands.
        assertEquals(1, held.getCount());
        assertFalse(StackNbt.get(held).contains("PlacePos"));
        assertEquals("РЭБ успешно установлен!", h.actionBar(p));

        // A second jammer from the same stack has a battery of its own: running the first leaves it full.
        p.getAbilities().instabuild = true;
        // In creative, the second jammer from the same stack is placed at once.
        h.useOn(p, GROUND.offset(0, 0, 2), Direction.UP);
        JammerBlockEntity second = (JammerBlockEntity) h.overworld.getBlockEntity(ABOVE.offset(0, 0, 2));
        p.getAbilities().instabuild = false;
        h.sneak(p, false);
        // A plain use switches the first jammer on. One tick in mode 2 with a module costs 189 × 2
        // = 378, taken from that jammer's battery alone.
        h.useOn(p, ABOVE, Direction.UP);
        h.tick();
        assertEquals(5000 - 378, StackEnergy.stored(be.inventory.getItem(0)));
        assertEquals(5000, StackEnergy.stored(second.inventory.getItem(0)));
    }

    @Test
    void placementCancelPathsAndCreative() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Builder", 0, false);
        ItemStack held = h.hold(p, new ItemStack(SbwEwAddon.JAMMER_ITEM.get(), 3));
        // Standing up: no hold starts.
        h.useOn(p, GROUND, Direction.UP);
        assertFalse(p.isUsingItem());
        h.sneak(p, true);
        // Released early: the keys go, nothing stands.
        h.useOn(p, GROUND, Direction.UP);
        h.tick(100);
        h.releaseUse(p);
        assertEquals("Установка РЭБ отменена", h.actionBar(p));
        assertFalse(StackNbt.get(held).contains("PlacePos"));
        // Walked off: the hold stops and the block never comes.
        h.useOn(p, GROUND, Direction.UP);
        h.tick(10);
        // The player is now 10 blocks from the block the hold aimed at. After 300 more ticks no
        // block stands, and all 3 items remain.
        p.teleportTo(12.5, 64, 0.5);
        h.tick(300);
        assertEquals("Установка РЭБ отменена: вы отошли слишком далеко!", h.actionBar(p));
        assertFalse(p.isUsingItem());
        assertTrue(h.blockState(ABOVE).isAir());
        assertEquals(3, held.getCount());
        // Creative: at once.
        p.getAbilities().instabuild = true;
        p.teleportTo(2.5, 64, 2.5);
        // Creative placement also tells the player in chat.
        h.useOn(p, GROUND, Direction.UP);
        assertInstanceOf(JammerBlock.class, h.blockState(ABOVE).getBlock());
        assertTrue(h.messages(p).contains(text("tips.sbw_ew_addon.creative_instant_placement")));
    }

    @Test
    void switchedOnJammerDrainsRaisesItsAntennaAndDiesWithItsBattery() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Op", 0, false);
        JammerBlockEntity be = jammerAt(h, SbwEwAddon.JAMMER_BLOCK.get(), ABOVE, 1, null);
        // Without a battery, the use only shows no_power and leaves the jammer unpowered.
        h.useOn(p, ABOVE, Direction.UP);
        assertEquals(text("tips.sbw_ew_addon.jammer.no_power"), h.actionBar(p));
        assertFalse(h.blockState(ABOVE).getValue(JammerBlock.POWERED));

        be.inventory.setItem(0, battery(100));
        h.useOn(p, ABOVE, Direction.UP);
        assertTrue(h.blockState(ABOVE).getValue(JammerBlock.POWERED));
        // Mode 1 costs 13 FE a tick: 100 - 13 = 87.
        h.tick();
        assertEquals(87, StackEnergy.stored(be.inventory.getItem(0)));
        h.tick(4);
        // Five ticks after switching on, the antenna is at state 2.
        assertEquals(2, h.blockState(ABOVE).getValue(JammerBlock.ANTENNA_STATE));
        h.tick(3);
        // Seven payments leave 100 - 91 = 9. The eighth tick cannot pay 13, so the block powers
        // down and plays POWER_DEAD.
        assertEquals(9, StackEnergy.stored(be.inventory.getItem(0)));
        assertFalse(h.blockState(ABOVE).getValue(JammerBlock.POWERED), "9 FE cannot pay 13");
        assertTrue(h.overworld.playedSounds().stream().anyMatch(s -> s.sound() == ModSounds.POWER_DEAD.get()));
        h.tick(6);
        // Six ticks later the antenna is back at state 0.
        assertEquals(0, h.blockState(ABOVE).getValue(JammerBlock.ANTENNA_STATE));

        // A creative player powers it without a battery, until they leave creative.
        ServerPlayer c = h.join("Creative");
        be.inventory.setItem(0, ItemStack.EMPTY);
        // A creative player's use powers the jammer with slot 0 empty. It stays on for 5 ticks and
        // goes off on the tick after that player's instabuild is cleared.
        h.useOn(c, ABOVE, Direction.UP);
        h.tick(5);
        assertTrue(h.blockState(ABOVE).getValue(JammerBlock.POWERED));
        c.getAbilities().instabuild = false;
        h.tick();
        assertFalse(h.blockState(ABOVE).getValue(JammerBlock.POWERED));
    }

    /** Clicks the screen's button whose label is that key's text. */
    static void click(GameHost h, String key) {
        // Finds the button by its shown label and clicks 1 pixel inside its corner, then ticks so
        // the click is handled; orElseThrow fails the test when no label matches.
        Button b = h.screen().children().stream().filter(c -> c instanceof Button x && x.getMessage().getString().equals(text(key)))
                .map(Button.class::cast).findFirst().orElseThrow();
        h.screen().mouseClicked(b.getX() + 1, b.getY() + 1, 0);
        h.tick();
    }

    @Test
    void altUseOpensTheJammerMenuWhoseButtonsSetTheMode() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Op", 0, false);
        JammerBlockEntity be = jammerAt(h, SbwEwAddon.JAMMER_BLOCK.get(), ABOVE, 1, battery(1_000_000));
        h.tick();
        // Alt + use opens the menu instead of switching the jammer.
        RadioJobsTest.altClick(h, () -> h.useOn(p, ABOVE, Direction.UP));
        h.tick();
        JammerMenu menu = assertInstanceOf(JammerMenu.class, p.containerMenu);
        assertEquals(List.of(16960, 15), List.of(menu.data.get(1), menu.data.get(2)));
        JammerScreen screen = assertInstanceOf(JammerScreen.class, h.screen());
        assertEquals(1_000_000, screen.getMenu().clientEnergy);
        // Exactly one match means the energy line is drawn once a frame, not twice.
        assertEquals(1, Collections.frequency(h.screenText(), "1,000,000 / 1,000,000 FE"), "the panel is drawn once a frame");
        assertFalse(h.blockState(ABOVE).getValue(JammerBlock.POWERED), "Alt + use does not switch it");
        // The max button sets mode 2, whose radius is 182 and whose cost is 189 FE a tick.
        click(h, "gui.sbw_ew_addon.mode.max");
        assertEquals(2, be.getMode());
        assertEquals(182.0, be.getJamRadius());
        assertEquals(189, be.getEnergyCost());
        screen.onClose();
        h.tick();

        // Without power the player is told, and the menu opens all the same.
        be.inventory.setItem(0, ItemStack.EMPTY);
        h.alt(true);
        h.useOn(p, ABOVE, Direction.UP);
        h.alt(false);
        h.tick(2);
        assertEquals(text("tips.sbw_ew_addon.jammer.no_power"), h.actionBar(p));
        assertInstanceOf(JammerScreen.class, h.screen());
        assertTrue(h.screenText().contains(text("gui.sbw_ew_addon.energy.no_battery")), h.screenText().toString());
        h.screen().onClose();
        h.tick();

        // With a jammer item in hand: the buttons write the stack's Mode.
        ItemStack held = h.hold(p, jammerItem(SbwEwAddon.JAMMER_ITEM.get(), 1, 1, battery(300_000), null));
        h.tick();
        h.alt(true);
        h.useItem(p);
        h.alt(false);
        h.tick(2);
        assertInstanceOf(JammerScreen.class, h.screen());
        assertTrue(h.screenText().contains("300,000 / 1,000,000 FE"), h.screenText().toString());
        click(h, "gui.sbw_ew_addon.mode.eco");
        assertEquals(0, StackNbt.get(held).getInt("Mode"));
    }

    @Test
    void energyCostPerTickByModeModuleAndSize() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Op", 0, false);
        // Rows are the jammer and the mini jammer, columns are modes 0 to 2. A module doubles the
        // cost, so a mini in mode 1 with a module pays 2 × 2 = 4 and keeps 9996.
        int[][] expected = {{3, 13, 189}, {1, 2, 10}};
        Block[] blocks = {SbwEwAddon.JAMMER_BLOCK.get(), SbwEwAddon.MINI_JAMMER_BLOCK.get()};
        for (int b = 0; b < 2; b++) {
            for (int mode = 0; mode < 3; mode++) {
                for (int mod = 0; mod < 2; mod++) {
                    // x = b × 8 + mode × 2 and z = mod × 2 + 4 give each of the 12 jammers its own
                    // spot.
                    BlockPos pos = new BlockPos(b * 8 + mode * 2, 64, mod * 2 + 4);
                    JammerBlockEntity be = jammerAt(h, blocks[b], pos, mode, battery(10_000));
                    if (mod == 1) be.inventory.setItem(1, module());
                    // A plain use switches the jammer on, and the one tick makes one payment.
                    h.useOn(p, pos, Direction.UP);
                    h.tick();
                    assertEquals(10_000 - expected[b][mode] * (mod + 1), StackEnergy.stored(be.inventory.getItem(0)),
                            blocks[b] + " mode " + mode + " module " + mod);
                }
            }
        }
    }

    @Test
    void sneakUsingAgainAndAgainDismantlesJammerMiniAndRadio() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Sapper", 0, false);
        JammerBlockEntity jammer = jammerAt(h, SbwEwAddon.JAMMER_BLOCK.get(), ABOVE, 0, battery(700));
        jammer.inventory.setItem(1, module());
        h.sneak(p, true);
        List<String> bars = new ArrayList<>();
        int clicks = 0;
        // The condition checks for air before clicks++, so the loop ends without counting once the
        // block is gone; it is capped at 60 clicks.
        while (!h.blockState(ABOVE).isAir() && clicks++ < 60) {
            h.useOn(p, ABOVE, Direction.UP);
            bars.add(h.actionBar(p));
            h.tick(4);
        }
        // Clicks land at ticks 0, 4, …, 200, so the 51st click ends the 200-tick dismantle; the
        // second click shows 4 / 200 = 2%.
        assertEquals(51, clicks, "200 ticks in clicks 4 ticks apart");
        assertEquals(List.of("Демонтаж РЭБ: 0%", "Демонтаж РЭБ: 2%"), bars.subList(0, 2));
        assertEquals("РЭБ успешно демонтирован!", h.actionBar(p));
        // The jammer comes back into slot 0 keeping mode 0, its 700 FE battery and the module.
        ItemStack back = p.getInventory().getItem(0);
        assertSame(SbwEwAddon.JAMMER_ITEM.get(), back.getItem());
        assertEquals(0, StackNbt.get(back).getInt("Mode"));
        assertEquals(700, StackEnergy.stored(StackIO.load(StackNbt.get(back).getCompound("BatteryItem"))));
        assertTrue(PhasedArrayModuleItem.hasModuleInstalled(back));

        // Mini jammer: 40 ticks; moving off beyond 6 blocks restarts it.
        jammerAt(h, SbwEwAddon.MINI_JAMMER_BLOCK.get(), ABOVE, 2, null);
        // Four ticks into the mini jammer's dismantle, a click from 10.5, 8 blocks from the
        // block's centre, cancels it and the count starts over.
        h.useOn(p, ABOVE, Direction.UP);
        h.tick(4);
        p.teleportTo(10.5, 64, 0.5);
        h.useOn(p, ABOVE, Direction.UP);
        assertEquals("Демонтаж РЭБ отменен: вы отошли слишком далеко!", h.actionBar(p));
        p.teleportTo(2.5, 64, 2.5);
        // Ten clicks after the restart land at ticks 0 to 36. The dismantle ends only on a click,
        // so the block stands until the eleventh click, at tick 40.
        for (int i = 0; i < 10; i++) { h.useOn(p, ABOVE, Direction.UP); h.tick(4); }
        assertFalse(h.blockState(ABOVE).isAir(), "36 of 40 ticks after the restart");
        h.useOn(p, ABOVE, Direction.UP);
        assertTrue(h.blockState(ABOVE).isAir());
        // The mini jammer comes back as a portable jammer in slot 1, still in mode 2.
        ItemStack mini = p.getInventory().getItem(1);
        assertSame(SbwEwAddon.PORTABLE_JAMMER.get(), mini.getItem());
        assertEquals(2, StackNbt.get(mini).getInt("Mode"));

        // Radio: 40 ticks, keeps frequency, volume, mode and battery, and comes back switched off.
        h.overworld.setBlock(ABOVE, SbwEwAddon.RADIO_BLOCK.get().defaultBlockState(), 3);
        RadioBlockEntity radio = (RadioBlockEntity) h.overworld.getBlockEntity(ABOVE);
        radio.setFrequency(123);
        radio.setVolume(40);
        radio.setMode(2);
        radio.inventory.setItem(0, battery(55));
        // Eleven clicks 4 ticks apart cover the radio's 40 ticks; at tick 20 the chat shows 50%.
        for (int i = 0; i < 11; i++) { h.useOn(p, ABOVE, Direction.UP); h.tick(4); }
        assertTrue(h.blockState(ABOVE).isAir());
        assertTrue(h.messages(p).contains(text("tips.sbw_ew_addon.radio.dismantling", 50)));
        assertEquals(text("tips.sbw_ew_addon.radio.dismantled"), h.actionBar(p));
        ItemStack r = p.getInventory().getItem(2);
        assertSame(SbwEwAddon.RADIO_ITEM.get(), r.getItem());
        var t = StackNbt.get(r);
        // Frequency, volume and mode survive, and Active reads false.
        assertEquals(List.of(123, 40, 2, 0), List.of(t.getInt("Frequency"), t.getInt("Volume"), t.getInt("Mode"), t.getBoolean("Active") ? 1 : 0));
        assertEquals(55, StackEnergy.stored(StackIO.load(t.getCompound("BatteryItem"))));
    }

    @Test
    void portableJammerPlacesTogglesDrainsAndDischarges() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Scout", 0, false);
        // Mode 1 with no BatteryItem: the use shows no_power and Active stays false.
        ItemStack held = h.hold(p, jammerItem(SbwEwAddon.PORTABLE_JAMMER.get(), 1, 1, null, null));
        h.useItem(p);
        assertEquals(text("tips.sbw_ew_addon.jammer.no_power"), h.actionBar(p));
        assertFalse(StackNbt.get(held).getBoolean("Active"));

        StackNbt.modify(held, t -> t.put("BatteryItem", StackIO.save(battery(25))));
        List<Component> tip = new ArrayList<>();
        held.getItem().appendHoverText(held, Item.TooltipContext.EMPTY, tip, TooltipFlag.NORMAL);
        List<String> lines = tip.stream().map(Component::getString).toList();
        assertTrue(lines.containsAll(List.of("Status: Inactive", "Режим: Обычный", "Батарея: 25 / 1,000,000 FE")), lines.toString());

        h.useItem(p);
        assertTrue(StackNbt.get(held).getBoolean("Active"));
        assertEquals(text("tips.sbw_ew_addon.portable_jammer.activated"), h.actionBar(p));
        // A plain use on a block toggles the portable jammer, here off.
        h.useOn(p, GROUND, Direction.UP);
        assertFalse(StackNbt.get(held).getBoolean("Active"), "aimed at a block without sneaking, the click switches it too");
        h.useItem(p);
        // Normal mode drains 2 FE a tick: 25 - 12 × 2 = 1, still active. The next tick cannot pay
        // 2, so it switches off and shows discharged.
        h.tick(12);
        assertEquals(1, StackEnergy.stored(StackIO.load(StackNbt.get(held).getCompound("BatteryItem"))), "2 FE a tick in normal mode");
        assertTrue(StackNbt.get(held).getBoolean("Active"));
        h.tick();
        assertFalse(StackNbt.get(held).getBoolean("Active"));
        assertEquals(text("tips.sbw_ew_addon.portable_jammer.discharged"), h.actionBar(p));

        // Recharged, then switched on and off by hand.
        StackNbt.modify(held, t -> t.put("BatteryItem", StackIO.save(battery(1000))));
        // Switched on, then off, by hand.
        h.useItem(p);
        h.useItem(p);
        assertEquals(text("tips.sbw_ew_addon.portable_jammer.deactivated"), h.actionBar(p));

        // Hold-to-place the mini jammer: 60 ticks.
        h.sneak(p, true);
        h.useOn(p, GROUND, Direction.UP);
        // The mini jammer's hold is 60 ticks: nothing at tick 59 and a block at tick 60. The block
        // carries the 1000 FE battery and a radius of 42 in mode 1, and the held stack is used up.
        h.tick(59);
        assertTrue(h.blockState(ABOVE).isAir());
        h.tick();
        assertInstanceOf(MiniJammerBlock.class, h.blockState(ABOVE).getBlock());
        MiniJammerBlockEntity mini = (MiniJammerBlockEntity) h.overworld.getBlockEntity(ABOVE);
        assertEquals(1000, StackEnergy.stored(mini.inventory.getItem(0)));
        assertEquals(42.0, mini.getJamRadius());
        assertTrue(p.getMainHandItem().isEmpty());
    }
}
