/*
 * Server-side tests of the drone interceptor in the InterceptorWorld fixture. A tap parks the
 * spy's view on a piloted radio drone, drains the fitted battery every tick and warns the pilot.
 * It ends on a second use, when the item is stowed, when the battery empties, when the drone is
 * destroyed or when it goes out of range. The hack minigame can take the drone from its pilot.
 * State is read from the interceptor's NBT through tag(), from the pilot monitor's NBT and from
 * action-bar text. clickAfterLeaving plays the minigame by watching the marker and zone each tick
 * and clicking a chosen number of ticks after the marker leaves the zone.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The drone interceptor: tapping a drone's video, losing the feed, hacking the drone, and the rules they rest on. */
class InterceptorJobsTest extends InterceptorWorld {
    /**
     * The spot where the spy's and pilot's bodies stand; each session end is checked by the body
     * returning here.
     */
    static final Vec3 BODY = new Vec3(0.5, 64, 0.5);

    @Test
    void interceptingTapsTheFeedDrainsTheBatteryAndStops() {
        world(false);
        host.useItem(spy);
        // With no battery fitted the use is refused.
        assertEquals(text("tips.sbw_ew_addon.interceptor.no_power"), host.actionBar(spy));
        fitBattery(1000);
        assertEquals(1000, DroneInterceptorItem.getBatteryEnergy(icp));

        host.useItem(spy);
        // The tip carries the distance from the body to the drone.
        assertEquals(text("tips.sbw_ew_addon.interceptor.linked", BODY.distanceTo(drone.position())), host.actionBar(spy));
        assertTrue(tag().getBoolean("Observing"));
        assertEquals(drone.getStringUUID(), tag().getString("ObservedDrone"));
        assertEquals(0.82f, tag().getFloat("InterceptNoise"));
        // The spy's position moves to the drone's x of 40.5 while the body is parked.
        assertEquals(40.5, spy.getX(), 1e-9, "the view is parked on the drone");
        assertTrue(spy.isInvisible());
        host.tick(3);
        // Worked number: 3 ticks at 100 FE a tick take 1000 down to 700.
        assertEquals(700, DroneInterceptorItem.getBatteryEnergy(icp));
        float dist = tag().getFloat("HudDist");
        // HudDist is the distance from the body to the drone position stored in PosX, PosY and
        // PosZ.
        assertEquals(BODY.distanceTo(new Vec3(tag().getDouble("PosX"), tag().getDouble("PosY"), tag().getDouble("PosZ"))), dist, 1e-3);
        assertTrue(StackNbt.get(monitor).getBoolean("InterceptWarn"), "the pilot is warned");
        // The pilot's monitor is warned with the same distance the spy sees.
        assertEquals(dist, StackNbt.get(monitor).getFloat("InterceptWarnDist"), 1e-3);
        assertTrue(host.mc.gameRenderer.getMainCamera().getPosition().distanceTo(host.clientCopy(drone).position()) < 0.3, "the client's camera rides the drone");
        float yaw = host.mc.player.getYRot();
        host.mc.player.turn(40, 0);
        assertEquals(yaw, host.mc.player.getYRot(), "the mouse does not turn the spy");
        assertTrue(host.hudText().containsAll(java.util.List.of(text("hud.sbw_ew_addon.interceptor.observing"),
                String.format("%.0fm", dist), text("hud.sbw_ew_addon.interceptor.hack_prompt", "Y"))));

        host.useItem(spy);
        assertEquals(text("tips.sbw_ew_addon.interceptor.stopped"), host.actionBar(spy));
        assertFalse(tag().getBoolean("Observing"));
        assertEquals(BODY, spy.position());
        assertFalse(spy.isInvisible());
        host.tick();
        // A stopped session does not drain, so the battery stays at 700 after a tick.
        assertEquals(700, DroneInterceptorItem.getBatteryEnergy(icp));

        host.useItem(spy);
        host.select(spy, 1);
        host.tick();
        // Selecting another hotbar slot stows the interceptor and ends the session.
        assertEquals(text("tips.sbw_ew_addon.interceptor.stowed"), host.actionBar(spy));
        assertFalse(tag().getBoolean("Observing"));
        assertEquals(BODY, spy.position());

        host.select(spy, 0);
        intercept();
        host.tick(6);
        // Worked number: 700 FE at 100 a tick lasts 7 ticks, one in intercept and six here, and
        // the session is still running at zero.
        assertEquals(0, DroneInterceptorItem.getBatteryEnergy(icp));
        assertTrue(tag().getBoolean("Observing"));
        host.tick();
        // The end comes on the next tick, with the no_power tip.
        assertEquals(text("tips.sbw_ew_addon.interceptor.no_power"), host.actionBar(spy), "an empty battery ends the session");
        assertFalse(tag().getBoolean("Observing"));
    }

    @Test
    void aDestroyedDroneRunsTheFailureTimelineThenCutsTheSession() {
        world(true);
        intercept();
        drone.kill();
        host.tick();
        assertTrue(tag().getBoolean("InterceptFail"));
        assertEquals("destroyed", tag().getString("InterceptFailReason"));
        // The failure timeline starts on the tick of the kill: reason destroyed, tick count 1, and
        // a jam warning sound.
        assertEquals(1, tag().getInt("InterceptFailTicks"));
        assertTrue(played(ModSounds.JAM_WARNING.get()));
        host.tick(28);
        assertFalse(tag().contains("InterceptJamTime"));
        // Through tick 29 there is no jam timer yet and no signal-lost sound.
        assertFalse(played(ModSounds.SIGNAL_LOST.get()));
        host.tick();
        assertEquals(14, tag().getInt("InterceptJamTime"), "set to 15 at tick 30 and counted down in the same tick");
        assertTrue(played(ModSounds.SIGNAL_LOST.get()));
        assertTrue(host.hudText().contains(text("hud.sbw_ew_addon.interceptor.err_signal")));
        // First the HUD shows the signal error without the camera-offline blackout.
        assertFalse(host.hudText().contains(text("hud.sbw_ew_addon.interceptor.camera_offline")));
        host.tick(2);
        assertTrue(host.hudText().contains(text("hud.sbw_ew_addon.interceptor.camera_offline")), "blackout from jam time 12");
        host.tick(12);
        // Worked timing: jam time 14 at tick 30, 12 two ticks later, 0 after twelve more, and the
        // session is still running.
        assertTrue(tag().getBoolean("Observing"));
        host.tick();
        // The next tick cuts the session and returns the spy to the body.
        assertEquals(text("tips.sbw_ew_addon.interceptor.signal_cut"), host.actionBar(spy));
        assertFalse(tag().getBoolean("Observing"));
        assertFalse(tag().contains("InterceptFail"));
        assertEquals(BODY, spy.position());
    }

    /** Ticks until the marker has been out of the zone for exactly {@code out} ticks after being in it (same zone, no lock), then clicks. */
    void clickAfterLeaving(int out) {
        // gone stays at -1 until the marker has been seen inside the zone; the loop gives up after
        // 600 ticks.
        for (int i = 0, gone = -1; i < 600 && gone != out; i++) {
            // The zone is sampled before the tick so that a zone that moves during it is detected.
            float z0 = tag().getFloat("HackZone");
            host.tick();
            CompoundTag t = tag();
            float m = t.getFloat("HackMarker"), z = t.getFloat("HackZone");
            // A moved zone or an active lock restarts the wait, so the count only covers the same
            // zone with no lock.
            if (z != z0 || t.getInt("HackLock") > 0) gone = -1;
            else if (m >= z && m <= z + t.getFloat("HackZoneW")) gone = 0;
            else if (gone >= 0) gone++;
        }
        // The swing is cancelled and sent as a hack click instead.
        assertFalse(host.swing(spy), "the attack is cancelled and sent as a hack click");
        host.tick();
    }

    @Test
    void hackingTakesTheDroneFromItsPilot() {
        world(true);
        intercept();
        // The hack key starts the minigame on the observed drone.
        host.pressKey(ClientModEvents.HACK_DRONE);
        host.tick();
        assertEquals(text("tips.sbw_ew_addon.hack.started"), host.actionBar(spy));
        assertTrue(tag().getBoolean("HackActive"));
        // Progress starts at 0 of 10, and the 120-second default shows 1:59 one tick in.
        assertTrue(host.hudText().containsAll(java.util.List.of(text("hud.sbw_ew_addon.interceptor.hack_title", 0, 10), "1:59")));
        for (int i = 1; i <= 10; i++) {
            // Before each click progress equals the clicks so far; it is not checked before the
            // tenth, which ends the hack.
            if (i < 10) assertEquals(i - 1, tag().getInt("HackProgress"));
            clickAfterLeaving(0);
        }
        assertEquals(text("tips.sbw_ew_addon.hack.success"), host.actionBar(spy));
        assertEquals(text("tips.sbw_ew_addon.hack.victim"), host.actionBar(pilot));
        assertFalse(tag().getBoolean("Observing"));
        assertEquals(BODY, spy.position());
        CompoundTag m = StackNbt.get(monitor);
        assertFalse(m.getBoolean("Linked"));
        assertFalse(m.getBoolean("Using"));
        assertEquals(BODY, pilot.position(), "the pilot's view returns to the body");
        // A successful hack clears the drone's controller, unlinks the pilot's monitor and ends
        // both views.
        assertEquals("none", drone.getEntityData().get(DroneEntity.CONTROLLER));
        // SoftLanding makes the uncontrolled drone glide down instead of dropping.
        assertTrue(drone.getPersistentData().getBoolean("SoftLanding"));
        double y = drone.getY();
        host.tick(20);
        assertTrue(drone.getY() < y - 1, "the drone glides down");
    }

    @Test
    void clicksCountInTheWindowThePingAllowsAMissLocksClicksAndRangeAborts() {
        world(true);
        intercept();
        host.pressKey(ClientModEvents.HACK_DRONE);
        clickAfterLeaving(1);
        assertEquals(1, tag().getInt("HackProgress"), "at 0 ms the marker of a tick ago still counts");
        clickAfterLeaving(0);
        assertEquals(2, tag().getInt("HackProgress"));
        // Worked number: the miss takes progress from 2 to 1 and sets an 11-tick lock.
        clickAfterLeaving(3);
        assertEquals(1, tag().getInt("HackProgress"), "three ticks ago is too old at 0 ms: a miss loses a point");
        assertEquals(11, tag().getInt("HackLock"));
        assertFalse(tag().getBoolean("HackFeedbackOk"));
        host.swing(spy);
        host.tick();
        // The click during the lock changes nothing.
        assertEquals(1, tag().getInt("HackProgress"), "clicks are ignored while locked");
        // 150 ms of latency widens the accepted history, so a click three ticks late now counts.
        spy.connection.setLatency(150);
        clickAfterLeaving(3);
        assertEquals(2, tag().getInt("HackProgress"), "at 150 ms eight ticks of history count");

        // Moving the drone to x 170.5 takes it past the 150 that the too_far tip reports.
        drone.setPos(170.5, 80, 0.5);
        host.tick();
        assertEquals(text("tips.sbw_ew_addon.hack.out_of_range"), host.actionBar(spy));
        assertFalse(tag().contains("HackActive"));
        // Only the hack is aborted; the video tap keeps running.
        assertTrue(tag().getBoolean("Observing"), "the feed outlives the hack");
        host.pressKey(ClientModEvents.HACK_DRONE);
        host.tick();
        // A new hack is refused while the drone is out of range.
        assertEquals(text("tips.sbw_ew_addon.hack.too_far", 150), host.actionBar(spy));
        assertFalse(tag().contains("HackActive"));
    }

    @Test
    void onlyAPilotedRadioDroneInTheAirAndInRangeIsTaken() {
        world(true);
        // 240 blocks out is beyond the 200 range in the tooltip, so nothing can be targeted.
        drone.setPos(240.5, 80, 0.5);
        host.useItem(spy);
        assertEquals(text("tips.sbw_ew_addon.interceptor.no_target"), host.actionBar(spy));

        drone.setPos(40.5, 65, 0.5);
        drone.setDownInputDown(true);
        // The drone flies down for at most 100 ticks until it is on the ground.
        for (int i = 0; i < 100 && !drone.onGround(); i++) host.tick();
        assertTrue(drone.onGround());
        host.useItem(spy);
        assertEquals(text("tips.sbw_ew_addon.interceptor.no_target"), host.actionBar(spy), "a landed drone is no target");

        drone.setDownInputDown(false);
        drone.setPos(40.5, 80, 0.5);
        // A nearer airborne drone with no pilot is added to check that target choice skips it.
        AdvancedDroneEntity idle = spawnDrone(20.5); // airborne and nearer, with no pilot
        host.tick(2);
        FiberOpticCable.setLinkMode(monitor, FiberOpticCable.MODE_FIBER);
        FiberOpticCable.set(monitor, new ItemStack(SbwEwAddon.FIBER_OPTIC_CABLE.get(), 10));
        host.useItem(spy);
        // A monitor on fibre makes the piloted drone immune to interception.
        assertEquals(text("tips.sbw_ew_addon.interceptor.fiber_immune"), host.actionBar(spy));
        FiberOpticCable.set(monitor, ItemStack.EMPTY);
        host.useItem(spy);
        // Once the cable is removed the piloted drone is chosen even though the idle one is
        // nearer.
        assertEquals(drone.getStringUUID(), tag().getString("ObservedDrone"), "the piloted drone, past the nearer idle one");
        host.useItem(spy);
        idle.discard();

        host.sneak(pilot, true);
        host.tick();
        // Sneak plus use on the drone unlinks the pilot's monitor, leaving no radio link to tap.
        host.useOnEntity(pilot, drone);
        host.sneak(pilot, false);
        host.useItem(spy);
        assertEquals(text("tips.sbw_ew_addon.interceptor.no_target"), host.actionBar(spy), "an unlinked drone is no target");

        AdvancedDroneEntity own = spawnDrone(-20.5);
        // The spy now flies their own drone from a monitor in slot 1.
        fly(spy, own, 1);
        host.give(spy, icp.copy());
        // One interceptor is taken from hotbar slot 0 into the off hand, because the main hand
        // holds the monitor.
        spy.setItemInHand(InteractionHand.OFF_HAND, spy.getInventory().getItem(0).split(1));
        host.tick();
        host.useItem(spy, InteractionHand.OFF_HAND);
        // An interceptor cannot be used while its holder is in FPV.
        assertEquals(text("tips.sbw_ew_addon.interceptor.busy_fpv"), host.actionBar(spy));
    }

    @Test
    void aHackRunsOutOfTimeAndASessionDropsOutOfRange() {
        world(true);
        intercept();
        // Worked number: 30 seconds at 20 ticks a second is 600 ticks, so after the press and 599
        // ticks one tick is left; the finally block restores 120 for other tests.
        ModConfigs.COMMON.hackSeconds.set(30);
        try {
            host.pressKey(ClientModEvents.HACK_DRONE);
            host.tick(599);
            assertEquals(1, tag().getInt("HackTicks"));
            host.tick();
        } finally {
            ModConfigs.COMMON.hackSeconds.set(120);
        }
        assertEquals(text("tips.sbw_ew_addon.hack.timeout"), host.actionBar(spy));
        assertFalse(tag().contains("HackActive"));
        drone.setPos(240.5, 80, 0.5);
        host.tick();
        // Moving out of range ends the tap with reason range.
        assertEquals("range", tag().getString("InterceptFailReason"));
    }
}
