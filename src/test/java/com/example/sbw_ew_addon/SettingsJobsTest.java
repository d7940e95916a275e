/*
 * Checks the settings features from the files on disk through the screens. Config values edited in
 * the TOML files and reloaded reach the game code, and values that are out of range or of the
 * wrong type fall back to their defaults. The /ew options screen and the mods-list panel write
 * settings through mouse clicks placed by Layout, sliders snap and clamp, presets round-trip
 * through a JSON file, and the creative tab, item model properties, action-bar tips and UI click
 * sounds follow their switches. Each test starts a new host with an operator, and the settings,
 * the presets file and the tip gate are reset before and after so one test's changes do not leak
 * into another.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.sbw_ew_addon.client.ConfigPanelScreen;
import com.example.sbw_ew_addon.client.EwConfigScreen;
import com.example.sbw_ew_addon.client.EwSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.GameHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Settings jobs: the config files, the /ew options screen, presets, the creative tab, tips and UI sounds. */
class SettingsJobsTest {
    /**
     * The real config files in the game's config folder: tests edit them on disk and reload, just
     * as a user editing the file would.
     */
    private static final Path COMMON = FMLPaths.CONFIGDIR.get().resolve("sbw_ew_addon-common.toml");
    private static final Path CLIENT = FMLPaths.CONFIGDIR.get().resolve("sbw_ew_addon-client.toml");
    private static final Path PRESETS = FMLPaths.CONFIGDIR.get().resolve("sbw_ew_addon-presets.json");

    GameHost host;
    ServerPlayer op;

    /**
     * A new host per test, with the operator already joined and ticked once, so screens and
     * commands are ready.
     */
    @BeforeEach
    void start() throws Exception {
        host = GameHost.start();
        op = host.join("Op");
        host.tick();
        // Deletes the presets file and clears the tip gate so that no saved preset or recent tip
        // from an earlier test affects this one.
        Files.deleteIfExists(PRESETS);
        ActionBarTips.clearGate();
    }

    @AfterEach
    void restore() throws Exception {
        // Settings outlive a test, so every value changed by clicks or file edits is put back to
        // its default here.
        EwSettings.resetAll();
        Files.deleteIfExists(PRESETS);
        ActionBarTips.clearGate();
    }

    /** NeoForge's file watcher: every config file is read again. */
    private void reloadConfigs() {
        host.loaded.configs.forEach((config, file) -> config.getSpec().load(file));
    }

    /**
     * Checks that the old text is present before replacing it. If a key is renamed, the test fails
     * here instead of writing an unchanged file and passing for the wrong reason.
     */
    private static void edit(Path file, String from, String to) throws Exception {
        String text = Files.readString(file);
        assertTrue(text.contains(from), file + " lacks " + from);
        Files.writeString(file, text.replace(from, to));
    }

    /** The options screen's layout at its size, as EwConfigScreen.init lays it out. */
    private record Layout(Screen s, int pl, int pt, int pw, int ph) {
        /**
         * Panel width is at most 452 and height at most 276, with 20 pixels kept free on each side
         * of smaller screens, and the panel is centred. For example, a 400-wide screen gives pw
         * 360 and pl 20.
         */
        static Layout of(Screen s) {
            int pw = Math.min(452, s.width - 40), ph = Math.min(276, s.height - 40);
            return new Layout(s, (s.width - pw) / 2, (s.height - ph) / 2, pw, ph);
        }
        /**
         * ct is the top of the content area below the header. cr is its right edge, 12 pixels in
         * from the panel's right side.
         */
        int ct() { return pt + 38; }
        int cr() { return pl + pw - 12; }
        void click(double x, double y) { s.mouseClicked(x, y, 0); }
        /**
         * Tabs are stacked in the left column in 26-pixel rows. The +12 aims at the middle of a
         * row.
         */
        void tab(int i) { click(pl + 20, ct() + i * 26 + 12); }
        /** Clicks row i's slider at fraction t of the bar (a switch row toggles). */
        void row(int i, double t) { click(cr() - 104 + t * 92, ct() + i * 26 + 12); }
        /**
         * Reset sits at the panel's bottom-left, 17 pixels above the bottom edge.
         */
        void reset() { click(pl + 20, pt + ph - 17); }
        void save() { click(cr() - 40, ct() + 12); }
        /**
         * Preset rows start 34 pixels below the name field's row, 26 apart. Load is the left
         * button and delete the right one.
         */
        void load(int i) { click(cr() - 100, ct() + 34 + i * 26 + 10); }
        void delete(int i) { click(cr() - 40, ct() + 34 + i * 26 + 10); }
        /**
         * Clicks the name field first to focus it, then types one character at a time as keyboard
         * input would.
         */
        void type(String text) {
            click(pl + 140, ct() + 12);
            for (char c : text.toCharArray()) s.charTyped(c, 0);
        }
    }

    private Layout openOptions() {
        // The command result must be 1 for the operator. The screen only opens after a tick.
        assertEquals(1, host.type(op, "/ew"));
        host.tick();
        assertTrue(host.messages(op).contains("Opened the EW settings panel."));
        return Layout.of(assertInstanceOf(EwConfigScreen.class, host.screen()));
    }

    // ----- job 1: the config files -----

    @Test
    void configFilesHoldDefaultsAndAnEditedValueIsWhatTheJobsRead() throws Exception {
        String common = Files.readString(COMMON);
        // Each section header and default line must be present as written, so the file's layout is
        // part of what is checked.
        for (String line : List.of("[general]", "actionBarTips = true", "threatScanInterval = 2", "[gameplay]",
                "interceptorRange = 200", "hackSeconds = 120", "hackLocks = 10", "netDrag = 0.68", "netMaxSpan = 24", "aaMissileSpeed = 1.0"))
            assertTrue(common.contains(line), line);
        // The comment written into the file gives interceptorRange's allowed range, 50 to 700.
        assertTrue(common.contains("Range: 50 ~ 700"));
        String client = Files.readString(CLIENT);
        assertTrue(client.contains("[visual]") && client.contains("tabBannerFx = true") && client.contains("[sound]") && client.contains("uiSoundVolume = 1.0"));

        // After a reload, DroneInterceptorItem.range reads the edited 300, which shows the game
        // code reads the live config value.
        edit(COMMON, "interceptorRange = 200", "interceptorRange = 300");
        reloadConfigs();
        assertEquals(300.0, DroneInterceptorItem.range());
    }

    @Test
    void switchesTurnedOffInTheFileStopTheJamHissAndTheTips() throws Exception {
        // Sets up a powered jammer and a drone in its coverage using JammerJamTest's helpers.
        JammerJamTest.poweredJammer(host, op);
        JammerJamTest.drone(host, 100);
        host.tick(90);
        // Over 90 ticks, with a hiss every 55 to 79 ticks, exactly two hisses fall within the
        // window.
        assertEquals(2, jamHisses(), "a drone under REB coverage hisses every 55 to 79 ticks");
        edit(COMMON, "jamAmbientSounds = true", "jamAmbientSounds = false");
        edit(COMMON, "actionBarTips = true", "actionBarTips = false");
        reloadConfigs();
        host.tick(90);
        // The count stays at two after 90 more ticks, so no hiss played after jamAmbientSounds was
        // turned off.
        assertEquals(2, jamHisses());
        host.hold(op, new ItemStack(SbwEwAddon.DRONE_NET_ITEM.get()));
        host.useOn(op, new BlockPos(0, 63, 4), Direction.UP);
        // With actionBarTips off, setting the first net anchor shows no tip.
        assertNull(host.actionBar(op), "no anchor tip");
    }

    private long jamHisses() {
        return host.overworld.playedSounds().stream().filter(s -> s.sound() == ModSounds.DRONE_JAM.get()).count();
    }

    @Test
    void fileValuesOutOfRangeOrOfTheWrongTypeFallBackToTheirDefaults() throws Exception {
        // Three bad values: above the 700 maximum, a string where a number belongs, and an integer
        // written where a decimal is expected.
        edit(COMMON, "interceptorRange = 200", "interceptorRange = 1000");
        edit(COMMON, "hackLocks = 10", "hackLocks = \"many\"");
        edit(COMMON, "netDrag = 0.68", "netDrag = 1");
        reloadConfigs();
        assertEquals(200, ModConfigs.COMMON.interceptorRange.get());
        assertEquals(10, ModConfigs.COMMON.hackLocks.get());
        // netDrag = 1 is kept as 1.0, so an integer literal is accepted for a decimal setting.
        assertEquals(1.0, ModConfigs.COMMON.netDrag.get());
        String fixed = Files.readString(COMMON);
        // The bad lines are rewritten in the file with their defaults, not just ignored in memory.
        assertTrue(fixed.contains("interceptorRange = 200") && fixed.contains("hackLocks = 10"), fixed);
    }

    // ----- job 2: the options screen -----

    @Test
    void ewOpensTheOptionsScreenWhoseControlsWriteTheSettings() {
        // A non-operator guest gets result 0 and no screen.
        assertEquals(0, host.type(host.join("Guest", 0, false), "/ew"));   // operators only
        Layout ui = openOptions();
        ui.row(3, 0.5);                                    // netDrag at half the slider
        assertEquals(0.56, ModConfigs.COMMON.netDrag.get(), 1e-9);
        // A drag far to the right of the bar clamps the value to the maximum. The release ends the
        // drag.
        ui.s().mouseDragged(ui.cr() + 50, 0, 0, 0, 0);      // dragged past the bar's end
        ui.s().mouseReleased(0, 0, 0);
        assertEquals(1.0, ModConfigs.COMMON.netDrag.get(), 1e-9);

        ui.tab(1);                                         // Performance: serverOptimizations switch
        ui.row(0, 0);
        assertFalse(ModConfigs.COMMON.serverOptimizations.get());
        host.tick();
        // The Performance tab's switch now shows OFF on the drawn screen.
        assertTrue(host.screenText().contains("Performance") && host.screenText().contains("OFF"), host.screenText().toString());

        ui.tab(0);                                         // the wheel scrolls: row 1 comes under the first row's place
        // One notch down scrolls by one row. The five ticks let the scroll settle before the next
        // click.
        ui.s().mouseScrolled(0, 0, 0, -1);
        host.tick(5);
        ui.row(0, 1.0);
        // After the scroll, row 0 is hackSeconds, set to its 600 maximum, while interceptorRange,
        // the row scrolled out of view, stays at 200.
        assertEquals(600, ModConfigs.COMMON.hackSeconds.get());
        assertEquals(200, ModConfigs.COMMON.interceptorRange.get());

        ui.reset();                                        // the first click only arms
        host.tick();
        assertTrue(host.screenText().contains("Click again to reset"));
        assertEquals(600, ModConfigs.COMMON.hackSeconds.get());
        ui.reset();
        // The second click resets every category, not only the current tab: netDrag and
        // serverOptimizations return to their defaults as well.
        assertEquals(120, ModConfigs.COMMON.hackSeconds.get());
        assertEquals(0.68, ModConfigs.COMMON.netDrag.get());
        assertTrue(ModConfigs.COMMON.serverOptimizations.get());
    }

    @Test
    void slidersSnapToTheirStepFromTheMinimumAndClampAtBothEnds() {
        EwSettings.Entry locks = entry(EwSettings.Category.GAMEPLAY, "hackLocks");
        // hackLocks moves in whole steps between 3 and 30: 30.6 clamps to 30, 7.5 rounds up to 8,
        // and −4 clamps to 3.
        locks.setNumber(30.6);
        assertEquals(30, ModConfigs.COMMON.hackLocks.get());
        locks.setNumber(7.5);
        assertEquals(8, ModConfigs.COMMON.hackLocks.get());
        locks.setNumber(-4);
        assertEquals(3, ModConfigs.COMMON.hackLocks.get());
        EwSettings.Entry range = entry(EwSettings.Category.GAMEPLAY, "interceptorRange");
        // 0.5 of the 50–700 range is 50 + 325 = 375.
        range.setNormalized(0.5);                          // 375 snaps to 380 on the 10-block step from 50
        assertEquals(380, ModConfigs.COMMON.interceptorRange.get());
        // A fraction above 1 clamps to the 700 maximum.
        range.setNormalized(1.7);
        assertEquals(700, ModConfigs.COMMON.interceptorRange.get());
        EwSettings.Entry speed = entry(EwSettings.Category.GAMEPLAY, "aaMissileSpeed");
        speed.setNormalized(0.33);                         // 1.1575 snaps to 1.15
        assertEquals(1.15, ModConfigs.COMMON.aaMissileSpeed.get(), 1e-9);
    }

    @Test
    void resetNeedsItsSecondClickWithinThreeSeconds() throws Exception {
        Layout ui = openOptions();
        ui.row(2, 1.0);
        assertEquals(30, ModConfigs.COMMON.hackLocks.get());
        ui.reset();
        // The wait of just over three seconds lets the armed state expire, so the next click arms
        // again.
        Thread.sleep(3100);
        ui.reset();                                        // too late: arms again instead
        assertEquals(30, ModConfigs.COMMON.hackLocks.get());
        ui.reset();
        assertEquals(10, ModConfigs.COMMON.hackLocks.get());
    }

    @Test
    void theModsListConfigButtonOpensThePanelWhoseSwitchesWriteTheSettings() {
        Screen modList = new Screen(Component.literal("Mods")) {};
        host.mc.setScreen(modList);
        assertTrue(host.openConfigScreen(SbwEwAddon.MODID));
        Screen panel = assertInstanceOf(ConfigPanelScreen.class, host.screen());
        // The panel is 280 by 220 and centred. Switches start 28 pixels down, 24 apart, and +10
        // aims at the middle of a row.
        int left = (panel.width - 280) / 2, top = (panel.height - 220) / 2;
        panel.mouseClicked(left + 20, top + 28 + 4 * 24 + 10, 0);   // the fifth switch: action bar tips
        assertFalse(ModConfigs.COMMON.actionBarTips.get());
        host.tick();
        assertTrue(host.screenText().contains("Action bar tips: OFF"), host.screenText().toString());
        // Done returns to the exact screen that was open before, checked by identity.
        panel.mouseClicked(left + 140, top + 194, 0);               // Done
        assertSame(modList, host.screen());

        host.hold(op, new ItemStack(SbwEwAddon.DRONE_NET_ITEM.get()));
        host.useOn(op, new BlockPos(0, 63, 0), Direction.UP);
        assertNull(host.actionBar(op), "no anchor tip");
    }

    private static EwSettings.Entry entry(EwSettings.Category category, String id) {
        // orElseThrow fails the test at once if no entry has this id in the category.
        return EwSettings.of(category).stream().filter(e -> e.id.equals(id)).findFirst().orElseThrow();
    }

    // ----- job 3: presets -----

    @Test
    void presetsAreSavedLoadedAndDeletedFromTheScreen() throws Exception {
        Layout ui = openOptions();
        ui.tab(2);
        // The spaces around the name are trimmed, so the saved key is exactly "Convoy".
        ui.type("  Convoy  ");
        ui.save();
        JsonObject saved = JsonParser.parseString(Files.readString(PRESETS)).getAsJsonObject();
        assertEquals(List.of("Convoy"), List.copyOf(saved.keySet()));
        // A preset stores every current value. interceptorRange is written as a JSON number and
        // read back as 200.0.
        assertEquals(200.0, saved.getAsJsonObject("Convoy").get("interceptorRange").getAsDouble());

        ui.tab(0);
        ui.row(0, 1.0);
        assertEquals(700, ModConfigs.COMMON.interceptorRange.get());
        ui.tab(2);
        host.tick();
        assertTrue(host.screenText().contains("Convoy"));
        // Scrolling a list shorter than its view must not move it, so load(0) still hits the first
        // preset.
        ui.s().mouseScrolled(0, 0, 0, -5);                 // the list is shorter than the view: it stays put
        host.tick(5);
        ui.load(0);
        assertEquals(200, ModConfigs.COMMON.interceptorRange.get());
        ui.delete(0);
        host.tick();
        assertTrue(host.screenText().contains("No presets saved."));
        // Deleting the last preset leaves an empty JSON object in the file, not a deleted file.
        assertTrue(JsonParser.parseString(Files.readString(PRESETS)).getAsJsonObject().keySet().isEmpty());
    }

    @Test
    void presetNamesAreTrimmedAndCutAt24AndABlankNameSavesNothing() throws Exception {
        Layout ui = openOptions();
        ui.tab(2);
        // A blank name shows a hint on screen and writes no file at all.
        ui.type("   ");
        ui.save();
        host.tick();
        assertTrue(host.screenText().contains("Enter a preset name first."));
        assertFalse(Files.exists(PRESETS));
        // The screen is opened again so the name field starts empty.
        ui = openOptions();
        ui.tab(2);
        ui.type("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123");
        ui.save();
        // A 30-character name is cut to its first 24 characters.
        assertEquals(List.of("ABCDEFGHIJKLMNOPQRSTUVWX"), List.copyOf(EwSettings.loadPresets().keySet()));
    }

    @Test
    void loadedPresetValuesAreClampedAndACorruptFileReadsAsNoPresets() throws Exception {
        // The preset mixes a value over the 700 maximum, a fractional hackLocks, a string netDrag
        // and a real boolean. The non-object entry "junk" is skipped when listing.
        Files.writeString(PRESETS, "{\"Wide\": {\"interceptorRange\": 1000, \"hackLocks\": 7.5, \"netDrag\": \"x\","
                + " \"serverOptimizations\": false}, \"junk\": 3}");
        Layout ui = openOptions();
        ui.tab(2);
        host.tick();
        assertTrue(host.screenText().contains("Wide") && !host.screenText().contains("junk"));
        ui.load(0);
        // Loading clamps 1000 to 700 and rounds 7.5 to 8. netDrag keeps its default 0.68 because
        // the string is ignored, and the boolean applies as written.
        assertEquals(700, ModConfigs.COMMON.interceptorRange.get());
        assertEquals(8, ModConfigs.COMMON.hackLocks.get());
        assertEquals(0.68, ModConfigs.COMMON.netDrag.get());
        assertFalse(ModConfigs.COMMON.serverOptimizations.get());

        // A truncated JSON file reads as no presets rather than throwing.
        Files.writeString(PRESETS, "{\"Wide\": {");
        assertTrue(EwSettings.loadPresets().isEmpty());
        // Opens a new screen so the preset list is read again from the broken file.
        host.type(op, "/ew");
        host.tick();
        ui = Layout.of(host.screen());
        ui.tab(2);
        host.tick();
        assertTrue(host.screenText().contains("No presets saved."));
        ui.type("Fresh");
        ui.save();
        // Saving over the broken file replaces it with a valid one holding only the new preset.
        assertEquals(List.of("Fresh"), List.copyOf(EwSettings.loadPresets().keySet()));
    }

    // ----- job 4: the creative tab and item model properties -----

    @Test
    void creativeTabListsTheItemsAndDrawsItsBannerWhenChosen() {
        CreativeModeTab tab = SbwEwAddon.TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
        // The tab lists 16 items. The first item's registry path is jammer, and the jammer item is
        // also the tab icon.
        assertEquals(16, tab.getDisplayItems().size());
        assertEquals("jammer", BuiltInRegistries.ITEM.getKey(tab.getDisplayItems().get(0).getItem()).getPath());
        assertTrue(tab.getIconItem().is(SbwEwAddon.JAMMER_ITEM.get()));

        CreativeModeInventoryScreen creative = new CreativeModeInventoryScreen(host.localPlayer());
        host.mc.setScreen(creative);
        creative.selectTab(tab);
        host.tick();
        // The banner draws "W" at least five times when this tab is selected.
        assertTrue(host.screenText().stream().filter("W"::equals).count() >= 5, host.screenText().toString());
        ModConfigs.CLIENT.tabBannerFx.set(false);
        host.tick();
        // With tabBannerFx off no "W" is drawn. The setting is turned back on before the next
        // check, so the check that follows depends only on which tab is selected.
        assertFalse(host.screenText().contains("W"));
        ModConfigs.CLIENT.tabBannerFx.set(true);
        // Choosing a newly built tab also removes the banner, so it is drawn only for this mod's
        // tab.
        creative.selectTab(CreativeModeTab.builder().build());
        host.tick();
        assertFalse(host.screenText().contains("W"));
    }

    @Test
    void itemModelPropertiesReadTheStack() {
        ResourceLocation active = ResourceLocation.fromNamespaceAndPath(SbwEwAddon.MODID, "active");
        host.hold(op, new ItemStack(SbwEwAddon.PORTABLE_JAMMER.get()));
        host.tick();
        // The active property reads 0 before the jammer is switched on. The value is read from the
        // client player's copy of the held stack.
        assertEquals(0F, ItemProperties.getProperty(host.localPlayer().getMainHandItem(), active).call(host.localPlayer().getMainHandItem(), null, null, 0));
        host.useItem(op);
        host.tick();
        // After the server-side use and a tick, the client's copy shows the active state too.
        ItemStack mirrored = host.localPlayer().getMainHandItem();
        assertEquals(1F, ItemProperties.getProperty(mirrored, active).call(mirrored, null, null, 0));
        ItemStack radio = new ItemStack(SbwEwAddon.RADIO_ITEM.get());
        StackNbt.modify(radio, t -> t.putBoolean("Active", true));
        // The radio sets Active through the same tag, so one property serves both items.
        assertEquals(1F, ItemProperties.getProperty(radio, active).call(radio, null, null, 0));

        ResourceLocation linked = ResourceLocation.fromNamespaceAndPath(SbwEwAddon.MODID, "linked");
        ItemStack monitor = new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get());
        assertEquals(0F, ItemProperties.getProperty(monitor, linked).call(monitor, null, null, 0));
        // A link value of "none" counts as unlinked. Only a real UUID string makes linked read 1.
        StackNbt.modify(monitor, t -> MonitorLink.linkTag(t, "none"));
        assertEquals(0F, ItemProperties.getProperty(monitor, linked).call(monitor, null, null, 0));
        StackNbt.modify(monitor, t -> MonitorLink.linkTag(t, java.util.UUID.randomUUID().toString()));
        assertEquals(1F, ItemProperties.getProperty(monitor, linked).call(monitor, null, null, 0));
    }

    // ----- job 5: action-bar tips and UI sounds -----

    private SoundInstance lastSound() {
        // Returns the most recent sound the client played, or null if none has played yet.
        List<SoundInstance> played = host.mc.getSoundManager().getPlayedHistory();
        return played.isEmpty() ? null : played.get(played.size() - 1);
    }

    @Test
    void aHigherPriorityTipHoldsTheActionBarAndLowerOnesWait() throws Exception {
        ItemStack net = host.hold(op, new ItemStack(SbwEwAddon.DRONE_NET_ITEM.get()));
        host.useOn(op, new BlockPos(0, 63, 0), Direction.UP);
        assertEquals("First anchor set. Use on the second anchor point.", host.actionBar(op));
        // Anchors 30 blocks apart exceed netMaxSpan 24, and that higher-priority warning replaces
        // the first-anchor tip.
        host.useOn(op, new BlockPos(0, 63, 30), Direction.UP);   // 30 blocks > netMaxSpan 24: priority 70
        assertEquals("The anchors are too far apart.", host.actionBar(op));
        host.sneak(op, true);
        host.useItem(op);                                        // cancels anchor A, its priority-40 tip waits
        host.sneak(op, false);
        assertFalse(StackNbt.get(net).getBoolean(DroneNetItem.TAG_PENDING));
        assertEquals("The anchors are too far apart.", host.actionBar(op));
        // Setting a first anchor again would raise the lower-priority tip, but the warning still
        // holds the bar.
        host.useOn(op, new BlockPos(0, 63, 0), Direction.UP);
        assertEquals("The anchors are too far apart.", host.actionBar(op));
        host.sneak(op, true);
        host.useItem(op);
        host.sneak(op, false);
        // After sleeping a little over two seconds, the warning's hold has passed, so the
        // lower-priority first-anchor tip shows again.
        Thread.sleep(2100);
        host.useOn(op, new BlockPos(0, 63, 0), Direction.UP);
        assertEquals("First anchor set. Use on the second anchor point.", host.actionBar(op));
    }

    @Test
    void screenClicksPlayUiClickAtTheSetVolumeAndNothingWhenOff() throws Exception {
        Layout ui = openOptions();
        SoundInstance before = lastSound();
        ui.tab(1);
        SoundInstance cue = lastSound();
        // Compared by identity: switching tabs must have played a new sound instance.
        assertTrue(cue != before);
        assertEquals(ResourceLocation.fromNamespaceAndPath(SbwEwAddon.MODID, "ui_click"), cue.getLocation());
        // At uiSoundVolume 1.0 the click plays at 0.85.
        assertEquals(0.85F, cue.getVolume(), 1e-6);

        edit(CLIENT, "uiSoundVolume = 1.0", "uiSoundVolume = 0.5");
        reloadConfigs();
        ui.row(0, 0);
        // The click volume scales with the setting: 0.85 × 0.5 = 0.425.
        assertEquals(0.425F, lastSound().getVolume(), 1e-6);

        edit(CLIENT, "uiSounds = true", "uiSounds = false");
        reloadConfigs();
        SoundInstance silent = lastSound();
        ui.row(0, 0);
        ui.tab(0);
        // With uiSounds off, neither the row click nor the tab switch plays anything, so the last
        // sound is still the same instance.
        assertTrue(silent == lastSound());
    }
}
