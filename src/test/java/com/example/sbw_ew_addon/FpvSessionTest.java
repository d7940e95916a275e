/*
 * Tests the FPV session on an in-process GameHost: releasing heat flares and the cooldown kept in
 * the held stack's NBT, the parked ghost that ignores damage while a decoy body takes hits for it,
 * and ending the session on logout, dimension change, death and drone loss. Each test starts its
 * own host and drives players through joins, key presses, item use and ticks. It then reads the
 * result back through StackNbt, entity flags and the action bar. FpvFlightTest helpers set up a
 * flying pilot, and flareSounds counts logged packets, so a test compares it against a baseline
 * taken before the action.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import host.GameHost;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The FPV session around the flight: flares, the pilot's body and ghost, and login, death, dimension and drone loss. */
class FpvSessionTest {
    /** The action-bar gates (one a player) outlive a game and run on wall-clock time: a test starts with them open. */
    @BeforeEach
    void openTipGate() { ActionBarTips.clearGate(); }

    /**
     * Resolves a translation key to the text the player sees, so assertions compare shown strings
     * rather than keys.
     */
    static String text(String key) { return Component.translatable(key).getString(); }

    /**
     * The network log only grows, so this count is cumulative: callers take a baseline first and
     * expect the baseline plus the number of new releases.
     */
    static long flareSounds() { return NetworkRegistry.log().stream().filter(l -> l.contains("flare_release_sound_packet")).count(); }

    @Test
    void heatFlaresThenCooldown() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Pilot");
        // From here on the stack in the pilot's main hand holds the FlareCooldown counter read
        // below.
        AdvancedDroneEntity drone = FpvFlightTest.flying(host, p, 20.5, 70, 20.5);
        host.tick();
        long sounds = flareSounds();
        host.pressKey(ClientModEvents.RELEASE_FLARES);
        // One press puts ten flares within 8 blocks of the drone but sends a single sound packet,
        // not one per flare.
        assertEquals(10, host.overworld.getEntitiesOfClass(HeatFlareEntity.class, drone.getBoundingBox().inflate(8), e -> true).size());
        assertEquals(sounds + 1, flareSounds());
        host.tick();
        // One tick has passed since the release, so the counter has already ticked down from at
        // most 600; the range 591 to 600 allows for that tick.
        int cool = StackNbt.get(p.getMainHandItem()).getInt("FlareCooldown");
        assertTrue(cool > 590 && cool <= 600, "cooldown " + cool);
        host.pressKey(ClientModEvents.RELEASE_FLARES);
        assertEquals(sounds + 1, flareSounds(), "a second press inside the cooldown does nothing");
        // The drone's own release call is refused too, so the cooldown applies to the entity and
        // not just to the key.
        assertFalse(drone.tryReleaseHeatFlares());
        // 600 more ticks bring the counter to exactly zero, not below it.
        host.tick(600);
        assertEquals(0, StackNbt.get(p.getMainHandItem()).getInt("FlareCooldown"));
        host.pressKey(ClientModEvents.RELEASE_FLARES);
        // Read from the drone this time: a release after the cooldown starts a fresh one above
        // 590.
        assertTrue(drone.getFlareCooldown() > 590, "released again after the cooldown");
    }

    @Test
    void bodyCanBeHurtGhostCannot() {
        GameHost host = GameHost.start();
        // The third argument is the creative flag, off here, so health and damage apply to the
        // pilot.
        ServerPlayer p = host.join("Pilot", 0, false);
        ServerPlayer foe = host.join("Foe");
        host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_DRONE_ITEM.get()), 0);
        AdvancedDroneEntity drone = FpvFlightTest.deploy(host, p);
        ItemStack mon = host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 1);
        FpvFlightTest.battery(mon, 100000);
        // The monitor is linked to the drone, the drone is moved 30 blocks away, and the monitor
        // is used to enter FPV, which parks the pilot as a ghost.
        host.useOnEntity(p, drone);
        host.tick(3);
        drone.setPos(30.5, 70, 0.5);
        host.useItem(p);
        host.tick();
        assertTrue(AdvancedDroneChunkLoader.isCastratedFpvGhost(p));
        foe.teleportTo(30.5, 66, 1.5);
        assertFalse(host.attack(foe, p), "the parked ghost takes no damage");
        assertEquals(20, p.getHealth());
        // A gravity-free missile starts 3 blocks west at 2 blocks a tick, so within 3 ticks it
        // must cross the ghost's X, and it is still alive afterwards.
        var missile = com.atsuishio.superbwarfare.init.ModEntities.IGLA_MISSILE.get().create(host.overworld);
        missile.setPos(p.getX() - 3, p.getY(), p.getZ());
        missile.setDeltaMovement(2, 0, 0);
        missile.setNoGravity(true);
        host.overworld.addFreshEntity(missile);
        host.tick(3);
        assertTrue(missile.isAlive() && missile.getX() > p.getX(), "a projectile passes through the ghost");
        assertEquals(20, p.getHealth());

        // The decoy that stands in for the body is found through the UUID stored on the monitor.
        Entity decoy = host.overworld.getEntity(StackNbt.get(mon).getUUID("PilotDecoyUUID"));
        decoy.hurt(decoy.damageSources().generic(), 6);
        assertEquals(text("tips.sbw_ew_addon.monitor.decoy_hit"), host.actionBar(p));
        // The decoy hit ends the session: the pilot is put back at the body spot, the monitor's
        // Using flag is cleared and the decoy is removed.
        assertEquals(new Vec3(0.5, 64, 0.5), p.position());
        // Worked number: 6 damage on the decoy becomes 3 on the pilot, so 20 drops to 17.
        assertEquals(17, p.getHealth(), 0.01, "the first hit of a park lands at half");
        assertFalse(StackNbt.get(mon).getBoolean("Using"));
        assertTrue(decoy.isRemoved());

        // a downed pilot is thrown out of FPV
        p.invulnerableTime = 0;
        host.useItem(p);
        host.tick();
        assertTrue(StackNbt.get(mon).getBoolean("Using"));
        // Health is set to zero directly, and within 10 ticks the monitor leaves FPV and the
        // invisibility FPV gave is gone.
        p.setHealth(0);
        host.tick(10);
        assertFalse(StackNbt.get(mon).getBoolean("Using"));
        assertFalse(p.isInvisible());
    }

    @Test
    void sessionAcrossLogoutDeathDimensionAndDroneLoss() {
        GameHost host = GameHost.start();
        ServerPlayer other = host.join("Host");
        other.setInvisible(true); // a potion's invisibility, no FPV
        ServerPlayer p = host.join("Pilot");
        FpvFlightTest.flying(host, p, 20.5, 70, 20.5);
        host.tick();
        // FPV makes the pilot invisible, which the teardown checks below rely on.
        assertTrue(p.isInvisible());
        host.leave(p);
        assertEquals(new Vec3(0.5, 64, 0.5), p.position(), "logout puts the pilot back at the body");
        // Logout clears every piece of session state: invisibility, ghost tracking and the
        // PilotBodyX body record on the held stack, and no decoy is left within 64 blocks.
        assertFalse(p.isInvisible() || FpvGhostTracker.isGhost(p) || StackNbt.get(p.getMainHandItem()).contains("PilotBodyX"));
        assertTrue(host.overworld.getEntitiesOfClass(PilotDecoyEntity.class, p.getBoundingBox().inflate(64), e -> true).isEmpty());

        ServerPlayer q = host.join("Second");
        AdvancedDroneEntity drone = FpvFlightTest.flying(host, q, 20.5, 70, 40.5);
        host.tick();
        // Moving to the Nether mid-flight ends the session, clearing Using, the body record,
        // invisibility and noPhysics.
        host.changeDimension(q, GameHost.NETHER, new Vec3(0.5, 80, 0.5));
        CompoundTag tag = StackNbt.get(q.getMainHandItem());
        assertFalse(tag.getBoolean("Using") || tag.contains("PilotBodyX") || q.isInvisible() || q.noPhysics);

        host.changeDimension(q, GameHost.OVERWORLD, new Vec3(0.5, 64, 0.5));
        // Back in the overworld the monitor is still linked, so one use re-enters FPV.
        host.useItem(q);
        host.tick();
        assertTrue(q.isInvisible());
        host.kill(q);
        // The respawned player is a new object, so the checks run on q2, and no decoy may stay
        // behind near the drone.
        ServerPlayer q2 = host.respawn(q);
        host.tick();
        assertFalse(q2.isInvisible() || FpvGhostTracker.isGhost(q2) || q2.noPhysics);
        assertTrue(host.overworld.getEntitiesOfClass(PilotDecoyEntity.class, drone.getBoundingBox().inflate(100), e -> true).isEmpty());

        // a drone killed unlinks its monitors; one unloaded with its chunk does not
        ItemStack mon = host.hold(other, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 2);
        // The drone's controller and link flags are cleared so it is unclaimed when the other
        // player links the slot-2 monitor to it.
        drone.getEntityData().set(AdvancedDroneEntity.CONTROLLER, "none");
        drone.getEntityData().set(AdvancedDroneEntity.LINKED, false);
        host.useOnEntity(other, drone);
        // Unloading with its chunk does not count as a loss: the linked monitor keeps Linked after
        // the tick.
        drone.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        host.tick();
        assertTrue(StackNbt.get(mon).getBoolean("Linked"));
        AdvancedDroneEntity second = new AdvancedDroneEntity(SbwEwAddon.ADVANCED_DRONE.get(), host.overworld);
        second.setPos(5.5, 64, 5.5);
        host.overworld.addFreshEntity(second);
        host.hold(other, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 3);
        host.useOnEntity(other, second);
        // Killing the second drone unlinks only the monitor linked to it and reports the loss,
        // while the slot-2 monitor tied to the unloaded drone stays linked.
        second.kill();
        host.tick();
        assertFalse(StackNbt.get(other.getMainHandItem()).getBoolean("Linked"));
        assertEquals(text("tips.sbw_ew_addon.drone_lost_ew"), host.actionBar(other));
        assertTrue(StackNbt.get(mon).getBoolean("Linked"));
        host.tick(20);
        // The Host's potion invisibility is left alone by all of this drone-loss handling.
        assertTrue(other.isInvisible());

        // one destroyed unlinks its controller's monitor, not one in the other hand linked to another drone
        AdvancedDroneEntity third = new AdvancedDroneEntity(SbwEwAddon.ADVANCED_DRONE.get(), host.overworld);
        third.setPos(6.5, 64, 6.5);
        host.overworld.addFreshEntity(third);
        ItemStack thirdMon = host.hold(other, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 4);
        host.useOnEntity(other, third);
        other.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, mon);
        // No tick follows the hit, so the controller's monitor is unlinked during hurt itself; the
        // off-hand monitor, linked to another drone, is not touched.
        third.hurt(third.damageSources().generic(), 1000);
        assertFalse(StackNbt.get(thirdMon).getBoolean("Linked"));
        assertTrue(StackNbt.get(mon).getBoolean("Linked"));
    }
}
