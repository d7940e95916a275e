/*
 * Pins down the numeric rules behind nets and fibre on a running host: the allowed span, the weave
 * time for a span and its cap, the sagged sheet's hit test on a box grown as a drone's would be,
 * collapse only when an anchor block goes, the fibre tension curve and the cap on stored pins.
 * Config changes are undone in finally blocks so later tests see the default 24-block span.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import host.GameHost;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The rules under nets and fibre: span limits, weave time, the sheet test, collapse, tension, the pin cap. */
class NetFiberRulesTest {
    /** Weave ticks the net item sets for a span between the tops of two stone posts dx apart. */
    static int weaveTicks(GameHost h, ServerPlayer p, int dx) {
        // Two posts dx apart; the weave time is read from the held stack after the second click.
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(dx, 64, 0);
        h.overworld.setBlock(a, Blocks.STONE.defaultBlockState(), 3);
        h.overworld.setBlock(b, Blocks.STONE.defaultBlockState(), 3);
        ItemStack net = h.hold(p, new ItemStack(SbwEwAddon.DRONE_NET_ITEM.get(), 4));
        h.useOn(p, a, Direction.UP);
        h.useOn(p, b, Direction.UP);
        // The tag is absent when the second click is rejected, and getInt then gives 0.
        int ticks = StackNbt.get(net).getInt(DroneNetItem.TAG_BUILD_TICKS);
        // Releasing and then sneak-using in the air cancels the weave and the pending anchor, so
        // the next call starts clean.
        h.releaseUse(p);
        h.sneak(p, true);
        h.useItem(p);
        h.sneak(p, false);
        return ticks;
    }

    @Test
    void spanLimitsAndWeaveTime() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Weaver", 0, false);
        // Both limits are inclusive: exactly 1.5 and exactly 24 are allowed.
        assertTrue(DroneNetLink.tooClose(Vec3.ZERO, new Vec3(1.49, 0, 0)));
        assertFalse(DroneNetLink.tooClose(Vec3.ZERO, new Vec3(1.5, 0, 0)));
        assertFalse(DroneNetLink.tooFar(Vec3.ZERO, new Vec3(24, 0, 0)));
        assertTrue(DroneNetLink.tooFar(Vec3.ZERO, new Vec3(24.01, 0, 0)));
        // 8 + 3 × 2 = 14.
        assertEquals(14, weaveTicks(h, p, 2), "8 + 3 per block");
        // A 26-block span is past the 24-block limit, so no weave starts and the read gives 0.
        assertEquals(0, weaveTicks(h, p, 26), "past netMaxSpan: no weave");
        ModConfigs.COMMON.netMaxSpan.set(30);
        try {
            // 8 + 3 × 26 = 86 is capped to 80.
            assertEquals(80, weaveTicks(h, p, 26), "the setting allows it; the weave is capped at 80");
        } finally {
            ModConfigs.COMMON.netMaxSpan.set(24);
            ActionBarTips.clearGate(); // the gates outlive the test: the too_far alert must not hide later tests' tips
        }
    }

    @Test
    void theSaggedSheetTrapsOrMisses() {
        GameHost h = GameHost.start();
        // A 20-block span at height 70 with ends on the east and west faces, created in the level.
        DroneNetLink n = DroneNetLink.create(h.overworld, UUID.randomUUID(), new Vec3(0, 70, 0.5), new Vec3(20, 70, 0.5),
                new BlockPos(-1, 70, 0), Direction.EAST, new BlockPos(20, 70, 0), Direction.WEST);
        assertEquals(64, n.supportY);
        // 0.12 × 20 = 2.4, capped at 2.2, so the middle of the sheet hangs at 67.8.
        assertEquals(2.2, n.sag(), 1e-9, "12% of the span, at most 2.2");
        assertEquals(5.6, n.halfWidth, 1e-9);
        AABB drone = new AABB(-0.3, 0, -0.3, 0.3, 0.2, 0.3).inflate(0.35); // as the level tick grows it
        // The grown box from 67.7 reaches y 67.35 to 68.25, which holds the sheet's 67.8.
        assertTrue(n.intersects(drone.move(10, 67.7, 0.5)), "on the sagged middle");
        assertTrue(n.intersects(drone.move(10, 67.7, 5.5)), "near the edge");
        assertTrue(n.intersects(drone.move(1, 69.8, 0.5)), "near an end");
        // From 70.2 the box spans 69.85 to 70.75, clear above the sagged middle.
        assertFalse(n.intersects(drone.move(10, 70.2, 0.5)), "above the sag, at the ends' height");
        // Past the end: the box spans x 22.15 to 22.85 against an end at x 20.
        assertFalse(n.intersects(drone.move(22.5, 70, 0.5)), "past the end");
        // The box spans z 7.15 to 7.85, beyond 0.5 + 5.6 = 6.1; at z 5.5 (5.15 to 5.85) it still
        // hits.
        assertFalse(n.intersects(drone.move(10, 67.7, 7.5)), "past the side");
        // Created with no level, the net still gets a positive sag.
        assertTrue(DroneNetLink.create(UUID.randomUUID(), new Vec3(0, 65.02, 0), new Vec3(5, 65.02, 0),
                BlockPos.ZERO, Direction.UP, BlockPos.ZERO, Direction.UP).sag() > 0, "no level: no ground known");
    }

    @Test
    void aNetCollapsesOnlyWhenAnAnchorGoes() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Op");
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(6, 64, 0);
        h.overworld.setBlock(a, Blocks.STONE.defaultBlockState(), 3);
        h.overworld.setBlock(b, Blocks.STONE.defaultBlockState(), 3);
        h.hold(p, new ItemStack(SbwEwAddon.DRONE_NET_ITEM.get()));
        h.useOn(p, a, Direction.UP);
        h.useOn(p, b, Direction.UP);
        // Digging out the block under mid-span is not an anchor change and must leave the net.
        h.overworld.setBlock(new BlockPos(3, 63, 0), Blocks.AIR.defaultBlockState(), 3);
        h.tick();
        assertEquals(1, DroneNetSavedData.get(h.overworld).all().size(), "the ground under it is no anchor");
        h.overworld.setBlock(a, Blocks.AIR.defaultBlockState(), 3);
        h.tick();
        assertTrue(DroneNetSavedData.get(h.overworld).all().isEmpty());
    }

    @Test
    void tensionCurveAndPinCap() {
        // With 20% of the length left, the tension is 0.556.
        assertEquals(0.556f, FiberWinch.tension(8, 10), 1e-3);
        assertEquals(0f, FiberWinch.tension(6.5, 10), "35% left: slack");
        assertEquals(1f, FiberWinch.tension(9.2, 10), "8% left: taut");
        assertEquals(1f, FiberWinch.tension(12, 10));
        assertEquals(1f, FiberWinch.tension(0, 0), "no cable is taut");

        GameHost h = GameHost.start();
        ItemStack mon = new ItemStack(SbwEwAddon.ADVANCED_MONITOR.get());
        // A cable through open air pins only its two ends, and tick also saves them onto the
        // monitor stack.
        List<Vec3> pins = FiberWinch.tick(h.overworld, mon, new Vec3(0, 65, 0), new Vec3(10, 65, 0), null);
        assertEquals(List.of(new Vec3(0, 65, 0), new Vec3(10, 65, 0)), pins, "open air");
        assertEquals(pins, FiberWinch.loadPins(StackNbt.get(mon)));

        List<Vec3> many = new ArrayList<>();
        for (int i = 0; i < 120; i++) many.add(new Vec3(i, 65, 0));
        CompoundTag tag = new CompoundTag();
        FiberWinch.savePins(tag, many);
        // Saving 120 pins keeps only the first 96.
        assertEquals(many.subList(0, 96), FiberWinch.loadPins(tag));
    }
}
