/*
 * These tests drive the EW launchers end to end. Each test starts a fresh host, joins players,
 * places blocks and entities, ticks the world, and then checks missiles, blocks, HUD text and the
 * network log. The static helpers are shared: missiles finds the launched projectiles, sent counts
 * exact log lines, loaded equips and loads a launcher, and aimAndFire zooms and fires. A launcher
 * must be loaded, and the player turned, before any firing call. Log counts are compared with
 * earlier snapshots rather than zero wherever later events could add lines.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.client.overlay.JavelinHudOverlay;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.entity.projectile.IglaMissileEntity;
import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModItems;
import host.GameHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** The EW launchers: destructive rockets, manoeuvring AA missiles, ammo switching, HUD and tooltips; the crater and flare-reach rules. */
class MissileLauncherTest {
    /**
     * The box runs from y 0 to 300 and ±300 on x and z around the origin, which covers every spot
     * these tests fire at. With one round fired, get(0) is the launched missile.
     */
    static List<MissileProjectile> missiles(GameHost host) {
        return host.overworld.getEntitiesOfClass(MissileProjectile.class, new AABB(-300, 0, -300, 300, 300, 300), e -> true);
    }

    /**
     * A log entry counts only if it equals the whole line, direction and receiver suffix included.
     * So "-> Gunner" and "(no receiver)" are tallied apart.
     */
    static long sent(String line) {
        return NetworkRegistry.log().stream().filter(line::equals).count();
    }

    /** An EW launcher in slot 0 loaded with one round of ammo type {@code type} (0 stock, 1 manoeuvring, 2 destructive). */
    static ItemStack loaded(GameHost host, ServerPlayer p, Item launcher, int type) {
        // The ammo type and the round count are written to the GunData of the stack now in slot 0.
        // The tick that follows lets the game pick up the loaded state before any firing.
        ItemStack gun = host.hold(p, new ItemStack(launcher), 0);
        GunData data = GunData.from(gun);
        data.selectedAmmoType.set(type);
        data.ammo.set(1);
        host.tick();
        return gun;
    }

    /** Zoomed (use held), fire held for {@code ticks}, then let go. */
    static void aimAndFire(GameHost host, ServerPlayer p, int ticks) {
        // useItem raises the zoom, and the five ticks let it settle before fire is pressed. The
        // tick after release is what callers wait on before they look for the missile.
        host.useItem(p);
        host.tick(5);
        host.holdKey(host.mc.options.keyAttack, true);
        host.tick(ticks);
        host.holdKey(host.mc.options.keyAttack, false);
        host.tick();
    }

    @Test
    void destructiveRocketLocksABlockAndCarvesACrater() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Gunner");
        // This builds a stone column at x 0, z 30, from y 64 to 69. With yaw 0 the player faces
        // +Z, so the column stands about 30 blocks straight ahead.
        for (int y = 64; y < 70; y++) host.overworld.setBlock(new BlockPos(0, y, 30), Blocks.STONE.defaultBlockState(), 3);
        // The drone sits six blocks east of the column, well inside the 16-block radius that the
        // blast check at the end relies on.
        DroneEntity vehicle = new DroneEntity(ModEntities.DRONE.get(), host.overworld);
        vehicle.setPos(6.5, 64, 30.5);
        host.overworld.addFreshEntity(vehicle);
        host.tick();
        DestructiveRocketFxTracker.setLocal(vehicle.getId(), true);
        host.tick(3); // a marked entity standing still draws no trail, and the frame goes on
        DestructiveRocketFxTracker.clearLocal(vehicle.getId());
        // Ammo type 2 is the destructive rocket. Yaw and pitch 0 aim level along +Z, at eye
        // height.
        loaded(host, p, SbwEwAddon.EW_IGLA.get(), 2);
        p.setYRot(0);
        p.setXRot(0);
        host.useItem(p);
        host.tick(5);
        host.holdKey(host.mc.options.keyAttack, true);
        host.tick(25);
        // After 25 ticks of held fire the block seek has locked. The player stands at y 64, so the
        // eye is near y 65.6, and the focus falls on the stone block at y 65. From z 0.5 to the
        // block is about 30 blocks, hence "30m".
        assertTrue(DestructiveBlockSeek.locked);
        assertEquals(new BlockPos(0, 65, 30), DestructiveBlockSeek.focusBlock);
        assertTrue(host.hudText().containsAll(List.of("DESTRUCTIVE", "BLOCK LOCKED  30m")), host.hudText().toString());
        host.holdKey(host.mc.options.keyAttack, false);
        host.tick();

        // One round was loaded, so the single missile in the box is this one.
        MissileProjectile missile = missiles(host).get(0);
        assertTrue(DestructiveRocket.isMarked(missile));
        assertEquals(30.0, missile.targetPos.z, 1e-6, "the locked block");
        assertEquals(2, sent("to_client sbw_ew_addon:destructive_rocket_fx_packet -> Gunner"), "on starting to track it, then the sync");
        // This snapshots the receiverless sends before a second player joins. Joining Watcher must
        // add exactly one more, the resend to the new viewer.
        long toOthers = sent("to_client sbw_ew_addon:destructive_rocket_fx_packet (no receiver)");
        host.join("Watcher");
        assertEquals(toOthers + 1, sent("to_client sbw_ew_addon:destructive_rocket_fx_packet (no receiver)"), "resent to a player who comes to see it");
        host.tick();
        // One tick after launch the rocket moves at 2.4 blocks per tick.
        assertEquals(2.4, missile.getDeltaMovement().length(), 1e-3);
        // The wait is capped at 20 ticks and stops as soon as the missile dies. Roughly 30 blocks
        // at 2.4 a tick takes under 13 ticks, which leaves some margin.
        for (int i = 0; i < 20 && missile.isAlive(); i++) host.tick();
        assertFalse(missile.isAlive());
        // The impact is near y 65, and the radius is 5, so blocks from y 60 to 69 are cleared. y
        // 59 lies six below the impact and stays stone.
        for (int y = 60; y < 70; y++) assertTrue(host.blockState(new BlockPos(0, y, 30)).isAir(), "crater at y " + y);
        assertTrue(host.blockState(new BlockPos(0, 59, 30)).is(Blocks.STONE), "radius 5");
        assertTrue(vehicle.isRemoved() || vehicle.getHealth() <= 0, "vehicles within 16 take the blast");
    }

    @Test
    void maneuveringMissileLeadsItsDroneTargetAndBreaksTheBarrier() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Gunner");
        DroneEntity drone = new DroneEntity(ModEntities.DRONE.get(), host.overworld);
        drone.setPos(0.5, 66, 40.5);
        drone.setNoGravity(true);
        host.overworld.addFreshEntity(drone);
        loaded(host, p, SbwEwAddon.EW_JAVELIN.get(), 1);
        // The vector runs from the eye to the drone's box centre, 40 blocks ahead. Its vertical
        // part over its horizontal distance gives the elevation, and that is negated because
        // upward pitch is negative.
        Vec3 to = drone.getBoundingBox().getCenter().subtract(p.getEyePosition());
        p.setYRot(0);
        p.setXRot((float) -Math.toDegrees(Math.atan2(to.y, to.horizontalDistance())));
        aimAndFire(host, p, 35);

        MissileProjectile missile = missiles(host).get(0);
        assertTrue(ManeuveringAaMissile.isMarked(missile));
        // The missile locked the drone as an entity target, so it is tracked by UUID rather than
        // by a fixed point.
        assertEquals(drone.getUUID().toString(), missile.getTargetUUID());
        assertEquals(1, sent("to_client sbw_ew_addon:maneuvering_aa_fx_packet -> Gunner"), "the launch effect reaches the shooter");
        host.tick(3);
        // Three ticks after launch the missile has reached AA_SPEED and set its barrier flag. The
        // second packet to the shooter is the barrier effect; one more would mean it fired twice.
        assertEquals(ManeuveringAaMissile.AA_SPEED, missile.getDeltaMovement().length(), 1e-3);
        assertTrue(missile.getPersistentData().getBoolean("SbwEwSonicBarrier"));
        assertEquals(2, sent("to_client sbw_ew_addon:maneuvering_aa_fx_packet -> Gunner"), "and the barrier effect, once");
        // The wait is capped at 20 ticks and ends early once the missile has hit.
        for (int i = 0; i < 20 && missile.isAlive(); i++) host.tick();
        assertFalse(missile.isAlive());
        assertTrue(drone.isRemoved() || drone.getHealth() < drone.getMaxHealth(), "hit");
    }

    @Test
    void spentAmmoSwitchesToTheNextTypeWithRoundsAndTheJavelinHudShows() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Soldier", 0, false);
        // This snapshots the HUD frame counter. A single tick with the EW Javelin in hand must
        // raise it.
        int frames = JavelinHudOverlay.shownFrames;
        // The Javelin is held with nothing loaded and only two destructive rockets in the
        // inventory. A two-tick press of fire must switch to type 2 and fire one rocket, leaving
        // one rocket in the inventory.
        ItemStack gun = host.hold(p, new ItemStack(SbwEwAddon.EW_JAVELIN.get()), 0);
        host.give(p, new ItemStack(SbwEwAddon.DESTRUCTIVE_ROCKET.get(), 2));
        host.tick();
        assertTrue(JavelinHudOverlay.shownFrames > frames, "the war mod's Javelin HUD shows for the EW Javelin");
        host.holdKey(host.mc.options.keyAttack, true);
        host.tick(2);
        host.holdKey(host.mc.options.keyAttack, false);

        GunData data = GunData.from(p.getMainHandItem());
        assertEquals(2, data.selectedAmmoType.get(), "Javelin missiles spent: on to destructive rockets");
        assertEquals(1, p.getInventory().items.stream().filter(s -> s.is(SbwEwAddon.DESTRUCTIVE_ROCKET.get())).mapToInt(ItemStack::getCount).sum());
        MissileProjectile missile = missiles(host).get(0);
        assertTrue(DestructiveRocket.isMarked(missile));
        // With no lock, the target is 48 blocks along the view. From the player at x 0.5, z 0.5
        // that is (0.5, eye height, 48.5).
        assertTrue(missile.targetPos.distanceTo(new Vec3(0.5, p.getEyeY(), 48.5)) < 1e-3, "no lock: 48 blocks ahead " + missile.targetPos);

        // the rotation: from the chosen type on, wrapping, to the first type with rounds; never for the stock launcher
        p.getInventory().clearContent();
        // The type is set to 1 and only a stock Igla missile is present. The rotation tries 2,
        // which is empty, then wraps to 0 and finds rounds. So the call returns true and leaves
        // the type at 0.
        ItemStack igla = new ItemStack(SbwEwAddon.EW_IGLA.get());
        GunData iglaData = GunData.from(igla);
        iglaData.selectedAmmoType.set(1);
        host.give(p, new ItemStack(ModItems.IGLA_MISSILE.get()));
        assertTrue(EwLauncherAmmo.autoSelectAvailable(iglaData, p));
        assertEquals(0, iglaData.selectedAmmoType.get(), "2 is empty, wraps to 0");
        // Type 0 still has its round, so adding a manoeuvring missile changes nothing and the call
        // returns false. After clearing the inventory no type has rounds, so it is false again.
        host.give(p, new ItemStack(SbwEwAddon.MANEUVERING_AA_MISSILE.get()));
        assertFalse(EwLauncherAmmo.autoSelectAvailable(iglaData, p), "the chosen type has rounds");
        p.getInventory().clearContent();
        assertFalse(EwLauncherAmmo.autoSelectAvailable(iglaData, p), "nothing to switch to");
        assertFalse(EwLauncherAmmo.isEwLauncher(new ItemStack(ModItems.IGLA_9K38.get())));
    }

    @Test
    void launcherAndRocketTooltips() {
        GameHost.start();
        assertEquals(List.of("Carries a gun shield while held."), tooltip(SbwEwAddon.EW_IGLA.get()));
        assertEquals(List.of("Flown like a drone from an advanced monitor.", "Can be guided over fibre.", "Place it, then link a monitor to it."),
                tooltip(SbwEwAddon.GUIDED_ROCKET_ITEM.get()));
    }

    /**
     * This collects the hover text with an empty context and the normal flag. Each line is reduced
     * to its plain string, so the assertions compare wording, not styling.
     */
    static List<String> tooltip(Item item) {
        List<Component> lines = new ArrayList<>();
        item.appendHoverText(new ItemStack(item), Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void craterSparesBedrockAndBreaksObsidianMostlyNearTheCentre() {
        GameHost host = GameHost.start();
        host.join("Gunner");
        BlockPos o = new BlockPos(0, 120, 0);
        // The 13-block obsidian cube is centred at y 120, well above the ground, so every block in
        // the blast radius is obsidian unless replaced. The centre becomes bedrock, its east
        // neighbour a barrier, and the block above stone.
        for (int dx = -6; dx <= 6; dx++) for (int dy = -6; dy <= 6; dy++) for (int dz = -6; dz <= 6; dz++)
            host.overworld.setBlock(o.offset(dx, dy, dz), Blocks.OBSIDIAN.defaultBlockState(), 3);
        host.overworld.setBlock(o, Blocks.BEDROCK.defaultBlockState(), 3);
        host.overworld.setBlock(o.offset(1, 0, 0), Blocks.BARRIER.defaultBlockState(), 3);
        host.overworld.setBlock(o.offset(0, 1, 0), Blocks.STONE.defaultBlockState(), 3);
        IglaMissileEntity source = new IglaMissileEntity(ModEntities.IGLA_MISSILE.get(), host.overworld);
        source.setPos(o.getX() + 0.5, o.getY() + 0.5, o.getZ() + 0.5);
        host.overworld.addFreshEntity(source);

        // carveCrater is called directly, centred on the middle of the centre block, with no
        // flight in between.
        DestructiveRocket.carveCrater(source, Vec3.atCenterOf(o));

        assertTrue(host.blockState(o).is(Blocks.BEDROCK));
        assertTrue(host.blockState(o.offset(1, 0, 0)).is(Blocks.BARRIER));
        // Stone one block up breaks for certain, while bedrock and barrier are never broken.
        // Obsidian six blocks out, past radius 5, is untouched.
        assertTrue(host.blockState(o.offset(0, 1, 0)).isAir());
        assertTrue(host.blockState(o.offset(6, 0, 0)).is(Blocks.OBSIDIAN), "outside radius 5");
        int inner = 0, innerBroken = 0, outer = 0, outerBroken = 0;
        for (int dx = -5; dx <= 5; dx++) for (int dy = -5; dy <= 5; dy++) for (int dz = -5; dz <= 5; dz++) {
            int d2 = dx * dx + dy * dy + dz * dz;
            // This skips the centre and its six face neighbours, which hold the special blocks. It
            // also skips everything past radius 5. Distances up to 3 (d² ≤ 9) count as inner, and
            // distances from 3 to 5 as outer.
            if (d2 <= 1 || d2 > 25) continue;
            boolean broken = host.blockState(o.offset(dx, dy, dz)).isAir();
            if (d2 <= 9) { inner++; if (broken) innerBroken++; } else { outer++; if (broken) outerBroken++; }
        }
        // Breaking obsidian is random, so the bounds are wide. They are 10–50% around the 0.28
        // inner chance, and above zero and under 25% around the 0.126 outer chance.
        assertTrue(innerBroken > inner * 0.1 && innerBroken < inner * 0.5, innerBroken + "/" + inner + " (chance 0.28)");
        assertTrue(outerBroken > 0 && outerBroken < outer * 0.25, outerBroken + "/" + outer + " (chance 0.126)");
    }

    @Test
    void flaresDistractWithinReachOfTheMissileOrItsAim() {
        GameHost host = GameHost.start();
        host.join("Gunner");
        // Near: the missile is at (0,150,0) and aims at (60,150,0). The flare at (40,180,0) is
        // √(40²+30²) = 50 from the missile and √(20²+30²) ≈ 36 from the aim. Far: the same offsets
        // at z 200, but it aims at x 100, so the flare is √(60²+30²) ≈ 67 from the aim.
        IglaMissileEntity near = missileAt(host, 0, 150, 0, new Vec3(60, 150, 0));
        IglaMissileEntity far = missileAt(host, 0, 150, 200, new Vec3(100, 150, 200));
        // both 50 from their missile (past 48, inside the 48 search cube): one 36 from its aim (in reach), one 67
        flareAt(host, 40, 180, 0);
        flareAt(host, 40, 180, 200);
        host.tick(5);
        assertTrue(near.distracted);
        assertFalse(far.distracted);
    }

    static IglaMissileEntity missileAt(GameHost host, double x, double y, double z, Vec3 aim) {
        IglaMissileEntity m = new IglaMissileEntity(ModEntities.IGLA_MISSILE.get(), host.overworld);
        m.setPos(x, y, z);
        m.setTargetVec(aim);
        // Guide type 1 and a small eastward velocity give the missile a live guided state, so the
        // flare check runs on it during the five ticks.
        m.setGuideType(1);
        m.setDeltaMovement(0.01, 0, 0);
        host.overworld.addFreshEntity(m);
        return m;
    }

    static void flareAt(GameHost host, double x, double y, double z) {
        HeatFlareEntity f = SbwEwAddon.HEAT_FLARE.get().create(host.overworld);
        f.setPos(x, y, z);
        // With gravity off the flare stays where it was put, so the distances worked out in the
        // test hold for all five ticks.
        f.setNoGravity(true);
        host.overworld.addFreshEntity(f);
    }
}
