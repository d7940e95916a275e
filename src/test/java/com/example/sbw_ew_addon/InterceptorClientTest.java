/*
 * Client-side tests of the drone interceptor in the InterceptorWorld fixture. They cover the
 * battery menu and how the stored battery survives closing and reopening, the item bar and
 * tooltip, and the Alt-click debounce on a jammer. During interception they check the frozen
 * movement input, the hidden body and the engine sound restart, and on the pilot's side the HUD
 * link readout and its single banner chosen by priority. Results are observed through GameHost's
 * screen text, HUD lines, drawn-player list and client copies of entities.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.init.ModItems;
import host.VoiceMods;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;

/** The interceptor's battery menu, the client controls and the HUD. */
class InterceptorClientTest extends InterceptorWorld {

    @Test
    void theBatteryMenuKeepsTheBatteryAndShowsItsCharge() {
        // Survival spy, so energy is shown as a finite charge until creative is switched on later.
        world(false);
        openWithBattery(9999);
        assertInstanceOf(DroneInterceptorScreen.class, host.screen());
        // 9999 FE is shown as 9.999 against a capacity of 1.0M.
        assertTrue(host.screenText().contains("9.999 / 1.0M FE"), host.screenText()::toString);
        spy.closeContainer();
        host.tick();
        // Closing the menu leaves the battery inside the interceptor stack with its full charge.
        assertEquals(9999, DroneInterceptorItem.getBatteryEnergy(icp));
        assertTrue(icp.getItem().isBarVisible(icp));
        // At 9999 of 1,000,000 FE the bar shows the red colour.
        assertEquals(0xFF5555, icp.getItem().getBarColor(icp));
        List<Component> tip = new ArrayList<>();
        icp.getItem().appendHoverText(icp, Item.TooltipContext.EMPTY, tip, TooltipFlag.NORMAL);
        List<String> lines = tip.stream().map(Component::getString).toList();
        assertTrue(lines.containsAll(List.of(text("tooltip.sbw_ew_addon.interceptor.range", 200), text("tooltip.sbw_ew_addon.interceptor.drain", 100))));

        // Ten ticks let Alt's grace from the first open run out before the next Alt click.
        host.tick(10);
        RadioJobsTest.altClick(host, () -> host.useItem(spy));
        assertTrue(host.screenText().contains("9.999 / 1.0M FE"), "the stored battery comes back");
        // Shift-clicking menu slot 0 takes the battery back out, and the screen then reports no
        // battery.
        host.quickMove(spy, 0);
        host.tick();
        assertTrue(host.screenText().contains(text("gui.sbw_ew_addon.energy.no_battery")));
        ItemStack b = new ItemStack(ModItems.BATTERY.get());
        StackEnergy.receive(b, 612_345, false);
        spy.getInventory().setItem(7, b);
        // The battery in inventory slot 7 sits at menu slot 35, just as inventory slot 8 sits at
        // slot 36 in openWithBattery; its 612,345 FE shows as 612.3k.
        host.quickMove(spy, 35);
        host.tick();
        assertTrue(host.screenText().contains("612.3k / 1.0M FE"), host.screenText()::toString);
        // Creative abilities switch the reading to the infinite-energy label.
        spy.getAbilities().instabuild = true;
        host.tick();
        assertTrue(host.screenText().contains(text("hud.sbw_ew_addon.monitor.energy_infinite")));
        spy.closeContainer();
        host.tick();
        // The battery left in the stack after closing holds 612,345 FE, so the bar is 8 wide and
        // green instead of red.
        assertEquals(8, icp.getItem().getBarWidth(icp));
        assertEquals(0x55FF55, icp.getItem().getBarColor(icp));
    }

    @Test
    void whileInterceptingTheClientFreezesMovementHidesTheBodyAndRestartsTheEngineSound() {
        world(true);
        BlockPos jammer = new BlockPos(3, 64, 0);
        // A jammer one block beside the spy, placed with flag 3 so the change is also sent to the
        // client.
        host.overworld.setBlock(jammer, SbwEwAddon.JAMMER_BLOCK.get().defaultBlockState(), 3);
        host.tick();
        host.alt(true);
        host.tick();
        // Alt held on the client reaches the server as AltDown in the player's persistent data
        // after one tick.
        assertTrue(spy.getPersistentData().getBoolean("AltDown"));
        // The use is answered with PASS, yet the jammer screen opens on the next tick.
        assertEquals(InteractionResult.PASS, host.useOn(spy, jammer, Direction.UP), "the click is cancelled");
        host.tick();
        assertInstanceOf(JammerScreen.class, host.screen());
        spy.closeContainer();
        host.useOn(spy, jammer, Direction.UP);
        host.tick();
        assertNull(host.screen(), "a second open within 250 ms is debounced");
        host.useOn(spy, jammer, Direction.UP);
        host.tick();
        assertInstanceOf(JammerScreen.class, host.screen(), "closing a screen resets the debounce");
        spy.closeContainer();
        host.alt(false);
        host.tick(6);
        // Worked timing: AltDown is still set after 6 ticks and gone after 9, within the 8-tick
        // grace.
        assertTrue(spy.getPersistentData().getBoolean("AltDown"), "Alt keeps a grace of 8 ticks");
        host.tick(3);
        assertFalse(spy.getPersistentData().getBoolean("AltDown"));

        host.holdKey(host.mc.options.keyUp, true);
        host.tick();
        // Before intercepting, holding forward gives a full forward impulse and the spy's body is
        // drawn.
        assertEquals(1f, host.mc.player.input.forwardImpulse);
        assertTrue(host.drawnPlayers().contains("Spy"));
        intercept();
        // The key is still held, yet interception zeroes both the impulse and the up flag.
        assertEquals(0f, host.mc.player.input.forwardImpulse);
        assertFalse(host.mc.player.input.up);
        assertFalse(host.drawnPlayers().contains("Spy"), "the parked body is not drawn");
        host.holdKey(host.mc.options.keyUp, false);

        AdvancedDroneEntity copy = (AdvancedDroneEntity) host.clientCopy(drone);
        assertTrue(copy.engineRunning());
        host.alt(true);
        // Alt plus use opens the interceptor menu in the middle of an interception.
        host.useItem(spy);
        host.alt(false);
        host.tick();
        assertInstanceOf(DroneInterceptorScreen.class, host.screen());
        spy.closeContainer();
        host.tick();
        // The engine is off for the tick right after closing and running again within 6 ticks.
        assertFalse(copy.engineRunning(), "the engine sound restarts after the screen closes");
        host.tick(6);
        assertTrue(copy.engineRunning());
    }

    @Test
    void thePilotsHudShowsTheLinkAndOneBannerByPriority() {
        // No voice mod is active, so the radio tip at the end reads none_installed.
        VoiceMods.use("none");
        pilot = host.join("Pilot");
        spy = host.join("Spy");
        drone = spawnDrone(40.5);
        // This test builds its own pilot, spy and drone instead of calling world.
        monitor = fly(pilot, drone, 0);
        List<String> hud = host.hudText();
        assertTrue(hud.contains(text("hud.sbw_ew_addon.monitor.energy_infinite")));
        assertTrue(hud.contains(text("tips.superbwarfare.drone.distance") + "40.0m"), hud::toString);

        icp = host.hold(spy, new ItemStack(SbwEwAddon.DRONE_INTERCEPTOR.get()), 0);
        host.useItem(spy);
        // The pilot's HUD only learns of the tap on a threat scan, so two ticks are needed.
        host.tick(2); // the pilot's threat scan runs every threatScanInterval (2) ticks
        assertTrue(host.hudText().contains(text("hud.sbw_ew_addon.interceptor.victim_title")));
        StackNbt.modify(monitor, t -> t.putBoolean("DroneNetStuck", true));
        host.tick();
        // Only one banner is shown at a time: the drone-net banner replaces the interception one.
        assertTrue(host.hudText().contains(text("hud.sbw_ew_addon.drone_net.title")));
        assertFalse(host.hudText().contains(text("hud.sbw_ew_addon.interceptor.victim_title")));
        StackNbt.modify(monitor, t -> { t.remove("DroneNetStuck"); t.putBoolean("EmpLockWarn", true); });
        host.tick();
        // The EMP lock banner also outranks the interception banner.
        assertTrue(host.hudText().contains(text("hud.sbw_ew_addon.emp.lock_title")));
        assertFalse(host.hudText().contains(text("hud.sbw_ew_addon.interceptor.victim_title")));

        host.pressKey(ClientModEvents.RELEASE_FLARES);
        host.tick();
        assertFalse(host.overworld.getEntitiesOfClass(HeatFlareEntity.class, drone.getBoundingBox().inflate(16), e -> true).isEmpty(), "R releases flares");

        FiberOpticCable.setLinkMode(monitor, FiberOpticCable.MODE_FIBER);
        FiberOpticCable.set(monitor, new ItemStack(SbwEwAddon.FIBER_OPTIC_CABLE.get(), 10));
        host.tick();
        int left = (int) Math.round(100 - StackNbt.get(monitor).getFloat("FiberUsed"));
        // The fibre gauge shows round(100 minus FiberUsed) out of 100.
        assertTrue(host.hudText().contains(text("hud.sbw_ew_addon.fiber.remain", left, 100)), "on fibre the gauge replaces the bars");
        // Switching to fibre makes the spy's tap fail with reason lost.
        assertEquals("lost", tag().getString("InterceptFailReason"), "the tap drops once the drone is on fibre");
        // With a radio in the off hand and no voice mod, the HUD reports that none is installed.
        pilot.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(SbwEwAddon.RADIO_ITEM.get()));
        host.tick();
        assertTrue(host.hudText().contains(text("tips.sbw_ew_addon.voicechat.none_installed")), host.hudText()::toString);
    }
}
