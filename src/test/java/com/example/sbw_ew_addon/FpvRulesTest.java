/*
 * Pins down the numbers the FPV jobs depend on. One test flies a drone hands-off and with jump or
 * forward held, first with plain and then with quad props, and checks the top speeds seen. Another
 * reads AdvancedMonitorSignals directly as a table of distances and modes. A third gives
 * restorePilotBody bad body coordinates or a bad facing in a hand-built tag.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import host.GameHost;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The rules the FPV jobs rest on: flight caps, signal by distance, restoring the pilot's body. */
class FpvRulesTest {
    /** Holds a key for the given ticks and returns the drone's top vertical and horizontal speeds seen. */
    static double[] hold(GameHost host, AdvancedDroneEntity drone, net.minecraft.client.KeyMapping key, int ticks) {
        // Samples after every tick, so each value is the largest velocity reached over the hold,
        // not the speed at its end.
        double vy = 0, h = 0;
        host.holdKey(key, true);
        for (int i = 0; i < ticks; i++) {
            host.tick();
            vy = Math.max(vy, drone.getDeltaMovement().y);
            h = Math.max(h, drone.getDeltaMovement().horizontalDistance());
        }
        host.holdKey(key, false);
        return new double[] {vy, h};
    }

    @Test
    void flightCapsWithAndWithoutQuadProps() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Pilot");
        AdvancedDroneEntity drone = FpvFlightTest.flying(host, p, 0.5, 80, 0.5);
        // After 21 settling ticks the height must stay within 0.001 over the next 40 with no key
        // held.
        host.tick(21);
        double y = drone.getY();
        host.tick(40);
        assertEquals(y, drone.getY(), 1e-3, "hands-off hover holds its height");
        double[] plain = hold(host, drone, host.mc.options.keyJump, 30);
        double[] plainFwd = hold(host, drone, host.mc.options.keyUp, 80);
        // Quad props are switched on by writing the synced flag directly, followed by 40 ticks to
        // settle before measuring again.
        drone.getEntityData().set(AdvancedDroneEntity.QUAD_PROPS, true);
        host.tick(40);
        double[] quad = hold(host, drone, host.mc.options.keyJump, 30);
        double[] quadFwd = hold(host, drone, host.mc.options.keyUp, 80);
        // The top upward speed is the climb cap less one tick of gravity: 0.42 - 0.06 = 0.36
        // plain, and 0.52 - 0.06 = 0.46 with quad props.
        assertEquals(0.42 - 0.06, plain[0], 1e-6, "climb cap, less gravity");
        assertEquals(0.52 - 0.06, quad[0], 1e-6, "climb cap with quad props, less gravity");
        // After 80 ticks forward, plain props must top out above 0.5 and at most 0.95 per tick,
        // and quad props more than 0.1 faster.
        assertTrue(plainFwd[1] > 0.5 && plainFwd[1] <= 0.95, "forward speed under the plain cap: " + plainFwd[1]);
        assertTrue(quadFwd[1] > plainFwd[1] + 0.1, "quad props fly faster: " + quadFwd[1]);
        host.tick(20);
        // With no up or down key, vertical speed stays within 0.52 × 0.4 = 0.208 per tick.
        assertTrue(Math.abs(drone.getDeltaMovement().y) <= 0.52 * 0.4 + 1e-6, "altitude hold without up/down");
    }

    @Test
    void signalByDistance() {
        // In mode 1 the signal is clean to 320 (5 bars, state 0). State 1 starts at 321, and 480
        // gives 3 bars, state 2 and static 0.4. 592 gives state 3, 639.9 keeps 1 bar, and 640 cuts
        // to 0 bars with full static.
        assertEquals(5, AdvancedMonitorSignals.signalBars(320, 1));
        assertEquals(0, AdvancedMonitorSignals.distSignalState(320, 1));
        assertEquals(1, AdvancedMonitorSignals.distSignalState(321, 1));
        assertEquals(3, AdvancedMonitorSignals.signalBars(480, 1));
        assertEquals(2, AdvancedMonitorSignals.distSignalState(480, 1));
        assertEquals(3, AdvancedMonitorSignals.distSignalState(592, 1));
        assertEquals(1, AdvancedMonitorSignals.signalBars(639.9, 1));
        assertEquals(0, AdvancedMonitorSignals.signalBars(640, 1));
        assertEquals(1.0f, AdvancedMonitorSignals.distStaticIntensity(640, 1));
        assertEquals(0.4f, AdvancedMonitorSignals.distStaticIntensity(480, 1), 1e-6);
        // Mode 0 already cuts at 320 and mode 2 stays clean to 640. The energy cost clamps the
        // mode: 7 costs like mode 2 (6), and -1 costs like mode 0 (1).
        assertEquals(3, AdvancedMonitorSignals.distSignalState(320, 0), "eco cuts at 320");
        assertEquals(5, AdvancedMonitorSignals.signalBars(640, 2), "max is clean to 640");
        assertEquals(6, AdvancedMonitorSignals.energyCostPerTick(7), "modes past 2 are max");
        assertEquals(1, AdvancedMonitorSignals.energyCostPerTick(-1));
    }

    @Test
    void restoringTheBodyRefusesBadCoordinates() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Pilot");
        p.teleportTo(5, 70, 5);
        p.setInvisible(true);
        p.noPhysics = true;
        // NaN, infinity and 30,000,000 on x each leave the player where they stand. Either way the
        // saved keys are removed and the invisible and noPhysics flags are cleared. Invisibility
        // is set again for the next case.
        for (double bad : new double[] {Double.NaN, Double.POSITIVE_INFINITY, 30_000_000}) {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("PilotBodyX", bad);
            tag.putDouble("PilotBodyY", 64);
            tag.putDouble("PilotBodyZ", 0);
            tag.putFloat("PilotBodyYRot", 10);
            SbwEwAddon.restorePilotBody(p, tag);
            assertEquals(new Vec3(5, 70, 5), p.position(), "not moved for " + bad);
            assertFalse(tag.contains("PilotBodyX") || tag.contains("PilotBodyYRot"));
            assertFalse(p.isInvisible() || p.noPhysics);
            p.setInvisible(true);
        }
        CompoundTag tag = new CompoundTag();
        tag.putDouble("PilotBodyX", -3.5);
        tag.putDouble("PilotBodyY", 64);
        tag.putDouble("PilotBodyZ", 7.5);
        // Valid coordinates with a NaN facing: the player is moved, the yaw becomes 0, and
        // no-gravity and the park flag are cleared.
        tag.putFloat("PilotBodyYRot", Float.NaN);
        tag.putBoolean("FpvParkActive", true);
        p.setNoGravity(true);
        SbwEwAddon.restorePilotBody(p, tag);
        assertEquals(new Vec3(-3.5, 64, 7.5), p.position());
        assertEquals(0, p.getYRot(), "a bad facing becomes 0");
        assertFalse(p.isInvisible() || p.isNoGravity() || tag.contains("FpvParkActive"));
    }
}
