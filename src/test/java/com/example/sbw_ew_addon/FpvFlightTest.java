/*
 * Flies the advanced drone in first person from the advanced monitor and checks every part of the
 * session and its end. The static helpers deploy and flying build the starting state that
 * FpvDroneTest and FpvMonitorTest reuse. Entering FPV parks the player 2.5 below the drone,
 * invisible, invulnerable and without physics. A PilotDecoyEntity stands at the saved body
 * position, which is stored in the monitor's NBT. Held client keys steer the drone. Leaving
 * restores the body, removes the decoy and resets the camera. Upkeep drains the monitor's battery,
 * the signal weakens with distance, and the session can end on range loss, flat battery or a
 * missing drone.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import host.GameHost;
import net.minecraft.client.CameraType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FPV flight from the advanced monitor: park, decoy, keys flying the drone, upkeep, signal, and the way back. */
class FpvFlightTest {
    /** The action-bar gates (one a player) outlive a game and run on wall-clock time: a test starts with them open. */
    @BeforeEach
    void openTipGate() { ActionBarTips.clearGate(); }

    static String text(String key) { return Component.translatable(key).getString(); }

    /** The drone item in hand, looking down: the deployer places the drone at the player's feet. */
    static AdvancedDroneEntity deploy(GameHost host, ServerPlayer p) {
        // Pitch 90 looks straight down, so using the drone item places the drone at the player's
        // feet. After one tick the first drone within 3 blocks is returned.
        p.setXRot(90);
        host.useItem(p);
        host.tick();
        return host.overworld.getEntitiesOfClass(AdvancedDroneEntity.class, p.getBoundingBox().inflate(3), e -> true).get(0);
    }

    /** A drone deployed, moved to (x, y, z), linked to a monitor in slot 1 and flown: FPV on. */
    static AdvancedDroneEntity flying(GameHost host, ServerPlayer p, double x, double y, double z) {
        // The drone item goes into slot 0 and the monitor into slot 1. The monitor is used on the
        // drone while selected, so the player ends holding the linked monitor.
        host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_DRONE_ITEM.get()), 0);
        AdvancedDroneEntity drone = deploy(host, p);
        host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 1);
        host.useOnEntity(p, drone);
        // Three ticks outlast the 2-tick link cooldown. The drone is moved only after linking, so
        // the PosY stored at link time is the deploy height.
        host.tick(3);
        drone.setPos(x, y, z);
        host.useItem(p);
        return drone;
    }

    /** A charged battery put in the monitor's battery slot. */
    static void battery(ItemStack monitor, int fe) {
        ItemStack b = JammerJobsTest.battery(fe);
        // Writes the battery stack into the monitor's BatteryItem tag, where the monitor reads its
        // stored energy.
        StackNbt.modify(monitor, t -> t.put("BatteryItem", StackIO.save(b, (Level) null)));
    }

    @Test
    void flyFirstPersonAndComeBack() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Pilot");
        p.teleportTo(0, 64, 0);
        AdvancedDroneEntity drone = flying(host, p, 100.5, 70, 100.5);
        CompoundTag tag = StackNbt.get(p.getMainHandItem());
        assertTrue(tag.getBoolean("Using"));
        // The drone was moved to y 70, so the parked player stands at 70 - 2.5 = 67.5 at the same
        // x and z.
        assertEquals(new Vec3(100.5, 67.5, 100.5), p.position(), "parked 2.5 below the drone");
        // The body position is saved from where the player stood before FPV (0, 64, 0), and the
        // decoy is spawned there.
        assertEquals(new Vec3(0, 64, 0), new Vec3(tag.getDouble("PilotBodyX"), tag.getDouble("PilotBodyY"), tag.getDouble("PilotBodyZ")));
        assertTrue(tag.getBoolean("FpvParkActive"));
        Entity decoy = host.overworld.getEntity(tag.getUUID("PilotDecoyUUID"));
        assertInstanceOf(PilotDecoyEntity.class, decoy);
        assertEquals(new Vec3(0, 64, 0), decoy.position());
        assertTrue(p.isInvisible() && p.isInvulnerable() && p.noPhysics && FpvGhostTracker.isGhost(p));
        assertTrue(NetworkRegistry.log().stream().anyMatch(l -> l.contains("fpv_chunk_center_packet")));
        // The chunk-range rule accepts (6, 6) and (22, -10) but not (23, 6).
        assertTrue(FpvChunkRange.inFpvRange(6, 6) && FpvChunkRange.inFpvRange(22, -10) && !FpvChunkRange.inFpvRange(23, 6));
        host.tick();
        // The camera switch to the drone shows only after a client tick.
        assertEquals(CameraType.THIRD_PERSON_BACK, host.mc.options.getCameraType(), "the camera goes to the drone");

        double y0 = drone.getY();
        // Holding jump for 10 ticks must lift the drone more than 1.5 blocks, and the parked
        // player keeps to within 0.5 of 2.5 below it.
        host.holdKey(host.mc.options.keyJump, true);
        host.tick(10);
        host.holdKey(host.mc.options.keyJump, false);
        assertTrue(drone.getY() > y0 + 1.5, "jump climbs: " + drone.getY());
        assertEquals(drone.getY() - 2.5, p.getY(), 0.5, "the parked player follows");
        host.holdKey(host.mc.options.keyUp, true);
        host.tick(10);
        host.holdKey(host.mc.options.keyUp, false);
        assertTrue(drone.getDeltaMovement().horizontalDistance() > 0.1, "forward flies");

        // A second use-item leaves FPV. The saved body keys and the park flag are cleared, while
        // the link itself stays.
        host.useItem(p);
        host.tick();
        tag = StackNbt.get(p.getMainHandItem());
        assertEquals(new Vec3(0, 64, 0), p.position());
        assertFalse(tag.getBoolean("Using") || tag.contains("PilotBodyX") || tag.getBoolean("FpvParkActive"));
        assertFalse(p.isInvisible() || p.isInvulnerable() || p.noPhysics || FpvGhostTracker.isGhost(p));
        assertTrue(decoy.isRemoved());
        assertFalse(FpvChunkRange.isActive());
        assertEquals(CameraType.FIRST_PERSON, host.mc.options.getCameraType());
        assertTrue(tag.getBoolean("Linked"), "still linked");
    }

    @Test
    void upkeepDrainsTheBatteryAndTheDistanceSignal() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Walker", 0, false);
        host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_DRONE_ITEM.get()), 0);
        AdvancedDroneEntity drone = deploy(host, p);
        ItemStack mon = host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 1);
        host.useOnEntity(p, drone);
        host.tick();
        // The link cooldown counts down one per tick: 2, then 1, then the key is removed.
        assertEquals(1, StackNbt.get(mon).getInt("LinkCooldown"));
        host.tick();
        assertFalse(StackNbt.get(mon).contains("LinkCooldown"));
        // With no battery the monitor refuses FPV with the no_power tip and never sets Using.
        host.useItem(p);
        assertEquals(text("tips.sbw_ew_addon.monitor.no_power_fpv"), host.actionBar(p));
        assertFalse(StackNbt.get(mon).getBoolean("Using"));

        battery(mon, 1000);
        drone.setPos(0.5, 70, 400.5);
        host.useItem(p);
        host.tick(5);
        CompoundTag tag = StackNbt.get(mon);
        // Five ticks of flight cost five times the per-tick cost of mode 1, the mode a new monitor
        // uses.
        assertEquals(1000 - 5 * AdvancedMonitorSignals.energyCostPerTick(1), AdvancedMonitorItem.getEnergyStored(mon));
        // Mode 1 is clean to 320 and cut at 640. 400 lies a quarter into that band, giving 4 bars
        // and distance state 1.
        assertEquals(4, tag.getInt("SignalBars"), "400 blocks in mode 1: a quarter into the noisy band");
        assertEquals(1, tag.getInt("DistSignal"));
        assertTrue(tag.getFloat("JamIntensity") > 0);

        // At 700 the drone is past the mode 1 cut at 640: bars fall to 0, and the held jump key is
        // released at once.
        drone.setPos(0.5, 70, 700.5);
        host.holdKey(host.mc.options.keyJump, true);
        host.tick();
        host.holdKey(host.mc.options.keyJump, false);
        tag = StackNbt.get(mon);
        assertTrue(tag.getBoolean("DistRangeCut"));
        assertEquals(0, tag.getInt("SignalBars"));
        assertFalse(drone.upInputDown(), "inputs released beyond the range");
        // One tick at the jump plus 13 more still keeps the link. Two further ticks drop it and
        // return the pilot to the body.
        host.tick(13);
        assertTrue(StackNbt.get(mon).getBoolean("Linked"));
        host.tick(2);
        assertFalse(StackNbt.get(mon).getBoolean("Linked"), "the link drops after 15 ticks");
        assertEquals(new Vec3(0.5, 64, 0.5), p.position());

        // flying on a nearly flat battery: FPV ends with discharged
        drone.setPos(0.5, 70, 10.5);
        host.useOnEntity(p, drone);
        battery(mon, 5);
        host.tick(3);
        host.useItem(p);
        assertTrue(StackNbt.get(mon).getBoolean("Using"));
        host.tick(3);
        assertFalse(StackNbt.get(mon).getBoolean("Using"));
        assertEquals(text("tips.sbw_ew_addon.monitor.discharged"), host.actionBar(p));
        assertEquals(new Vec3(0.5, 64, 0.5), p.position());

        // a drone gone with its chunk ends the session after 40 ticks, linked still
        battery(mon, 100000);
        // FPV starts and the drone is removed as if its chunk unloaded. The session survives 40
        // ticks and ends on the 41st without dropping the link.
        host.useItem(p);
        drone.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        host.tick(40);
        assertTrue(StackNbt.get(mon).getBoolean("Using"));
        host.tick();
        assertFalse(StackNbt.get(mon).getBoolean("Using"));
        assertTrue(StackNbt.get(mon).getBoolean("Linked"));
        assertEquals(new Vec3(0.5, 64, 0.5), p.position());
    }
}
