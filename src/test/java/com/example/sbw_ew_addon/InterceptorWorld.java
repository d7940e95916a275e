package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.init.ModItems;
import host.GameHost;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;

/** A fresh world with a spy (the local player) and a pilot flying an advanced drone by radio, 40 blocks off and 16 up. */
abstract class InterceptorWorld {
    /** The action-bar gates (one a player) outlive a game and run on wall-clock time: a test starts with them open. */
    @BeforeEach
    void openTipGate() { ActionBarTips.clearGate(); }

    static String text(String key, Object... args) { return Component.translatable(key, args).getString(); }

    final GameHost host = GameHost.start();
    ServerPlayer spy, pilot;
    AdvancedDroneEntity drone;
    ItemStack monitor, icp;

    void world(boolean spyCreative) {
        spy = host.join("Spy", 4, spyCreative);
        pilot = host.join("Pilot");
        drone = spawnDrone(40.5);
        monitor = fly(pilot, drone, 0);
        icp = host.hold(spy, new ItemStack(SbwEwAddon.DRONE_INTERCEPTOR.get()), 0);
        host.tick();
    }

    AdvancedDroneEntity spawnDrone(double x) {
        AdvancedDroneEntity d = SbwEwAddon.ADVANCED_DRONE.get().create(host.overworld);
        d.moveTo(x, 80, 0.5, 0, 0);
        host.overworld.addFreshEntity(d);
        return d;
    }

    /** The player links an advanced monitor to the drone and turns FPV on. */
    ItemStack fly(ServerPlayer p, AdvancedDroneEntity d, int slot) {
        ItemStack mon = host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), slot);
        host.useOnEntity(p, d);
        host.tick(3);
        host.useItem(p);
        host.tick();
        return mon;
    }

    /** Alt + use opens the interceptor's menu and the battery is shift-clicked in from hotbar slot 8 (the menu stays open). */
    void openWithBattery(int fe) {
        ItemStack b = new ItemStack(ModItems.BATTERY.get());
        StackEnergy.receive(b, fe, false);
        spy.getInventory().setItem(8, b);
        RadioJobsTest.altClick(host, () -> host.useItem(spy));
        host.quickMove(spy, 36);
        host.tick();
    }

    /** As above, then the menu is closed and Alt's grace runs out. */
    void fitBattery(int fe) {
        openWithBattery(fe);
        spy.closeContainer();
        host.tick(10);
    }

    /** Intercepts the pilot's drone and lets one tick run. */
    void intercept() {
        host.useItem(spy);
        host.tick();
    }

    boolean played(SoundEvent s) { return host.overworld.playedSounds().stream().anyMatch(p -> p.sound() == s); }

    CompoundTag tag() { return StackNbt.get(icp); }
}
