/*
 * These tests cover the guided rocket and its heat flares. flying deploys the rocket from the
 * item, links the advanced monitor in slot 1 and starts piloting, so a test can go straight to
 * keys and ticks. Other tests call travel and baseTick on a bare rocket to pin exact speed, pitch
 * and animation rules. played counts sounds by path in the level's play log, and flares counts
 * flare entities around the rocket. The last test checks flare burn life in the air and on the
 * ground.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import host.GameHost;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The guided rocket: deployed, linked to an advanced monitor, flown, flared and detonated; its flight rules and its flares. */
class MissileRocketTest {
    /**
     * Only the path is matched, not the namespace, and the count covers everything played since
     * the level started. That is why the assertions expect running totals.
     */
    static long played(Level level, String sound) {
        return level.playedSounds().stream().filter(s -> s.sound().getLocation().getPath().equals(sound)).count();
    }

    /**
     * Flares are counted within 30 blocks of the rocket's box, which is enough to catch a fresh
     * release before it drifts away.
     */
    static int flares(GameHost host, GuidedRocketEntity rocket) {
        return host.overworld.getEntitiesOfClass(HeatFlareEntity.class, rocket.getBoundingBox().inflate(30), e -> true).size();
    }

    /** A rocket deployed at the player's feet, linked to a monitor in slot 1, moved to (x, y, z) and flown from the monitor. */
    static GuidedRocketEntity flying(GameHost host, ServerPlayer p, double x, double y, double z) {
        // Pitch 90 looks straight down, so using the item deploys the rocket at the player's feet.
        // The rocket is then found within 3 blocks.
        host.hold(p, new ItemStack(SbwEwAddon.GUIDED_ROCKET_ITEM.get()), 0);
        p.setXRot(90);
        host.useItem(p);
        host.tick();
        GuidedRocketEntity rocket = host.overworld.getEntitiesOfClass(GuidedRocketEntity.class, p.getBoundingBox().inflate(3), e -> true).get(0);
        host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 1);
        // Using the monitor on the rocket links them. The three ticks let the link settle before
        // the rocket is moved and the second use starts flying it.
        host.useOnEntity(p, rocket);
        host.tick(3);
        rocket.setPos(x, y, z);
        host.useItem(p);
        return rocket;
    }

    @Test
    void flyTheGuidedRocketReleaseFlaresAndDetonate() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Pilot");
        GuidedRocketEntity rocket = flying(host, p, 20.5, 66, 0.5);
        ItemStack monitor = p.getMainHandItem();
        host.tick();
        assertTrue(host.hudText().contains("Click to launch"), host.hudText().toString());
        // Before any throttle the nose is held straight up, at pitch -90.
        assertEquals(-90, rocket.getXRot());

        // Jump is the throttle. Ten held ticks bring the speed to 0.71, and thrust begins on the
        // ninth tick.
        host.holdKey(host.mc.options.keyJump, true);
        host.tick(10);
        host.holdKey(host.mc.options.keyJump, false);
        host.tick(); // the server applies the keys the client sent the tick before: 10 throttle ticks
        assertEquals(0.71, rocket.getRocketSpeed(), 1e-4);
        assertEquals(1, played(host.overworld, "rocket_ignition"));
        assertEquals(1, played(host.overworld, "rocket_thrust"), "thrust from tick 9 on, the sound once on entering it");
        assertEquals("thrust", StackNbt.get(monitor).getString("RocketState"));
        assertTrue(host.hudText().containsAll(java.util.List.of("Hull: 120 / 120", "Thrust")), host.hudText().toString());

        // One press releases 12 flares, plays one sound and sends the sound packet to the pilot. A
        // second press right away falls within the cooldown, so the sound count stays at 1.
        host.pressKey("key.sbw_ew_addon.release_flares");
        assertEquals(12, flares(host, rocket));
        assertEquals(1, played(host.overworld, "rocket_flares"));
        assertTrue(NetworkRegistry.log().contains("to_client sbw_ew_addon:flare_release_sound_packet -> Pilot"));
        host.pressKey("key.sbw_ew_addon.release_flares");
        assertEquals(1, played(host.overworld, "rocket_flares"), "cooldown");

        // After one tick of disruption the HUD shows the time left as "EMP: 3 s".
        rocket.applyEmpDisruption(GuidedRocketEntity.EMP_DISABLE_TICKS);
        host.tick();
        assertTrue(host.hudText().contains("EMP: 3 s"), host.hudText().toString());

        // The drone is about 12 blocks from the rocket's start, inside the 20-block hit radius
        // that is checked after detonation.
        DroneEntity vehicle = new DroneEntity(ModEntities.DRONE.get(), host.overworld);
        vehicle.setPos(20.5, 64, 12.5);
        host.overworld.addFreshEntity(vehicle);
        host.tick(GuidedRocketEntity.EMP_DISABLE_TICKS);
        assertTrue(rocket.isAlive() && rocket.getY() > 70, "the EMP'd rocket stays in the air " + rocket.position());
        float coast = rocket.getRocketSpeed();
        host.holdKey(host.mc.options.keyJump, true);
        host.tick(3);
        host.holdKey(host.mc.options.keyJump, false);
        assertTrue(rocket.getRocketSpeed() > coast, "throttle answers again " + coast + " -> " + rocket.getRocketSpeed());
        // Holding down for 70 ticks pitches the nose toward the ground. Thrust then drives it in,
        // with the wait capped at 300 ticks.
        host.holdKey(host.mc.options.keyDown, true); // nose down, then thrust: a dive into the ground
        host.tick(70);
        host.holdKey(host.mc.options.keyJump, true);
        for (int i = 0; i < 300 && rocket.isAlive(); i++) host.tick();
        host.holdKey(host.mc.options.keyJump, false);
        host.holdKey(host.mc.options.keyDown, false);
        assertFalse(rocket.isAlive(), rocket.position() + " " + rocket.getRocketSpeed() + " " + rocket.getXRot() + " " + rocket.getDeltaMovement());
        // After the detonation the pilot is back at the deploy spot and visible, and the monitor's
        // Using and Linked flags are cleared.
        assertEquals(new Vec3(0.5, 64, 0.5), p.position(), "the pilot's view returns");
        assertFalse(p.isInvisible());
        CompoundTag tag = StackNbt.get(monitor);
        assertFalse(tag.getBoolean("Using") || tag.getBoolean("Linked"));
        assertTrue(vehicle.isRemoved() || vehicle.getHealth() < vehicle.getMaxHealth(), "vehicles within 20 are hit " + rocket.position());
        // The crater must reach at least three blocks below the detonation point.
        BlockPos below = BlockPos.containing(rocket.position()).below(3);
        assertTrue(host.blockState(below).isAir(), "crater");
    }

    @Test
    void rocketSpeedStallAndBoomRules() {
        GameHost host = GameHost.start();
        host.join("Pilot");
        GuidedRocketEntity rocket = new GuidedRocketEntity(SbwEwAddon.GUIDED_ROCKET.get(), host.overworld);
        rocket.setPos(0.5, 100, 0.5);
        rocket.setXRot(0);
        host.overworld.addFreshEntity(rocket);
        // Without throttle, travel does not launch the rocket, and it forces the pitch to -90.
        rocket.travel();
        assertFalse(rocket.isLaunched());
        assertEquals(-90, rocket.getXRot(), "held nose up until the throttle");

        // The first throttled travel launches the rocket at 0.215. Eighty more reach MAX_SPEED.
        rocket.setUpInputDown(true);
        rocket.travel();
        assertTrue(rocket.isLaunched());
        assertEquals(0.215, rocket.getRocketSpeed(), 1e-5);
        for (int i = 0; i < 80; i++) rocket.travel();
        assertEquals(GuidedRocketEntity.MAX_SPEED, rocket.getRocketSpeed(), 1e-5);
        // Two base ticks above 2.85 play the sonic boom only once.
        rocket.baseTick();
        rocket.baseTick();
        assertEquals(1, played(host.overworld, "rocket_sonic_boom"), "once past 2.85");

        rocket.setUpInputDown(false);
        rocket.setDownInputDown(true);
        // One brake tick brings the speed down to 3.67 and shows the BRAKE animation.
        rocket.travel();
        assertEquals(3.67, rocket.getRocketSpeed(), 1e-4);
        assertEquals(GuidedRocketAnimation.BRAKE, rocket.getRocketAnimation());
        rocket.setDownInputDown(false);
        float pitch = rocket.getXRot();
        // A coasting tick applies drag and then a constant loss: 3.67 × 0.996 − 0.004 ≈ 3.6513.
        // The pitch stays as it is because the speed is above 1.05.
        rocket.travel();
        assertEquals(3.67 * 0.996 - 0.004, rocket.getRocketSpeed(), 1e-4);
        assertEquals(pitch, rocket.getXRot(), "no stall above 1.05");

        rocket.setDownInputDown(true);
        // Forty brake ticks take the speed to zero. The next free tick is below 0.42, so the nose
        // drops 2.6 degrees and the rocket starts to sink.
        for (int i = 0; i < 40; i++) rocket.travel();
        assertEquals(0, rocket.getRocketSpeed());
        rocket.setDownInputDown(false);
        pitch = rocket.getXRot();
        rocket.travel();
        assertEquals(pitch + 2.6F, rocket.getXRot(), 1e-4, "below 0.42 the nose drops 2.6 a tick");
        assertTrue(rocket.getDeltaMovement().y < 0, "and it sinks");

        // A zero duration is raised to one tick. While it lasts, the throttle input shows
        // EMP_DISABLED instead of launching.
        rocket.applyEmpDisruption(0);
        assertEquals(1, rocket.getEmpDisableTicks(), "at least one tick");
        rocket.setUpInputDown(true);
        rocket.travel();
        assertEquals(GuidedRocketAnimation.EMP_DISABLED, rocket.getRocketAnimation(), "no throttle under EMP");
    }

    @Test
    void flaresBurnFourToSixSecondsAndShorterOnTheGround() {
        GameHost host = GameHost.start();
        host.join("Pilot");
        HeatFlareEntity air = SbwEwAddon.HEAT_FLARE.get().create(host.overworld);
        HeatFlareEntity ground = SbwEwAddon.HEAT_FLARE.get().create(host.overworld);
        air.setPos(0.5, 200, 0.5);
        air.initBurnLife();
        ground.setPos(4.5, 64, 0.5);
        ground.initBurnLife();
        host.overworld.addFreshEntity(air);
        host.overworld.addFreshEntity(ground);
        // An airborne flare gets 240 to 360 ticks of burn life.
        assertTrue(air.getBurnLife() >= 240 && air.getBurnLife() <= 360, "" + air.getBurnLife());
        // The ground flare at y 64 is cut to 30–62 ticks within two ticks. It is gone 62 ticks
        // later, which is 64 in all. The air flare's longest life, 360, is reached after 296 more
        // ticks.
        host.tick(2);
        assertTrue(ground.getBurnLife() >= 30 && ground.getBurnLife() <= 62, "on the ground: " + ground.getBurnLife());
        host.tick(62);
        assertTrue(ground.isRemoved());
        assertFalse(air.isRemoved());
        host.tick(360 - 64);
        assertTrue(air.isRemoved());
    }
}
