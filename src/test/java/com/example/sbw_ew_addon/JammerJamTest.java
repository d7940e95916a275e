package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModItems;
import host.GameHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jammers against drones: the monitor's jam bands, the loss of the link, the closest-jammer rule. */
class JammerJamTest {
    /** The action-bar gates (one a player) outlive a game and run on wall-clock time: a test starts with them open. */
    @BeforeEach
    void openTipGate() { ActionBarTips.clearGate(); }

    static final BlockPos JAMMER = new BlockPos(0, 64, 0);

    /** A powered normal-mode jammer block at JAMMER, switched on by the player. */
    static JammerBlockEntity poweredJammer(GameHost h, ServerPlayer p) {
        JammerBlockEntity be = JammerJobsTest.jammerAt(h, SbwEwAddon.JAMMER_BLOCK.get(), JAMMER, 1, JammerJobsTest.battery(1_000_000));
        h.useOn(p, JAMMER, Direction.UP);
        assertTrue(h.blockState(JAMMER).getValue(JammerBlock.POWERED));
        return be;
    }

    /** A war-mod drone on the ground, dx blocks east of the jammer's centre. */
    static DroneEntity drone(GameHost h, double dx) {
        DroneEntity d = ModEntities.DRONE.get().create(h.overworld);
        d.setPos(0.5 + dx, 64, 0.5);
        h.overworld.addFreshEntity(d);
        return d;
    }

    /** The pilot holds a war-mod monitor and links it to the drone by using it on the drone. */
    static ItemStack linkedMonitor(GameHost h, ServerPlayer pilot, DroneEntity d) {
        ItemStack monitor = h.hold(pilot, new ItemStack(ModItems.MONITOR.get()));
        h.tick();
        h.useOnEntity(pilot, d);
        assertTrue(StackNbt.get(monitor).getBoolean("Linked"));
        return monitor;
    }

    static void moveTo(DroneEntity d, double dx) { d.setPos(0.5 + dx, 64, 0.5); }

    /** Ticks until the per-drone lookup cache (jammerCacheTicks 2) has been renewed for sure. */
    static void settle(GameHost h) { h.tick(4); }

    @Test
    void jammerBandsSetTheMonitorDropInputsAndRecover() {
        GameHost h = GameHost.start();
        ServerPlayer pilot = h.join("Pilot", 0, false);
        poweredJammer(h, pilot);
        DroneEntity d = drone(h, 100);
        ItemStack monitor = linkedMonitor(h, pilot, d);
        assertEquals(pilot.getStringUUID(), d.getEntityData().get(DroneEntity.CONTROLLER));
        // The war mod marks a monitor in use while its holder looks through it.
        StackNbt.modify(monitor, t -> t.putBoolean("Using", true));
        settle(h);
        CompoundTag t = StackNbt.get(monitor);
        assertEquals(0.2545f, t.getFloat("JamIntensity"), 0.001f);
        assertEquals(1, t.getInt("JamState"));

        moveTo(d, 70);
        settle(h);
        assertEquals(0.65f, StackNbt.get(monitor).getFloat("JamIntensity"), 0.001f);
        assertEquals(2, StackNbt.get(monitor).getInt("JamState"));

        moveTo(d, 40);
        settle(h);
        d.setForwardInputDown(true);
        h.tick();
        assertEquals(1.0f, StackNbt.get(monitor).getFloat("JamIntensity"));
        assertEquals(3, StackNbt.get(monitor).getInt("JamState"));
        assertFalse(d.forwardInputDown(), "state 3 drops every input");
        int left = StackNbt.get(monitor).getInt("JamTime");
        assertTrue(left < 15 && left > 5, "JamTime counts down: " + left);

        // Out of range it recovers by 2 a tick.
        h.tick(4);
        moveTo(d, 300);
        for (int i = 0; i < 4 && StackNbt.get(monitor).getInt("JamState") != 0; i++) h.tick();
        int after = StackNbt.get(monitor).getInt("JamTime");
        h.tick(2);
        assertEquals(after + 4, StackNbt.get(monitor).getInt("JamTime"), "from " + after);
        assertEquals(0, StackNbt.get(monitor).getInt("JamState"));
        assertTrue(StackNbt.get(monitor).getBoolean("Linked"));
    }

    @Test
    void fifteenTicksInTheCriticalRadiusLoseTheDrone() {
        GameHost h = GameHost.start();
        ServerPlayer pilot = h.join("Pilot", 0, false);
        poweredJammer(h, pilot);
        DroneEntity d = drone(h, 40);
        ItemStack monitor = linkedMonitor(h, pilot, d);
        h.tick(20);
        CompoundTag t = StackNbt.get(monitor);
        assertFalse(t.getBoolean("Linked"));
        assertEquals("none", t.getString("LinkedDrone"));
        assertEquals("none", d.getEntityData().get(DroneEntity.CONTROLLER));
        assertFalse(d.getEntityData().get(DroneEntity.LINKED));
        assertTrue(h.messages(pilot).contains(Component.translatable("tips.sbw_ew_addon.drone_lost_ew").getString()));
        assertTrue(h.overworld.playedSounds().stream().anyMatch(s -> s.sound() == ModSounds.DRONE_JAM_LOST.get()));
    }

    @Test
    void aControllerWithoutALinkedMonitorLosesTheDroneOnTheLevelTick() {
        GameHost h = GameHost.start();
        ServerPlayer pilot = h.join("Pilot", 0, false);
        poweredJammer(h, pilot);
        DroneEntity d = drone(h, 40);
        linkedMonitor(h, pilot, d);
        h.tick();
        assertFalse(d.getPersistentData().contains("DroneJamTime"), "the monitor's countdown runs instead");
        pilot.getInventory().clearContent();
        h.tick(14);
        assertEquals(pilot.getStringUUID(), d.getEntityData().get(DroneEntity.CONTROLLER));
        h.tick(2);
        assertEquals("none", d.getEntityData().get(DroneEntity.CONTROLLER));
        assertFalse(d.getEntityData().get(DroneEntity.LINKED));

        // In the nether too, while the overworld, whose drones are looked up first each tick, holds d.
        ServerLevel nether = h.server.getLevel(GameHost.NETHER);
        h.changeDimension(pilot, GameHost.NETHER, new Vec3(0.5, 64, 0.5));
        JammerJobsTest.jammerAt(nether, SbwEwAddon.JAMMER_BLOCK.get(), JAMMER, 1, JammerJobsTest.battery(1_000_000));
        h.useOn(pilot, JAMMER, Direction.UP);
        DroneEntity n = ModEntities.DRONE.get().create(nether);
        n.setPos(40.5, 64, 0.5);
        nether.addFreshEntity(n);
        linkedMonitor(h, pilot, n);
        h.tick();
        assertFalse(n.getPersistentData().contains("DroneJamTime"), "the monitor's countdown runs instead");
    }

    @Test
    void theBestCoveringSourceCountsBlockOrPortable() {
        GameHost h = GameHost.start();
        ServerPlayer pilot = h.join("Pilot", 0, false);
        ServerPlayer carrier = h.join("Carrier");
        poweredJammer(h, pilot);
        DroneEntity d = drone(h, 100);
        ItemStack monitor = linkedMonitor(h, pilot, d);
        ItemStack portable = h.hold(carrier, new ItemStack(SbwEwAddon.PORTABLE_JAMMER.get()));
        h.useItem(carrier);
        assertTrue(StackNbt.get(portable).getBoolean("Active"));
        // 40 blocks from the portable (jam 42) scores below the block's band at 100 (jam 128).
        carrier.teleportTo(60.5, 64, 0.5);
        settle(h);
        assertEquals(1, StackNbt.get(monitor).getInt("JamState"));
        assertEquals(0.2545f, StackNbt.get(monitor).getFloat("JamIntensity"), 0.001f);
        // 30 blocks from it is its moderate band (34 / 28), which beats the block's outer band.
        carrier.teleportTo(70.5, 64, 0.5);
        settle(h);
        assertEquals(2, StackNbt.get(monitor).getInt("JamState"));
        assertEquals(0.4f + 4f / 6f * 0.5f, StackNbt.get(monitor).getFloat("JamIntensity"), 0.001f);
        // With a module it reaches three times as far: 126 blocks in normal mode.
        h.useItem(carrier);
        moveTo(d, 400);
        carrier.teleportTo(400.5 - 120, 64, 0.5);
        StackNbt.modify(portable, tg -> tg.put("ArrayModule", StackIO.save(JammerJobsTest.module())));
        h.useItem(carrier);
        settle(h);
        assertEquals(1, StackNbt.get(monitor).getInt("JamState"));
        // Switched off, the source still counts while the cached lookup lasts, then no more.
        h.useItem(carrier);
        h.tick();
        assertEquals(1, StackNbt.get(monitor).getInt("JamState"));
        settle(h);
        assertEquals(0, StackNbt.get(monitor).getInt("JamState"));
    }
}
