/*
 * Drives the addon's advanced drone through whole games in a GameHost. Each test starts a fresh
 * host and joins players. It puts items into chosen hotbar slots and acts with use-on-entity,
 * use-item, sneak and ticks. It then checks inventory counts, the drone's synced entity data, the
 * monitor stack's NBT through StackNbt, and the translated action-bar text. Drone attachments go
 * into CustomData.DRONE_ATTACHMENT before GameHost.start. Deploying and flying reuse
 * FpvFlightTest's helpers, so those helpers' slot layout (drone in slot 0, monitor in slot 1)
 * holds here too.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.data.CustomData;
import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModItems;
import host.GameHost;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The advanced drone: deploying, quad props, pick-up, linking monitors, crashes and destruction. */
class FpvDroneTest {
    /** The action-bar gates (one a player) outlive a game and run on wall-clock time: a test starts with them open. */
    @BeforeEach
    void openTipGate() { ActionBarTips.clearGate(); }

    /**
     * Resolves a translation key the same way the action bar shows it, so the assertions compare
     * whole rendered strings rather than keys.
     */
    static String text(String key) { return Component.translatable(key).getString(); }

    /**
     * Sums the stack sizes of one item over the main inventory list, so split stacks still count
     * as one total.
     */
    static int count(ServerPlayer p, net.minecraft.world.item.Item item) {
        int n = 0;
        for (ItemStack s : p.getInventory().items) if (s.is(item)) n += s.getCount();
        return n;
    }

    @Test
    void deployFitQuadPropsAndPickUp() {
        // The attachment entry is registered before the host starts, so the drone finds igla
        // missiles as loadable ammo when the game runs.
        CustomData.DroneAttachment ammo = new CustomData.DroneAttachment();
        ammo.count = 2;
        ammo.displayEntity = "superbwarfare:igla_missile";
        CustomData.DRONE_ATTACHMENT.put("superbwarfare:igla_missile", ammo);
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Builder", 0, false);
        host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_DRONE_ITEM.get()), 0);
        // Deploying consumes the only drone item, which the next line checks as a count of 0.
        AdvancedDroneEntity drone = FpvFlightTest.deploy(host, p);
        assertEquals(0, count(p, SbwEwAddon.ADVANCED_DRONE_ITEM.get()));

        // Three propellers in slot 0 and one use: the count falls from 3 to 2, so fitting quad
        // props takes a single propeller.
        host.hold(p, new ItemStack(ModItems.PROPELLER.get(), 3), 0);
        host.useOnEntity(p, drone);
        assertTrue(drone.hasQuadProps());
        assertEquals(2, count(p, ModItems.PROPELLER.get()));
        assertEquals(text("tips.sbw_ew_addon.drone.quad_installed"), host.actionBar(p));
        // A large propeller in slot 1 is refused once quad props are on, and its stack of 1 is
        // left untouched.
        host.hold(p, new ItemStack(ModItems.LARGE_PROPELLER.get()), 1);
        host.useOnEntity(p, drone);
        assertEquals(text("tips.sbw_ew_addon.drone.already_quad"), host.actionBar(p));
        assertEquals(1, count(p, ModItems.LARGE_PROPELLER.get()));

        // Two missiles loaded with two separate uses bring the ammo to 2, and both come back to
        // the inventory on pick-up below.
        host.hold(p, new ItemStack(ModItems.IGLA_MISSILE.get(), 2), 2);
        host.useOnEntity(p, drone);
        host.useOnEntity(p, drone);
        assertEquals(2, drone.getAmmo());

        // Using the monitor on the drone links it, and hold returns the very stack in the hotbar,
        // so later NBT reads see the link state.
        ItemStack mon = host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 3);
        host.useOnEntity(p, drone);
        assertTrue(StackNbt.get(mon).getBoolean("Linked"));

        // Sneaking is set and a tick is run before the crowbar use. With props fitted, the first
        // sneaking crowbar use only strips them, returning the propeller (2 back to 3).
        host.hold(p, new ItemStack(ModItems.CROWBAR.get()), 4);
        host.sneak(p, true);
        host.tick();
        host.useOnEntity(p, drone);
        assertFalse(drone.hasQuadProps());
        assertEquals(text("tips.sbw_ew_addon.drone.quad_removed"), host.actionBar(p));
        assertEquals(3, count(p, ModItems.PROPELLER.get()));
        assertTrue(drone.isAlive(), "the crowbar takes the props off first");

        // Slot 5 was never filled here. A second sneaking use now removes the bare drone and
        // returns the item and both missiles. It also clears the linked monitor, setting
        // LinkedDrone to "none".
        host.select(p, 5);
        host.useOnEntity(p, drone);
        assertTrue(drone.isRemoved());
        assertEquals(1, count(p, SbwEwAddon.ADVANCED_DRONE_ITEM.get()));
        assertEquals(2, count(p, ModItems.IGLA_MISSILE.get()));
        assertFalse(StackNbt.get(mon).getBoolean("Linked"));
        assertEquals("none", StackNbt.get(mon).getString("LinkedDrone"));
    }

    @Test
    void linkAndUnlinkMonitors() {
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Linker");
        host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_DRONE_ITEM.get()), 0);
        AdvancedDroneEntity drone = FpvFlightTest.deploy(host, p);
        ItemStack mon = host.hold(p, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 1);
        // Linking writes both the drone UUID and the HUD target into the monitor's NBT, marks the
        // drone LINKED, and sets the player's UUID string as CONTROLLER.
        host.useOnEntity(p, drone);
        CompoundTag tag = StackNbt.get(mon);
        assertEquals(drone.getStringUUID(), tag.getString("LinkedDrone"));
        assertEquals(drone.getStringUUID(), tag.getString("HudEffectDrone"));
        // LinkCooldown starts at 2. FpvFlightTest shows it dropping by one each tick and being
        // removed at 0.
        assertEquals(2, tag.getInt("LinkCooldown"));
        assertEquals(drone.getY(), tag.getDouble("PosY"));
        assertTrue(drone.getEntityData().get(DroneEntity.LINKED));
        assertEquals(p.getStringUUID(), drone.getEntityData().get(DroneEntity.CONTROLLER));
        assertEquals(text("tips.superbwarfare.monitor.linked"), host.actionBar(p));
        assertTrue(host.overworld.playedSounds().stream().anyMatch(s -> s.sound() == ModSounds.LINK.get()));

        // A sneaking use on the drone the monitor is linked to undoes every part of the link, and
        // CONTROLLER goes back to "none".
        host.sneak(p, true);
        host.tick();
        host.useOnEntity(p, drone);
        assertFalse(StackNbt.get(mon).getBoolean("Linked"));
        assertFalse(drone.getEntityData().get(DroneEntity.LINKED));
        assertEquals("none", drone.getEntityData().get(DroneEntity.CONTROLLER));
        assertEquals(text("tips.superbwarfare.monitor.unlinked"), host.actionBar(p));
        assertTrue(host.overworld.playedSounds().stream().anyMatch(s -> s.sound() == ModSounds.UNLINK.get()));
        host.sneak(p, false);

        // a war-mod drone takes the advanced monitor through the interact event
        DroneEntity plain = ModEntities.DRONE.get().create(host.overworld);
        // A plain war-mod drone placed three blocks east of the start and given one tick to join
        // the level.
        plain.setPos(3.5, 64, 0.5);
        host.overworld.addFreshEntity(plain);
        host.tick();
        host.useOnEntity(p, plain);
        assertEquals(plain.getStringUUID(), StackNbt.get(mon).getString("LinkedDrone"));
        assertEquals(p.getStringUUID(), plain.getEntityData().get(DroneEntity.CONTROLLER));
        assertEquals(2, StackNbt.get(mon).getInt("LinkCooldown"));
        // The monitor already holds a link, so using it on a second drone is refused and
        // LinkedDrone keeps the plain drone's UUID.
        host.useOnEntity(p, drone);
        assertEquals(text("tips.superbwarfare.monitor.already_linked"), host.actionBar(p));
        assertEquals(plain.getStringUUID(), StackNbt.get(mon).getString("LinkedDrone"));
        host.sneak(p, true);
        host.tick();
        host.useOnEntity(p, plain);
        assertFalse(StackNbt.get(mon).getBoolean("Linked"));
        assertEquals(text("tips.superbwarfare.monitor.unlinked"), host.actionBar(p));
    }

    @Test
    void linkRefusalsAndClaimRule() {
        GameHost host = GameHost.start();
        ServerPlayer a = host.join("Ace");
        ServerPlayer b = host.join("Bob");
        host.hold(a, new ItemStack(SbwEwAddon.ADVANCED_DRONE_ITEM.get()), 0);
        AdvancedDroneEntity drone = FpvFlightTest.deploy(host, a);
        ItemStack monA = host.hold(a, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 1);
        host.useOnEntity(a, drone);
        // Three ticks let the 2-tick link cooldown run out, so the following use-item enters FPV
        // and sets Using.
        host.tick(3);
        host.useItem(a);
        assertTrue(StackNbt.get(monA).getBoolean("Using"));

        ItemStack monB = host.hold(b, new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get()), 0);
        // Bob is refused while Ace is linked and actually flying (Using set). The refusal shows
        // the already-connected tip and leaves Bob's monitor unlinked.
        assertFalse(SbwEwAddon.canClaimDroneLink(b, drone), "another pilot is flying it");
        host.useOnEntity(b, drone);
        assertEquals(text("tips.sbw_ew_addon.drone.already_connected"), host.actionBar(b));
        assertFalse(StackNbt.get(monB).getBoolean("Linked"));

        // Ace's second use leaves FPV, so the drone is still linked to Ace but no longer flown,
        // and Bob may claim it.
        host.useItem(a);
        host.tick();
        assertTrue(SbwEwAddon.canClaimDroneLink(b, drone), "a linked pilot who is not flying loses it");
        // Link mode 1 needs a fibre spool on the monitor, so the claim stops at the need_spool tip
        // until the mode is set back to 0.
        FiberOpticCable.setLinkMode(monB, 1);
        host.useOnEntity(b, drone);
        assertEquals(text("tips.sbw_ew_addon.fiber.need_spool"), host.actionBar(b));
        FiberOpticCable.setLinkMode(monB, 0);
        host.useOnEntity(b, drone);
        assertEquals(b.getStringUUID(), drone.getEntityData().get(DroneEntity.CONTROLLER));
        assertTrue(SbwEwAddon.canClaimDroneLink(b, drone));

        // A well-formed UUID of no player in the level counts as an absent controller, so anyone
        // may claim.
        drone.getEntityData().set(DroneEntity.CONTROLLER, java.util.UUID.randomUUID().toString());
        assertTrue(SbwEwAddon.canClaimDroneLink(a, drone), "a controller not in the level");
        // A CONTROLLER string that is not a UUID is treated the same as an absent controller.
        drone.getEntityData().set(DroneEntity.CONTROLLER, "garbage");
        assertTrue(SbwEwAddon.canClaimDroneLink(a, drone));
        // LINKED true with CONTROLLER "none" blocks every claim. Clearing LINKED allows one again.
        drone.getEntityData().set(DroneEntity.CONTROLLER, "none");
        drone.getEntityData().set(DroneEntity.LINKED, true);
        assertFalse(SbwEwAddon.canClaimDroneLink(a, drone), "linked with no controller");
        drone.getEntityData().set(DroneEntity.LINKED, false);
        assertTrue(SbwEwAddon.canClaimDroneLink(a, drone));
        // The SoftLanding flag in persistent data blocks claims while the drone glides down after
        // a soft unlink.
        drone.getPersistentData().putBoolean("SoftLanding", true);
        assertFalse(SbwEwAddon.canClaimDroneLink(a, drone), "soft landing");
    }

    @Test
    void crashKamikazeAndDestruction() {
        // A kamikaze attachment with hitDamage 6, registered before the host starts like the ammo
        // entry above.
        CustomData.DroneAttachment bomb = new CustomData.DroneAttachment();
        bomb.isKamikaze = true;
        bomb.hitDamage = 6;
        bomb.displayEntity = "superbwarfare:javelin_missile";
        CustomData.DRONE_ATTACHMENT.put("superbwarfare:javelin_missile", bomb);
        GameHost host = GameHost.start();
        ServerPlayer p = host.join("Pilot");
        ServerPlayer near = host.join("Near", 0, false);
        near.teleportTo(40.5, 64, 40.5);
        // The drone flies one block above Near at (40.5, 64, 40.5), close enough for the wreck's
        // blast to reach that player.
        AdvancedDroneEntity drone = FpvFlightTest.flying(host, p, 40.5, 65, 40.5);
        ItemStack mon = p.getMainHandItem();
        host.tick();
        assertTrue(p.isInvisible());
        // Ten generic damage destroys the drone. FPV then ends, the pilot returns to the body left
        // at (0.5, 64, 0.5), and the monitor unlinks.
        drone.hurt(drone.damageSources().generic(), 10);
        assertTrue(drone.isRemoved());
        assertEquals(new net.minecraft.world.phys.Vec3(0.5, 64, 0.5), p.position(), "FPV ends at the body");
        assertFalse(p.isInvisible());
        assertFalse(StackNbt.get(mon).getBoolean("Linked"));
        assertTrue(near.getHealth() < 20, "the wreck explodes");

        // armed: detonates on the first entity it hits, without the wreck's explosion
        near.setHealth(20);
        // invulnerableTime is reset so the kamikaze hit is not absorbed by the hurt cooldown left
        // by the earlier explosion.
        near.invulnerableTime = 0;
        host.select(p, 0);
        // A fresh drone item goes into slot 0, since the first drone was used up by its crash.
        host.give(p, new ItemStack(SbwEwAddon.ADVANCED_DRONE_ITEM.get()));
        AdvancedDroneEntity kamikaze = FpvFlightTest.deploy(host, p);
        host.hold(p, new ItemStack(ModItems.JAVELIN_MISSILE.get()), 2);
        host.useOnEntity(p, kamikaze);
        assertTrue(kamikaze.isKamikazeArmed());
        // Slot 1 still holds the same monitor stack, now unlinked, so this use links it to the new
        // drone.
        host.select(p, 1);
        host.useOnEntity(p, kamikaze);
        // Placed two blocks west of Near and moving 0.8 blocks a tick along +x, the drone reaches
        // Near within the three ticks.
        kamikaze.setPos(38.5, 64.5, 40.5);
        kamikaze.setDeltaMovement(0.8, 0, 0);
        host.tick(3);
        assertTrue(kamikaze.isRemoved());
        // 20 health minus the hitDamage of 6 leaves 14: no extra explosion damage is added.
        assertEquals(14, near.getHealth(), 0.01, "only the attachment's hit damage");
        assertFalse(StackNbt.get(mon).getBoolean("Linked"));

        // uncontrolled drones fall: from 20 blocks up some break, from 10 none do
        java.util.List<AdvancedDroneEntity> high = new java.util.ArrayList<>(), low = new java.util.ArrayList<>();
        // Sixteen bare drones with no controller: i 0 to 7 at y 84 and z -20.5, i 8 to 15 at y 74
        // and z -40.5, spaced 5 blocks apart on x.
        for (int i = 0; i < 16; i++) {
            AdvancedDroneEntity d = new AdvancedDroneEntity(SbwEwAddon.ADVANCED_DRONE.get(), host.overworld);
            d.setPos(-40.5 + 5 * (i % 8), i < 8 ? 84 : 74, i < 8 ? -20.5 : -40.5);
            host.overworld.addFreshEntity(d);
            (i < 8 ? high : low).add(d);
        }
        host.tick();
        // After one tick a falling drone has recorded its start height (84, within 0.5) in
        // persistent data and has power 0.
        assertEquals(84, high.get(0).getPersistentData().getDouble("FallStartY"), 0.5);
        assertEquals(0, high.get(0).getPower());
        // Sixty ticks let every drone land. The low ones survive with FallStartY cleared; among
        // the high ones at least one breaks.
        host.tick(60);
        assertTrue(low.stream().allMatch(d -> d.isAlive() && d.onGround() && !d.getPersistentData().contains("FallStartY")));
        assertTrue(high.stream().anyMatch(d -> d.isRemoved()), "70% of falls from 15 blocks break the drone");
    }
}
