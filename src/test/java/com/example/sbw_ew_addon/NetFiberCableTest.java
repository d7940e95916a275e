package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import host.GameHost;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Flying on a fibre cable from the advanced monitor: the winch route, jam immunity, sync, the snap. */
class NetFiberCableTest {
    /** Cable syncs sent in the last n ticks (the log is bounded; each tick ends with the pilot's movement packet). */
    static int syncedInLast(int n) {
        List<String> log = NetworkRegistry.log();
        int ticks = 0, syncs = 0;
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).contains("advanced_vehicle_movement_packet") && ++ticks > n) break;
            if (log.get(i).contains("fiber_cable_sync_packet")) syncs++;
        }
        return syncs;
    }

    /** Puts the drone so that its cable tip lies dist blocks east of the anchor, and ticks. */
    static void tipAt(GameHost h, AdvancedDroneEntity drone, Vec3 anchor, double dist) {
        drone.setPos(anchor.x + dist, anchor.y - drone.getBbHeight() * 0.45, anchor.z);
        drone.setDeltaMovement(Vec3.ZERO);
        h.tick();
    }

    @Test
    void flyOnAFibreCableUntilItSnaps() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Pilot");
        p.teleportTo(0.5, 64, 0.5);
        h.hold(p, new ItemStack(SbwEwAddon.ADVANCED_DRONE_ITEM.get()), 0);
        AdvancedDroneEntity drone = FpvFlightTest.deploy(h, p);
        ItemStack mon = h.hold(p, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 1);
        p.getInventory().setItem(5, new ItemStack(SbwEwAddon.FIBER_OPTIC_CABLE.get(), 10));
        h.tick();
        RadioJobsTest.altClick(h, () -> h.useItem(p)); // Alt + use opens the monitor's menu
        AdvancedMonitorMenu menu = assertInstanceOf(AdvancedMonitorMenu.class, p.containerMenu);
        h.quickMove(p, 29 + 5);
        h.mc.gameMode.handleInventoryButtonClick(menu.containerId, 21);
        p.closeContainer();
        h.tick(10);
        assertTrue(FiberOpticCable.isFiberLinkActive(mon));
        assertEquals(100, FiberOpticCable.maxLengthBlocks(mon));

        h.useOnEntity(p, drone);
        h.tick(3);
        h.useItem(p);
        h.tick(120); // the snap grace of a freshly joined player
        List<Vec3> pins = FiberWinch.loadPins(StackNbt.get(p.getInventory().getItem(1)));
        Vec3 anchor = pins.get(0);
        assertTrue(anchor.distanceTo(new Vec3(0.5, 64.9, 0.5)) < 1e-6, "the middle of the decoy at the body: " + anchor);

        tipAt(h, drone, anchor, 80);
        h.tick(9);
        tipAt(h, drone, anchor, 80);
        assertEquals(5, syncedInLast(10), "every second tick");
        mon = p.getInventory().getItem(1); // the slot's stack as it is now
        CompoundTag tag = StackNbt.get(mon);
        pins = FiberWinch.loadPins(tag);
        assertEquals(anchor, pins.get(0));
        assertEquals(anchor.x + 80, pins.get(pins.size() - 1).x, 1e-9, "the route runs from the body to the drone");
        float used = tag.getFloat("FiberUsed");
        assertEquals(80, used, 0.5);
        assertEquals(FiberWinch.tension(used, 100), tag.getFloat("FiberTension"), 1e-4);
        assertEquals(100, tag.getFloat("FiberMax"));
        assertEquals(anchor.x + 80, tag.getDouble("FiberTipX"), 1e-9);
        assertEquals(5, tag.getInt("SignalBars"), "immune to jamming");
        long ribbon = NetFiberJobsTest.frame(h);
        ModConfigs.CLIENT.fiberFx.set(false);
        long bare = NetFiberJobsTest.frame(h);
        ModConfigs.CLIENT.fiberFx.set(true);
        assertTrue(ribbon > bare, "fiberFx off: no ribbon " + ribbon + " " + bare);

        tipAt(h, drone, anchor, 100.3);
        assertTrue(tag.getBoolean("Linked"), "within length + 0.35");
        ActionBarTips.clearGate();
        tipAt(h, drone, anchor, 100.4);
        assertEquals(Component.translatable("tips.sbw_ew_addon.fiber.snapped").getString(), h.actionBar(p));
        mon = p.getInventory().getItem(1);
        tag = StackNbt.get(mon);
        assertFalse(tag.getBoolean("Linked"));
        assertEquals(9, FiberOpticCable.get(mon).getCount(), "a tenth of the spool lost");
        assertFalse(tag.contains("FiberPins") || tag.contains("FiberLastTipX"), "the route is cleared");
        assertTrue(drone.getPersistentData().getBoolean("SoftLanding"), "the drone glides down");
        assertTrue(h.overworld.playedSounds().stream().anyMatch(s -> s.sound() == ModSounds.FIBER_SNAP.get()));
        ActionBarTips.clearGate(); // the gates outlive the test and are wall-clock: the critical tip must not hide later tests' tips
    }
}
