/*
 * Drives a running game host through the drone net's jobs end to end: stringing a net between two
 * posts by click and hold, cancelling, taking it down, a save-and-reload round trip, collapse when
 * an anchor goes, trapping drones and slowing a walker, and what the client draws and plays. Most
 * tests build the same two-post setup through strung, then read results back from the level's net
 * store, the action bar, played sounds, the network payload log and per-tick vertex counts.
 * Action-bar tips are read through tip, which clears the tip gate first so an earlier tip cannot
 * suppress the one under test.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.BufferUploader;
import host.GameHost;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Drone nets: stringing, taking down, persistence and collapse, catching drones and people, the client side. */
class NetFiberJobsTest {
    /**
     * Two posts five blocks apart along x at the same height; the nets strung on their tops end at
     * block centre x plus 0.5 and y 65.02, as stringANetByHoldingUse asserts.
     */
    static final BlockPos A = new BlockPos(0, 64, 0), B = new BlockPos(5, 64, 0);

    /**
     * Resolves a translation key the way the player sees it, so assertions compare against the
     * displayed text.
     */
    static String text(String key, Object... args) { return Component.translatable(key, args).getString(); }

    /** The action bar as the player sees it after the action (the tip gate reset first). */
    static String tip(GameHost h, ServerPlayer p, Runnable act) {
        ActionBarTips.clearGate();
        act.run();
        return h.actionBar(p);
    }

    static int count(ServerPlayer p) {
        // Sums over every main-inventory stack, so nets split across several stacks are all
        // counted.
        return p.getInventory().items.stream().filter(s -> s.getItem() == SbwEwAddon.DRONE_NET_ITEM.get()).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Counts every matching sound played in the overworld since the host started, so callers
     * compare absolute totals or a before-and-after pair.
     */
    static long sounds(GameHost h, SoundEvent s) { return h.overworld.playedSounds().stream().filter(x -> x.sound() == s).count(); }

    /** Sent in about the last tick (the payload log is bounded). */
    static boolean sentLately(String payload) {
        List<String> log = NetworkRegistry.log();
        // Only the newest 12 entries are searched; Math.max keeps the start at 0 while the log is
        // shorter than that.
        return log.subList(Math.max(0, log.size() - 12), log.size()).stream().anyMatch(l -> l.contains(payload));
    }

    /**
     * Copies the stored nets into a list so the caller can index them by position.
     */
    static List<DroneNetLink> nets(GameHost h) { return new ArrayList<>(DroneNetSavedData.get(h.overworld).all()); }

    /** Two stone posts at A and B; the player strings a net between their tops (creative: at once). */
    static DroneNetLink strung(GameHost h, ServerPlayer p) {
        h.overworld.setBlock(A, Blocks.STONE.defaultBlockState(), 3);
        h.overworld.setBlock(B, Blocks.STONE.defaultBlockState(), 3);
        h.hold(p, new ItemStack(SbwEwAddon.DRONE_NET_ITEM.get(), 4), 2);
        h.useOn(p, A, Direction.UP);
        h.useOn(p, B, Direction.UP);
        // The tick lets the finished weave land in the store; get(0) throws if no net was strung.
        h.tick();
        return nets(h).get(0);
    }

    @Test
    void stringANetByHoldingUse() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Netter", 0, false);
        h.overworld.setBlock(A, Blocks.STONE.defaultBlockState(), 3);
        h.overworld.setBlock(B, Blocks.STONE.defaultBlockState(), 3);
        // A third post 30 blocks from A, past the 24-block span limit that NetFiberRulesTest
        // restores as the default.
        h.overworld.setBlock(new BlockPos(30, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        ItemStack net = h.hold(p, new ItemStack(SbwEwAddon.DRONE_NET_ITEM.get(), 3));
        assertEquals(text("tips.sbw_ew_addon.drone_net.anchor_a"), tip(h, p, () -> h.useOn(p, A, Direction.UP)));
        // The first click stores anchor A on the held stack as pending rather than placing
        // anything.
        assertTrue(StackNbt.get(net).getBoolean(DroneNetItem.TAG_PENDING));
        ServerPlayer q = h.join("Helper", 0, false);
        h.hold(q, new ItemStack(SbwEwAddon.DRONE_NET_ITEM.get()));
        h.useOn(q, B, Direction.UP);
        // A second player's click is answered on their own action bar, so tips are kept per
        // player.
        assertEquals(text("tips.sbw_ew_addon.drone_net.anchor_a"), h.actionBar(q), "another player's tip is shown to them too");
        // The top of (0, 63, 1) gives an end at (0.5, 64.02, 1.5), about 1.41 from A's (0.5,
        // 65.02, 0.5), which is under the 1.5 minimum.
        assertEquals(text("tips.sbw_ew_addon.drone_net.too_close"), tip(h, p, () -> h.useOn(p, new BlockPos(0, 63, 1), Direction.UP)));
        assertEquals(text("tips.sbw_ew_addon.drone_net.too_far"), tip(h, p, () -> h.useOn(p, new BlockPos(30, 64, 0), Direction.UP)));
        // Rejected second clicks leave the stored first anchor at A's centre x of 0.5.
        assertEquals(0.5, StackNbt.get(net).getDouble(DroneNetItem.TAG_AX), "A is kept");

        h.useOn(p, B, Direction.UP);
        // A five-block span weaves for 8 + 3 × 5 = 23 ticks.
        assertEquals(23, StackNbt.get(net).getInt(DroneNetItem.TAG_BUILD_TICKS));
        assertTrue(p.isUsingItem());
        h.tick(22); // the first tick of the use counts 0 held: the net is done on the 24th
        // The countdown is passed in seconds: one tick left is 1/20 s.
        assertEquals(text("tips.sbw_ew_addon.drone_net.weaving_countdown", 1 / 20.0F), tip(h, p, h::tick));
        assertTrue(nets(h).isEmpty(), "still weaving");
        // Tension sounds at 8 and 16 ticks held; 24 is never reached before the net completes.
        assertEquals(2, sounds(h, ModSounds.FIBER_TENSION.get()), "at 8 and 16 ticks held");
        ActionBarTips.clearGate();
        h.tick();
        assertEquals(1, nets(h).size());
        DroneNetLink link = nets(h).get(0);
        assertEquals(new Vec3(0.5, 65.02, 0.5), link.a);
        assertEquals(new Vec3(5.5, 65.02, 0.5), link.b);
        assertEquals(1, sounds(h, ModSounds.FIBER_SNAP.get()));
        assertTrue(sentLately("drone_net_sync"));
        // Three nets were held and one was spent on the net.
        assertEquals(2, p.getMainHandItem().getCount());
        assertFalse(StackNbt.get(p.getMainHandItem()).getBoolean(DroneNetItem.TAG_PENDING));
        assertFalse(p.isUsingItem());

        // Releasing mid-weave keeps A; sneak-use in the air then drops it.
        h.useOn(p, A, Direction.UP);
        // Clicking B again with A still pending starts a fresh weave.
        h.useOn(p, B, Direction.UP);
        h.tick(5);
        assertEquals(text("tips.sbw_ew_addon.drone_net.weave_cancelled"), tip(h, p, () -> h.releaseUse(p)));
        CompoundTag tag = StackNbt.get(p.getMainHandItem());
        // Releasing mid-weave keeps anchor A pending but drops the weave state, so the next B
        // click restarts the timing.
        assertTrue(tag.getBoolean(DroneNetItem.TAG_PENDING) && !tag.contains(DroneNetItem.TAG_BUILDING));
        h.sneak(p, true);
        // Sneak-using in the air clears the pending anchor without touching placed nets.
        assertEquals(text("tips.sbw_ew_addon.drone_net.cancelled"), tip(h, p, () -> h.useItem(p)));
        assertFalse(StackNbt.get(p.getMainHandItem()).getBoolean(DroneNetItem.TAG_PENDING));
        assertEquals(1, nets(h).size());
        assertEquals(2, p.getMainHandItem().getCount(), "cancelling costs nothing");
    }

    @Test
    void takeDownReloadAndCollapse() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Netter", 0, false);
        // Creative is on only while stringing, so the net completes at once and no item is spent.
        p.getAbilities().instabuild = true;
        strung(h, p);
        p.getAbilities().instabuild = false;
        assertEquals(4, p.getMainHandItem().getCount(), "creative weaves at once and keeps the net");
        h.sneak(p, true);
        // Sneak-using the block below mid-span removes the net; with creative now off, one net
        // comes back, taking 4 to 5.
        assertEquals(text("tips.sbw_ew_addon.drone_net.removed"), tip(h, p, () -> h.useOn(p, new BlockPos(3, 63, 0), Direction.UP)));
        assertTrue(nets(h).isEmpty());
        assertEquals(5, count(p), "one net back");
        h.sneak(p, false);

        p.getAbilities().instabuild = true;
        DroneNetLink link = strung(h, p);
        // Reloading the data storage forces the stored nets through a save and load.
        h.overworld.getDataStorage().reload();
        List<DroneNetLink> back = nets(h);
        assertEquals(1, back.size());
        assertEquals(link.id, back.get(0).id);
        assertEquals(link.b, back.get(0).b);
        assertEquals(link.halfWidth, back.get(0).halfWidth);
        CompoundTag old = link.save();
        // Taking out the width field makes load rebuild the net from its end points; the anchors
        // must still match.
        old.remove("Wx"); // a save from before the width data, rebuilt from its end points
        DroneNetLink rebuilt = DroneNetLink.load(old);
        assertEquals(List.of(link.anchorA, link.anchorB), List.of(rebuilt.anchorA, rebuilt.anchorB));

        // Removing anchor B collapses the net on the next tick and drops one net item at mid-span:
        // x (0.5 + 5.5) / 2 = 3, at the anchors' height 65.02.
        h.overworld.setBlock(B, Blocks.AIR.defaultBlockState(), 3);
        h.tick();
        assertTrue(nets(h).isEmpty(), "the net collapses");
        List<ItemEntity> drops = h.overworld.getEntitiesOfClass(ItemEntity.class, new AABB(A).inflate(8));
        assertEquals(1, drops.size());
        assertEquals(SbwEwAddon.DRONE_NET_ITEM.get(), drops.get(0).getItem().getItem());
        assertEquals(new Vec3(3, 65.02, 0.5), drops.get(0).position());
    }

    @Test
    void netCatchesADroneAndSlowsAWalker() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Pilot");
        DroneNetLink link = strung(h, p);
        // The pilot stands well off the net at z 8.5.
        p.teleportTo(0.5, 64, 8.5);
        AdvancedDroneEntity drone = FpvFlightTest.flying(h, p, 3, 70, 0.5);
        ItemStack mon = p.getMainHandItem();
        // The drone is put inside the span between x 0.5 and 5.5, a little above the anchors'
        // height of 65.02.
        drone.setPos(3, 65.4, 0.5);
        h.tick();
        CompoundTag data = drone.getPersistentData();
        assertTrue(data.getBoolean(DroneNetTrap.TAG_TRAPPED));
        assertEquals(link.id, data.getUUID(DroneNetTrap.TAG_NET_ID));
        // A trapped drone gets no gravity and zero power, and its trap state is kept in its
        // persistent data.
        assertTrue(drone.isNoGravity() && drone.getPower() == 0 && drone.isNetTrapped());
        assertEquals(1, sounds(h, ModSounds.NET_IMPACT.get()));
        assertTrue(sentLately("drone_net_fx"), "struggle effects to trackers");
        // The pilot's monitor stack, read before the drone moved, carries the stuck warning flag.
        assertTrue(StackNbt.get(mon).getBoolean("DroneNetStuck"));
        // Holding jump on the client for ten ticks counts as struggling and raises the loop
        // sound's pitch above 1.05.
        h.holdKey(h.mc.options.keyJump, true);
        h.tick(10);
        assertTrue(h.mc.getSoundManager().getPlaying().stream().anyMatch(s -> s instanceof DroneNetLoopSound l && l.getPitch() > 1.05f),
                "the held stick is heard as struggle");
        h.holdKey(h.mc.options.keyJump, false);
        // While trapped the drone is held at the locked height stored in its data.
        assertEquals(data.getDouble(DroneNetTrap.TAG_LOCK_Y), drone.getY(), 1e-9, "held on the sheet");
        assertTrue(h.hudText().contains(text("hud.sbw_ew_addon.drone_net.title")), "" + h.hudText());
        ServerPlayer second = h.join("Second");
        second.teleportTo(0.5, 64, 12.5);
        // A second pilot's drone caught in the same net, checked so one trap does not clear
        // another's warning.
        AdvancedDroneEntity other = FpvFlightTest.flying(h, second, 4, 70, 0.5);
        ItemStack otherMon = second.getMainHandItem();
        other.setPos(4, 65.4, 0.5);
        h.tick(10);
        assertTrue(other.isNetTrapped());
        assertTrue(StackNbt.get(mon).getBoolean("DroneNetStuck") && StackNbt.get(otherMon).getBoolean("DroneNetStuck"),
                "each trapped drone's pilot keeps the warning");

        ServerPlayer w = h.join("Walker", 0, false);
        // The walker starts inside the net at x 1.5, in survival.
        w.teleportTo(1.5, 64, 0.5);
        long pass = sounds(h, ModSounds.NET_PASS.get());
        for (int i = 0; i < 4; i++) {
            h.tick();
            w.move(MoverType.SELF, new Vec3(0.3, 0, 0)); // its client walks it
        }
        // Four client moves of 0.3 each, scaled by 0.68: 1.5 + 4 × 0.3 × 0.68 = 2.316.
        assertEquals(1.5 + 4 * 0.3 * 0.68, w.getX(), 1e-9, "slowed by netDrag");
        // Walking through the net for four ticks plays the pass sound only once.
        assertEquals(pass + 1, sounds(h, ModSounds.NET_PASS.get()));

        h.hold(w, new ItemStack(SbwEwAddon.DRONE_NET_ITEM.get()));
        h.sneak(w, true);
        // Taking the net down outside creative adds one net to the one held, giving 2.
        h.useOn(w, new BlockPos(3, 63, 0), Direction.UP);
        assertEquals(2, count(w), "one net back outside creative");
        // The trapped drone is kept for 12 ticks of grace after the net goes and released on the
        // 13th.
        h.tick(12);
        assertTrue(data.getBoolean(DroneNetTrap.TAG_TRAPPED), "grace");
        h.tick();
        assertFalse(data.getBoolean(DroneNetTrap.TAG_TRAPPED), "released");
        assertFalse(drone.isNetTrapped());
        assertFalse(StackNbt.get(mon).getBoolean("DroneNetStuck"));

        // A curtain strung 14 wide between two north faces catches in the middle, on the sagged sheet.
        BlockPos c = new BlockPos(20, 70, 0), d = new BlockPos(34, 70, 0);
        h.overworld.setBlock(c, Blocks.STONE.defaultBlockState(), 3);
        h.overworld.setBlock(d, Blocks.STONE.defaultBlockState(), 3);
        h.sneak(w, false);
        w.getAbilities().instabuild = true;
        // The walker is in creative now, so each north-face click completes the curtain at once,
        // with no weave and no tick.
        h.useOn(w, c, Direction.NORTH);
        h.useOn(w, d, Direction.NORTH);
        // The first net was taken down, so the curtain is the only one stored.
        DroneNetLink curtain = nets(h).get(0);
        // A 14-block span sags 12% of its length: 0.12 × 14 = 1.68.
        assertEquals(1.68, curtain.sag(), 1e-9);
        // Mid-span x 27.5, anchor height 70, just north of the posts at z −0.3, where the
        // north-face curtain hangs.
        drone.setPos(27.5, 70, -0.3);
        h.tick();
        assertTrue(data.getBoolean(DroneNetTrap.TAG_TRAPPED));
        assertEquals(curtain.id, data.getUUID(DroneNetTrap.TAG_NET_ID));
    }

    /** Vertices drawn in one game tick's frame. */
    static long frame(GameHost h) {
        // Vertex totals are cumulative, so the frame's share is the difference across one tick.
        long v = BufferUploader.verticesDrawn();
        h.tick();
        return BufferUploader.verticesDrawn() - v;
    }

    static boolean loopPlaying(GameHost h) {
        // Matches only loop sounds not yet stopped, so a finished loop left in the playing list
        // does not count.
        return h.mc.getSoundManager().getPlaying().stream().anyMatch(s -> s instanceof DroneNetLoopSound l && !l.isStopped());
    }

    @Test
    void netsOnTheClient() {
        GameHost h = GameHost.start();
        ServerPlayer p = h.join("Eve");
        h.overworld.setBlock(A, Blocks.STONE.defaultBlockState(), 3);
        h.overworld.setBlock(B, Blocks.STONE.defaultBlockState(), 3);
        h.hold(p, new ItemStack(SbwEwAddon.DRONE_NET_ITEM.get(), 4), 2);
        // Baseline frame with nets held but nothing anchored.
        long none = frame(h);
        h.useOn(p, A, Direction.UP);
        long marker = frame(h);
        // Aiming the client at B's top makes the pending net draw a preview line to it.
        h.mc.hitResult = new BlockHitResult(new Vec3(5.5, 65, 0.5), Direction.UP, B, false);
        long preview = frame(h);
        // Each stage must draw more: nothing, then the marker at A, then the preview as well.
        assertTrue(none < marker && marker < preview, none + " " + marker + " " + preview);

        h.useOn(p, B, Direction.UP);
        long on = frame(h);
        // Turning the net effects setting off must draw fewer vertices than with it on.
        ModConfigs.CLIENT.netFx.set(false);
        long off = frame(h);
        ModConfigs.CLIENT.netFx.set(true);
        assertTrue(on > off, on + " " + off);

        AdvancedDroneEntity drone = FpvFlightTest.flying(h, p, 3, 70, 0.5);
        drone.setPos(3, 65.4, 0.5);
        h.tick(2);
        assertTrue(loopPlaying(h), "the struggle loop");
        // Leaving stops the struggle loop on that client.
        h.leave(p);
        assertFalse(loopPlaying(h));
        // The net is removed on the server while the player is away, so the rejoined client gets
        // no news of it.
        DroneNetSavedData.get(h.overworld).remove(nets(h).get(0).id);
        p = h.join("Eve");
        on = frame(h);
        ModConfigs.CLIENT.netFx.set(false);
        off = frame(h);
        ModConfigs.CLIENT.netFx.set(true);
        // With no net known, the effects setting changes nothing drawn.
        assertEquals(off, on, "the logged-out client forgot the net");

        // A net strung 400 blocks off reaches the client once the player walks up to it.
        p.teleportTo(400.5, 64, 0.5);
        strung(h, h.join("Builder"));
        p.teleportTo(2.5, 64, 4.5);
        h.tick(20);
        on = frame(h);
        ModConfigs.CLIENT.netFx.set(false);
        off = frame(h);
        ModConfigs.CLIENT.netFx.set(true);
        assertTrue(on > off, on + " " + off);
    }
}
