/*
 * Plays the EMP gun end to end in a GameHost: charging by holding use, firing on release, chaining
 * to nearby drones, the warning and strike on a drone's pilot, the rocket case, the battery menu
 * and tooltip, and the client's HUD, sound, beam and arm pose. The static helpers build armed
 * guns, spawn entities, aim the shooter and read counters such as the logged beam packets and the
 * client's beam list. Counters are read before an action and compared after, so each check
 * measures only what that action added.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.mojang.blaze3d.vertex.BufferUploader;
import host.GameHost;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The EMP gun: charge and fire, the chain, the pilot's side, the gun's battery menu, what the shooter sees and hears. */
class EmpGunJobsTest {
    /** The action-bar gates (one a player) outlive a game and run on wall-clock time: a test starts with them open. */
    @BeforeEach
    void openTipGate() { ActionBarTips.clearGate(); }

    /**
     * Resolves a translation key with its arguments to the plain string the player sees, so
     * messages can be compared as text.
     */
    static String text(String key, Object... args) { return Component.translatable(key, args).getString(); }

    /**
     * A new EMP gun with a battery holding the given FE; 10,000 covers one 8,000 FE shot, while
     * 7,999 is one short.
     */
    static ItemStack gun(int fe) {
        ItemStack gun = new ItemStack(SbwEwAddon.EMP_GUN.get());
        EmpGunItem.setBattery(gun, JammerJobsTest.battery(fe));
        return gun;
    }

    /**
     * Creates, places at yaw and pitch 0 and adds the entity to the overworld; it does not check
     * whether create returned null or the add succeeded.
     */
    static <T extends Entity> T spawn(GameHost host, EntityType<T> type, double x, double y, double z) {
        T e = type.create(host.overworld);
        e.moveTo(x, y, z, 0, 0);
        host.overworld.addFreshEntity(e);
        return e;
    }

    static DroneEntity drone(GameHost host, double x, double y, double z) {
        return spawn(host, ModEntities.DRONE.get(), x, y, z);
    }

    /** The first (local) player, in survival, at the given spot looking along +Z. */
    static ServerPlayer shooter(GameHost host, double x, double z) {
        ServerPlayer p = host.join("Shooter", 0, false);
        p.moveTo(x, 64, z, 0, 0);
        return p;
    }

    /** Turns the player's eyes onto the middle of the entity. */
    static void aimAt(ServerPlayer p, Entity e) {
        // Yaw is -atan2(dx, dz) and pitch -atan2(dy, horizontal distance): a target straight ahead
        // on +Z gives yaw 0, and one above the eyes gives a negative pitch, which looks up.
        Vec3 d = e.position().add(0, e.getBbHeight() / 2, 0).subtract(p.getEyePosition());
        p.setYRot((float) Math.toDegrees(-Math.atan2(d.x, d.z)));
        p.setXRot((float) Math.toDegrees(-Math.atan2(d.y, Math.hypot(d.x, d.z))));
    }

    static long beamPackets() {
        // Counts every emp_beam_packet line logged so far; callers subtract an earlier count to
        // get the packets one action sent.
        return NetworkRegistry.log().stream().filter(l -> l.contains("emp_beam_packet")).count();
    }

    /** The styles of the beams the client is showing (0 shot, 1 arc or chain). */
    static List<Byte> clientBeamStyles() throws Exception {
        // BEAMS is private and static in EmpBeamClientFx, so reflection reads it, and then each
        // entry's style field.
        Field f = EmpBeamClientFx.class.getDeclaredField("BEAMS");
        f.setAccessible(true);
        List<Byte> out = new ArrayList<>();
        for (Object beam : (List<?>) f.get(null)) {
            Field style = beam.getClass().getDeclaredField("style");
            style.setAccessible(true);
            out.add((Byte) style.get(beam));
        }
        return out;
    }

    static long sounds(GameHost host, net.minecraft.sounds.SoundEvent sound) {
        // Counts the recorded plays of one sound event in the overworld.
        return host.overworld.playedSounds().stream().filter(s -> s.sound() == sound).count();
    }

    @Test
    void chargeAndFireDownsTheDrone() throws Exception {
        GameHost host = GameHost.start();
        ServerPlayer p = shooter(host, 0, 0);
        ItemStack gun = host.hold(p, gun(10_000));
        DroneEntity d = drone(host, 0, 65.4, 30);
        host.holdUse(p, 46);
        // After 46 ticks of holding use the player has seen charge progress at 11% and 88% and
        // then ready.
        assertTrue(host.messages(p).containsAll(List.of(text("tips.sbw_ew_addon.emp.charging", 11),
                text("tips.sbw_ew_addon.emp.charging", 88), text("tips.sbw_ew_addon.emp.ready"))), host.messages(p).toString());
        assertEquals(2, sounds(host, ModSounds.STATIC_SHORT.get()), "static_short at 16 and 32 ticks");
        // Nobody flies it, so the drone has settled on the ground; the shooter keeps it in the sights.
        assertTrue(d.onGround());
        aimAt(p, d);
        int beamsBefore = clientBeamStyles().size();
        long packets = beamPackets();
        host.releaseUse(p);
        // 10,000 minus the 8,000 FE shot cost leaves 2,000.
        assertEquals(2_000, EmpGunItem.getBatteryEnergy(gun));
        assertEquals(text("tips.sbw_ew_addon.emp.hit"), host.actionBar(p));
        assertTrue(d.getPersistentData().getBoolean("EmpKill"));
        assertEquals(0f, d.getPower());
        // One shot sends one beam packet and adds one client beam of style 0.
        assertEquals(1, beamPackets() - packets);
        assertEquals(List.of((byte) 0), clientBeamStyles().subList(beamsBefore, clientBeamStyles().size()));
        // The hit drone is not removed at once; within 45 more ticks it is.
        host.tick(45);
        assertTrue(d.isRemoved(), "burnt out on the ground");
    }

    @Test
    void earlyReleaseNoTargetAndNoPowerSpendNothing() {
        GameHost host = GameHost.start();
        ServerPlayer p = shooter(host, 0, 0);
        ItemStack gun = host.hold(p, gun(10_000));
        // Released after 44 ticks the charge is cancelled; at 45 it is full, so the next release
        // fires but finds no drone and spends no energy.
        host.holdUse(p, 44);
        host.releaseUse(p);
        assertEquals(text("tips.sbw_ew_addon.emp.charge_cancel"), host.actionBar(p));
        host.holdUse(p, 45);
        host.releaseUse(p);
        assertEquals(text("tips.sbw_ew_addon.emp.no_target"), host.actionBar(p));
        assertEquals(10_000, EmpGunItem.getBatteryEnergy(gun));
        host.hold(p, gun(7_999));
        host.useItem(p);
        // 7,999 FE is below the 8,000 cost, so use is refused at once and no charge starts.
        assertEquals(text("tips.sbw_ew_addon.emp.no_power"), host.actionBar(p));
        assertFalse(p.isUsingItem());
    }

    @Test
    void chainJumpsToTheDroneWithin14Blocks() {
        GameHost host = GameHost.start();
        ServerPlayer p = shooter(host, 0, -20);
        host.hold(p, gun(10_000));
        host.holdUse(p, 45);
        // b is 10 blocks from a and c is 20 more from b, so the chain reaches only b.
        DroneEntity a = drone(host, 0, 80, 0), b = drone(host, 10, 80, 0), c = drone(host, 30, 80, 0);
        aimAt(p, a);
        host.releaseUse(p);
        assertTrue(a.getPersistentData().getBoolean("EmpKill"));
        assertFalse(b.getPersistentData().getBoolean("EmpKill"));
        long packets = beamPackets();
        // The chain jump lands within 5 ticks of the first hit, with one beam packet of its own.
        host.tick(5);
        assertTrue(b.getPersistentData().getBoolean("EmpKill"));
        assertEquals(1, beamPackets() - packets, "the chain beam");
        host.tick(6);
        // The chain count of 2 counts the first drone as well as b.
        assertEquals(text("tips.sbw_ew_addon.emp.chain", 2), host.actionBar(p));
        assertFalse(c.getPersistentData().getBoolean("EmpKill"));
    }

    @Test
    void chainStopsAtTenDronesAndAt14Blocks() {
        GameHost host = GameHost.start();
        ServerPlayer p = shooter(host, 0, 0);
        host.hold(p, gun(10_000));
        List<DroneEntity> line = new ArrayList<>();
        // Eleven drones 10 blocks apart along X, and one 14.1 blocks the other way from the first,
        // just beyond the 14-block jump range.
        for (int i = 0; i < 11; i++) line.add(drone(host, i * 10, 64, 20));
        DroneEntity beyond = drone(host, -14.1, 64, 20);
        host.holdUse(p, 45);
        aimAt(p, line.get(0));
        host.releaseUse(p);
        host.tick(60);
        // A drone may already have burnt out within 60 ticks, so being removed also counts as hit.
        for (int i = 0; i < 10; i++) assertTrue(line.get(i).isRemoved() || line.get(i).getPersistentData().getBoolean("EmpKill"), "drone " + i);
        // The eleventh is left alone: ten drones is the most one shot downs.
        assertFalse(line.get(10).getPersistentData().getBoolean("EmpKill"));
        assertFalse(beyond.getPersistentData().getBoolean("EmpKill"));
        assertTrue(host.messages(p).contains(text("tips.sbw_ew_addon.emp.chain", 10)));
    }

    @Test
    void targetConeLeadsMovingDronesAndStopsAtBlocks() {
        GameHost host = GameHost.start();
        ServerPlayer p = shooter(host, 0.5, 0.5);
        double eyeY = p.getEyeY() - 0.1;
        // 35 degrees off the sights at 40 blocks: out of the 14-degree cone even widened for speed 1
        // (34 degrees), unless the lead (1.6 ticks of its motion) brings it back in.
        DroneEntity d = drone(host, 0.5 - 28, eyeY, 40.5);
        // Moving at +1 in X, toward the sight line, the lead puts it back inside the cone; moving
        // at -1 it leads away and nothing is found.
        d.setDeltaMovement(1, 0, 0);
        assertSame(d, EmpGunItem.findLookedDrone(host.overworld, p, 96));
        d.setDeltaMovement(-1, 0, 0);
        assertNull(EmpGunItem.findLookedDrone(host.overworld, p, 96));
        d.discard();
        DroneEntity ahead = drone(host, 0.5, eyeY, 20.5);
        assertSame(ahead, EmpGunItem.findLookedDrone(host.overworld, p, 96));
        // The stone block at Z 10 lies between the eyes and the drone at Z 20.5, blocking the
        // line.
        host.overworld.setBlock(new BlockPos(0, 65, 10), Blocks.STONE.defaultBlockState(), 3);
        assertNull(EmpGunItem.findLookedDrone(host.overworld, p, 96), "a block in between hides it");
        // Z 97.5 puts the drone 97 blocks ahead, past the 96-block search range passed in.
        ahead.moveTo(0.5, eyeY, 97.5, 0, 0);
        host.overworld.destroyBlock(new BlockPos(0, 65, 10), false);
        assertNull(EmpGunItem.findLookedDrone(host.overworld, p, 96), "beyond 96 blocks");
    }

    @Test
    void pilotIsWarnedStruckAndCutOff() {
        GameHost host = GameHost.start();
        ServerPlayer p = shooter(host, 0, 0);
        ServerPlayer pilot = host.join("Pilot");
        pilot.moveTo(4, 64, 0, 0, 0);
        // High enough that the struck drone is still falling when the link gives out.
        AdvancedDroneEntity d = spawn(host, SbwEwAddon.ADVANCED_DRONE.get(), 0, 100, 30);
        ItemStack monitor = host.hold(pilot, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()));
        // Using the monitor on the drone links it; a few ticks later using it again puts the pilot
        // into the monitor view, marked by Using.
        host.useOnEntity(pilot, d);
        host.tick(3);
        host.useItem(pilot);
        assertTrue(StackNbt.get(monitor).getBoolean("Using"));
        host.hold(p, gun(10_000));
        aimAt(p, d);
        host.holdUse(p, 45);
        // A full charge aimed at a piloted drone already warns its pilot before anything is fired.
        assertTrue(StackNbt.get(monitor).getBoolean("EmpLockWarn"));
        assertTrue(host.messages(pilot).contains(text("tips.sbw_ew_addon.emp.lock_warn")));
        aimAt(p, d);
        host.releaseUse(p);
        var tag = StackNbt.get(monitor);
        // On the hit the monitor records the forced strike at phase 1 with damage state 2, and the
        // lock warning is taken away.
        assertTrue(tag.getBoolean("EmpForced"));
        assertEquals(1, tag.getInt("EmpStrikePhase"));
        assertEquals(2, tag.getInt("DroneDamageState"));
        assertFalse(tag.contains("EmpLockWarn"));
        assertEquals(text("tips.sbw_ew_addon.emp.operator_hit"), host.actionBar(pilot));
        // 14 ticks after the hit the pilot is told the link is lost, yet it is still recorded 27
        // ticks after.
        host.tick(14);
        assertEquals(text("tips.sbw_ew_addon.emp.operator_lost"), host.actionBar(pilot));
        host.tick(13);
        assertTrue(StackNbt.get(monitor).getBoolean("Linked"));
        // On the 28th tick the pilot gets the operator_dead message and Linked turns false.
        host.tick();
        assertTrue(host.messages(pilot).contains(text("tips.sbw_ew_addon.emp.operator_dead")), host.messages(pilot).toString());
        assertFalse(StackNbt.get(monitor).getBoolean("Linked"));
    }

    @Test
    void guidedRocketIsDisruptedInsteadOfDowned() {
        GameHost host = GameHost.start();
        ServerPlayer p = shooter(host, 0, 0);
        ItemStack gun = host.hold(p, gun(10_000));
        GuidedRocketEntity rocket = spawn(host, SbwEwAddon.GUIDED_ROCKET.get(), 0, 64, 20);
        host.holdUse(p, 45);
        aimAt(p, rocket);
        host.releaseUse(p);
        // A guided rocket is disabled for 60 ticks rather than marked EmpKill, yet the full 8,000
        // FE is still spent.
        assertEquals(60, rocket.getEmpDisableTicks());
        assertFalse(rocket.getPersistentData().getBoolean("EmpKill"));
        assertEquals(2_000, EmpGunItem.getBatteryEnergy(gun));
    }

    @Test
    void altUseOpensTheBatteryMenuAndSwapsBatteries() {
        GameHost host = GameHost.start();
        ServerPlayer p = shooter(host, 0, 0);
        // Held in hotbar slot 0 with no battery, so the menu first shows no_battery.
        ItemStack gun = host.hold(p, new ItemStack(SbwEwAddon.EMP_GUN.get()), 0);
        host.give(p, JammerJobsTest.battery(10_000));
        host.give(p, JammerJobsTest.battery(9_999));
        host.tick();
        RadioJobsTest.altClick(host, () -> host.useItem(p));
        assertInstanceOf(EmpGunMenu.class, p.containerMenu);
        assertInstanceOf(EmpGunScreen.class, host.screen());
        assertTrue(host.screenText().contains(text("gui.sbw_ew_addon.energy.no_battery")), host.screenText().toString());
        // Menu slot 29 holds the first battery given, the 10,000 FE one; quick-moving it fits it
        // into the gun.
        host.quickMove(p, 29);
        host.tick();
        assertEquals(10_000, EmpGunItem.getBatteryEnergy(gun));
        assertTrue(host.screenText().contains("10.0k / 1.0M FE"), host.screenText().toString());
        // Quick-moving slot 0 takes the fitted battery back out, and slot 30, the 9,999 FE one,
        // goes in instead.
        host.quickMove(p, 0);
        host.quickMove(p, 30);
        host.tick();
        assertEquals(9_999, EmpGunItem.getBatteryEnergy(gun));
        assertTrue(host.screenText().contains("9.999 / 1.0M FE"), host.screenText().toString());
        p.closeContainer();
        host.tick();
        assertNull(host.screen());

        List<Component> tip = new ArrayList<>();
        gun.getItem().appendHoverText(gun, Item.TooltipContext.EMPTY, tip, TooltipFlag.NORMAL);
        List<String> lines = tip.stream().map(Component::getString).toList();
        assertTrue(lines.contains(text("tooltip.sbw_ew_addon.emp.cost", 8000)));
        // The tooltip prints the shot cost and the battery as 9,999 of 1,000,000; the bar stays
        // visible at width 0 in 0xFF5555 with so little charge.
        assertTrue(lines.contains(text("tooltip.sbw_ew_addon.emp.battery", "9,999", "1,000,000")), lines.toString());
        assertTrue(gun.getItem().isBarVisible(gun));
        assertEquals(0, gun.getItem().getBarWidth(gun));
        assertEquals(0xFF5555, gun.getItem().getBarColor(gun));

        // Another gun number-keyed into the hand with the menu open keeps its own battery.
        p.getInventory().setItem(5, gun(5_000));
        ItemStack other = p.getInventory().getItem(5);
        RadioJobsTest.altClick(host, () -> host.useItem(p));
        // Menu slot 28 plus 5 stands for inventory slot 5, and hotbar key 0 swaps that gun into
        // the hand while the menu is open.
        host.swapSlot(p, 28 + 5, 0);
        assertSame(other, p.getMainHandItem());
        host.quickMove(p, 0);
        // Quick-moving slot 0 then empties the first gun's battery, while the newly held gun keeps
        // its 5,000 FE.
        assertEquals(List.of(5_000, 0), List.of(EmpGunItem.getBatteryEnergy(other), EmpGunItem.getBatteryEnergy(gun)));
    }

    @Test
    void shooterSeesTheLockHearsTheHumAndSeesTheBeam() throws Exception {
        GameHost host = GameHost.start();
        ServerPlayer p = shooter(host, 0, 0);
        host.hold(p, gun(10_000));
        DroneEntity d = drone(host, 0, 64, 30);
        host.tick(2);
        aimAt(p, d);
        Item gunItem = SbwEwAddon.EMP_GUN.get();
        var ext = host.loaded.itemExtensions.get(gunItem);
        // The gun's registered client item extension is the single EmpGunClientExtensions
        // instance, which gives the arm pose checked below.
        assertSame(EmpGunClientExtensions.INSTANCE, ext);
        host.holdUse(p, 20);
        var local = host.localPlayer();
        // The HUD shows the charge percentage and the 30-block distance to the drone in sight.
        assertTrue(host.hudText().stream().anyMatch(s -> s.matches("\\d+% · 30m")), host.hudText().toString());
        assertTrue(host.mc.getSoundManager().getPlaying().stream()
                .anyMatch(s -> s.getLocation().equals(ModSounds.EMP_CHARGE.get().getLocation())));
        assertEquals(HumanoidModel.ArmPose.BOW_AND_ARROW, ext.getArmPose(local, InteractionHand.MAIN_HAND, local.getMainHandItem()));
        host.tick(25);
        // Meshes drawn are counted before release, so any growth after it comes from the beam
        // being drawn.
        long meshes = BufferUploader.meshesDrawn();
        host.releaseUse(p);
        host.tick();
        assertFalse(host.mc.getSoundManager().getPlaying().stream()
                .anyMatch(s -> s.getLocation().equals(ModSounds.EMP_CHARGE.get().getLocation())));
        assertFalse(clientBeamStyles().isEmpty());
        assertTrue(BufferUploader.meshesDrawn() > meshes, "beam drawn after the particles");
        float waveTime = EmpShaders.empWave().getUniform("GameTime").getValues()[0];
        assertTrue(waveTime > 0);
        // With empShaders off for one tick the beam is still drawn, but the wave shader's GameTime
        // uniform stays at its earlier value.
        ModConfigs.CLIENT.empShaders.set(false);
        meshes = BufferUploader.meshesDrawn();
        host.tick();
        ModConfigs.CLIENT.empShaders.set(true);
        assertFalse(clientBeamStyles().isEmpty());
        assertTrue(BufferUploader.meshesDrawn() > meshes, "empShaders off: the beam is still drawn");
        assertEquals(waveTime, EmpShaders.empWave().getUniform("GameTime").getValues()[0], "but its waves without the wave shader");
        // The first-person hand pose is no longer identity after the shot, from the recoil kick.
        assertNotEquals(new Matrix4f(), host.handPoses().get(0).last().pose(), "first-person kick");
        assertEquals(HumanoidModel.ArmPose.BOW_AND_ARROW, ext.getArmPose(local, InteractionHand.MAIN_HAND, local.getMainHandItem()));
        // The bow pose holds just after firing and is back to EMPTY 25 ticks later.
        host.tick(25);
        assertEquals(HumanoidModel.ArmPose.EMPTY, ext.getArmPose(local, InteractionHand.MAIN_HAND, local.getMainHandItem()));
    }
}
