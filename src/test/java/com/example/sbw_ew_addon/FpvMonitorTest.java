/*
 * Covers the advanced monitor's settings menu and the threat warnings sent to an FPV pilot. The
 * menu is opened with an alt-click use and driven by button ids sent through the client game mode,
 * plus shift-clicks that move a battery or fibre spool into it. Each change is checked in the
 * monitor's NBT and the screen text. The threat part aims another player's AA launcher at a flying
 * drone, and later fires a missile at it. It then reads the lock and missile keys the server
 * writes on the pilot's held monitor, and the HUD banners they produce, under the common
 * threatScanInterval and client threatHud configs.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModItems;
import host.GameHost;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The advanced monitor's settings menu, and threat warnings reaching the pilot. */
class FpvMonitorTest {
    /** The action-bar gates (one a player) outlive a game and run on wall-clock time: a test starts with them open. */
    @BeforeEach
    void openTipGate() { ActionBarTips.clearGate(); }

    /**
     * Resolves a key with format arguments, so range hints such as 320 and 640 compare as rendered
     * text.
     */
    static String text(String key, Object... args) { return Component.translatable(key, args).getString(); }

    /**
     * Sends a menu button id for the player's open container from the client, then ticks so the
     * server applies it.
     */
    static void button(GameHost host, ServerPlayer p, int id) {
        host.mc.gameMode.handleInventoryButtonClick(p.containerMenu.containerId, id);
        host.tick();
    }

    /**
     * Returns the first hotbar slot (0 to 8) holding the item, or -1 if none does.
     */
    static int slotOf(ServerPlayer p, net.minecraft.world.item.Item item) {
        for (int i = 0; i < 9; i++) if (p.getInventory().getItem(i).is(item)) return i;
        return -1;
    }

    @Test
    void monitorSettingsMenu() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Tuner", 0, false);
        host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_DRONE_ITEM.get()), 0);
        AdvancedDroneEntity drone = FpvFlightTest.deploy(host, p);
        ItemStack mon = host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 1);
        host.useOnEntity(p, drone);
        // A battery charged with 50,000 FE, later moved into the monitor, which then reports
        // exactly that stored energy.
        ItemStack b = host.give(p, new ItemStack(ModItems.BATTERY.get()));
        StackEnergy.receive(b, 50000, false);
        host.give(p, new ItemStack(SbwEwAddon.FIBER_OPTIC_CABLE.get(), 4));
        host.tick();
        RadioJobsTest.altClick(host, () -> host.useItem(p));
        assertInstanceOf(AdvancedMonitorMenu.class, p.containerMenu);
        assertInstanceOf(AdvancedMonitorScreen.class, host.screen());
        assertTrue(host.screenText().contains(text("gui.sbw_ew_addon.energy.no_battery")));
        // The hint for mode 1 shows 320 and 640, the same clean and cut distances as
        // AdvancedMonitorSignals in FpvRulesTest.
        assertTrue(host.screenText().contains(text("gui.sbw_ew_addon.monitor.range_hint", 320, 640)));

        // The menu indexes hotbar slots from 29, so a shift-click on that index moves the battery
        // into the monitor.
        host.quickMove(p, 29 + slotOf(p, ModItems.BATTERY.get()));
        host.tick();
        assertEquals(50000, AdvancedMonitorItem.getEnergyStored(mon));
        assertTrue(host.screenText().contains("50,000 / 1,000,000 FE"), host.screenText().toString());
        // Button 2 sets Mode 2, which doubles the hint to 640 and 1280.
        button(host, p, 2);
        assertEquals(2, StackNbt.get(mon).getInt("Mode"));
        assertTrue(host.screenText().contains(text("gui.sbw_ew_addon.monitor.range_hint", 640, 1280)));

        // Button 21 toggles fibre mode. Without a spool it is refused, and it works once the cable
        // is shift-clicked in.
        button(host, p, 21);
        assertEquals(text("tips.sbw_ew_addon.fiber.need_spool"), host.actionBar(p));
        assertFalse(FiberOpticCable.isFiberMode(mon));
        host.quickMove(p, 29 + slotOf(p, SbwEwAddon.FIBER_OPTIC_CABLE.get()));
        assertTrue(FiberOpticCable.isConnected(mon));
        button(host, p, 21);
        assertTrue(FiberOpticCable.isFiberMode(mon));
        // In fibre mode the mode buttons are ignored, so button 0 leaves Mode at 2.
        button(host, p, 0);
        assertEquals(2, StackNbt.get(mon).getInt("Mode"), "no mode buttons in fibre mode");
        drone.setPos(0.5, 64, 20.5);
        // With the drone 20 blocks off, button 20 is refused as too far, and fibre mode stays on.
        button(host, p, 20);
        assertEquals(text("tips.sbw_ew_addon.fiber.mode_too_far"), host.actionBar(p));
        assertTrue(FiberOpticCable.isFiberMode(mon));

        drone.setPos(0.5, 70, 5.5);
        // Button 10 soft-unlinks. It closes the screen, clears the controller and sets
        // SoftLanding, so the drone glides down at no more than 0.35 per tick while spinning.
        button(host, p, 10);
        assertEquals(text("tips.sbw_ew_addon.monitor.soft_unlink"), host.actionBar(p));
        assertNull(host.screen());
        assertFalse(StackNbt.get(mon).getBoolean("Linked"));
        assertTrue(drone.getPersistentData().getBoolean("SoftLanding"));
        assertEquals("none", drone.getEntityData().get(AdvancedDroneEntity.CONTROLLER));
        assertFalse(SbwEwAddon.canClaimDroneLink(p, drone), "not while it glides down");
        host.tick(3);
        assertTrue(drone.getDeltaMovement().y < 0 && drone.getDeltaMovement().y >= -0.35, "glides down");
        assertTrue(drone.getSoftLandSpin() > 0);
    }

    @Test
    void threatWarningsReachThePilot() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Pilot");
        ServerPlayer gunner = host.join("Gunner");
        AdvancedDroneEntity drone = FpvFlightTest.flying(host, p, 20.5, 80, 0.5);
        host.tick();
        host.hold(gunner, new ItemStack(ModItems.IGLA_9K38.get()), 0);
        gunner.teleportTo(20.5, 64, 60.5);
        // Vector from the gunner's eyes to the drone's middle. atan2(-x, z) gives the yaw and
        // -asin(y / length) the pitch in Minecraft's rotation convention, so the launcher points
        // straight at the drone.
        Vec3 to = drone.position().add(0, drone.getBbHeight() * 0.5, 0).subtract(gunner.getEyePosition());
        gunner.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        gunner.setXRot((float) -Math.toDegrees(Math.asin(to.y / to.length())));
        host.tick(2);
        CompoundTag tag = StackNbt.get(p.getMainHandItem());
        assertTrue(tag.getBoolean("AaLockWarn") && tag.getBoolean("AaLockHard"), tag.toString());
        assertTrue(host.hudText().contains(text("hud.sbw_ew_addon.aa.locked_title")), host.hudText().toString());
        // Turning 8 degrees off the line keeps the warning but loses the hard lock, which needs
        // aim within 4.5 degrees.
        gunner.setYRot(gunner.getYRot() + 8);
        host.tick(2);
        assertTrue(StackNbt.get(p.getMainHandItem()).getBoolean("AaLockWarn"));
        assertFalse(StackNbt.get(p.getMainHandItem()).getBoolean("AaLockHard"), "outside 4.5 degrees the lock is soft");
        // Turned fully away, the lock is gone. AaLockAge then grows once a scan: 10 ticks at
        // interval 2 give 5, and 11 more ticks at interval 1 give 16.
        gunner.setYRot(gunner.getYRot() + 90);
        host.tick(10);
        assertEquals(5, StackNbt.get(p.getMainHandItem()).getInt("AaLockAge"), "one scan every threatScanInterval (2) ticks");
        ModConfigs.COMMON.threatScanInterval.set(1);
        host.tick(11);
        assertEquals(16, StackNbt.get(p.getMainHandItem()).getInt("AaLockAge"), "a scan every tick");
        host.tick();
        // The interval is restored before the read, but the tag still holds the state from the
        // tick just run, in which the 17th scan cleared AaLockWarn.
        ModConfigs.COMMON.threatScanInterval.set(2);
        assertFalse(StackNbt.get(p.getMainHandItem()).contains("AaLockWarn"), "the warning fades on the 17th scan after the lock");

        // An igla missile 80 blocks east of the drone at the same height, aimed at it by UUID.
        // Within two ticks the pilot's monitor shows MissileWarn with an ETA from 1 to under 45
        // seconds.
        MissileProjectile missile = ModEntities.IGLA_MISSILE.get().create(host.overworld);
        missile.setPos(100.5, 80, 0.5);
        missile.setTargetUUID(drone.getStringUUID());
        host.overworld.addFreshEntity(missile);
        host.tick(2);
        tag = StackNbt.get(p.getMainHandItem());
        assertTrue(tag.getBoolean("MissileWarn"), tag.toString());
        assertTrue(tag.getInt("MissileEtaSec") >= 1 && tag.getInt("MissileEtaSec") < 45);
        assertTrue(host.hudText().contains(text("hud.sbw_ew_addon.missile.title")), host.hudText().toString());
        // One tick with threatHud off redraws the HUD without the banner. The flag is reset before
        // the read, but no tick follows, so the frame drawn with it off is what is checked.
        ModConfigs.CLIENT.threatHud.set(false);
        host.tick();
        ModConfigs.CLIENT.threatHud.set(true);
        assertFalse(host.hudText().contains(text("hud.sbw_ew_addon.missile.title")), "threatHud off: no banner");
    }
}
