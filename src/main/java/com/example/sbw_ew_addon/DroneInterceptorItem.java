/*
 * Implements a handheld item that, on use, attaches the user's view to the nearest airborne drone
 * whose controller is a live player in the same level and which is not fiber-linked, then keeps
 * that session going each server tick while an embedded battery pays ENERGY_PER_TICK. All session
 * state lives in the stack's tag (Observing, ObservedDrone, noise, HUD values, fail counters),
 * which use, tickObserver, beginFailSequence and stopObserving read and rewrite through StackNbt.
 * A session begins in startObserving and is refreshed by tickObserver. When the target cannot be
 * resolved or leaves range, the session switches to a timed failure sequence that ends in
 * stopObserving; running out of power or a second use ends it at once. The target searches share
 * findNearestAirborne with different filters, and the durability bar shows battery charge.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Drone Interceptor. Hijacks the video feed of the nearest piloted drone in range.
 * A lost link runs a 45-tick failure sequence with full static, then the session
 * is cut.
 */
public class DroneInterceptorItem extends Item {

    /** Fallback range when the config value cannot be read. */
    public static final double DEFAULT_RANGE = 200.0;

    /**
     * Reads the configured value on every call, so a config change takes effect on the next tick;
     * any Throwable from the lookup yields DEFAULT_RANGE instead.
     */
    public static double range() {
        try {
            return ModConfigs.COMMON.interceptorRange.get();
        } catch (Throwable e) {
            return DEFAULT_RANGE;
        }
    }

    /**
     * Drained once per server tick by tickObserver, and also the minimum charge hasPower requires
     * before use will start a session.
     */
    public static final int ENERGY_PER_TICK = 100;
    public static final int FAIL_VIDEO_TICK = 10;
    public static final int FAIL_CRIT_TICK = 20;
    /**
     * Failure tick at which tickFailSequence plays SIGNAL_LOST once and sets InterceptJamTime to
     * FAIL_JAM_WINDOW.
     */
    public static final int FAIL_CRT_TICK = 30;
    /**
     * Fail-tick count at which the session is stopped; the counter starts at 0 and is incremented
     * before the check, so the stop happens on the 45th fail tick.
     */
    public static final int FAIL_END_TICK = 45;
    /**
     * Counted down in the same tick it is set, so from tick 30 the tag reads 14, 13, and so on
     * down to 1 at tick 43; it is removed at tick 44, one tick before the session ends at 45.
     */
    public static final int FAIL_JAM_WINDOW = 15;

    public DroneInterceptorItem(Properties props) {
        super(props);
    }

    // ----------------------------- State helpers -----------------------------

    public static boolean isObserving(ItemStack stack) {
        // The empty and item-type checks come before the tag read, so any stack, such as an
        // arbitrary inventory slot, can be passed in.
        return !stack.isEmpty()
                && stack.getItem() instanceof DroneInterceptorItem
                && StackNbt.get(stack).getBoolean("Observing");
    }

    public static boolean isFailing(ItemStack stack) {
        // Requires Observing too, so a leftover InterceptFail flag on a stopped stack reads as not
        // failing.
        return isObserving(stack) && StackNbt.get(stack).getBoolean("InterceptFail");
    }

    /** The main-hand or off-hand stack that is currently mid-session, if any. */
    public static ItemStack findActive(Player player) {
        if (player == null) return ItemStack.EMPTY;
        ItemStack main = player.getMainHandItem();
        // The main hand is checked first, so if both hands hold observing stacks the main-hand one
        // wins.
        if (isObserving(main)) return main;
        ItemStack off = player.getOffhandItem();
        if (isObserving(off)) return off;
        return ItemStack.EMPTY;
    }

    /** Force-end every Drone Interceptor session stashed in the player's main inventory
     *  that is NOT in the main hand or off-hand. The held stack keeps its session. */
    public static void cancelStashedSessions(ServerPlayer player) {
        if (player == null) return;
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        for (ItemStack s : player.getInventory().items) {
            // Compares by reference, so only the exact stack objects in the hands are spared; any
            // other observing stack in the main inventory, even one with identical contents, is
            // ended with the stowed tip.
            if (s != main && s != off && isObserving(s)) {
                stopObserving(player, s, "tips.sbw_ew_addon.interceptor.stowed");
            }
        }
    }

    // ----------------------------- Battery -----------------------------

    /** Holds the embedded battery item, if any. {@link ItemStack#EMPTY} when none. */
    public static ItemStack getBattery(ItemStack stack) {
        CompoundTag nbt = StackNbt.getOrCreate(stack);
        // A stack with no BatteryItem key reports EMPTY, so the energy getters below return 0 for
        // it.
        if (!nbt.contains("BatteryItem")) return ItemStack.EMPTY;
        return StackIO.load(nbt.getCompound("BatteryItem"));
    }

    public static void setBattery(ItemStack stack, ItemStack battery) {
        CompoundTag nbt = StackNbt.getOrCreate(stack);
        // Passing null or an empty stack removes the key, which detaches the battery.
        if (battery == null || battery.isEmpty()) {
            nbt.remove("BatteryItem");
        } else {
            nbt.put("BatteryItem", StackIO.save(battery, (Level) null));
        }
        // The tag is written back to the stack after the edit; drainEnergy depends on this to
        // persist the reduced charge.
        StackNbt.set(stack, nbt);
    }

    public static int getBatteryEnergy(ItemStack stack) {
        ItemStack battery = getBattery(stack);
        if (battery.isEmpty()) return 0;
        return StackEnergy.stored(battery);
    }

    public static int getBatteryMaxEnergy(ItemStack stack) {
        ItemStack battery = getBattery(stack);
        // A result of 0 means no battery, and isBarVisible and getBarColor use that to hide the
        // bar or show it red.
        if (battery.isEmpty()) return 0;
        return StackEnergy.max(battery);
    }

    public static boolean hasPower(ItemStack stack, Player player) {
        // Creative (instabuild) players always count as powered, whatever the battery holds.
        if (player != null && player.getAbilities().instabuild) return true;
        return getBatteryEnergy(stack) >= ENERGY_PER_TICK;
    }

    /** Best-effort: drain from the embedded battery; creative skips. */
    public static boolean drainEnergy(ItemStack stack, Player player, int amount) {
        if (player != null && player.getAbilities().instabuild) return true;
        ItemStack battery = getBattery(stack);
        if (battery.isEmpty()) return false;
        IEnergyStorage handler = StackEnergy.of(battery);
        boolean ok = false;
        // All or nothing: with 60 stored and 100 requested, nothing is extracted and false is
        // returned, which makes tickObserver end the session.
        if (handler != null && handler.getEnergyStored() >= amount) {
            handler.extractEnergy(amount, false);
            ok = true;
        }
        // The battery is saved back into the item only after a successful extraction.
        if (ok) setBattery(stack, battery);
        return ok;
    }

    // ----------------------------- Interaction -----------------------------

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Alt held: pass so the alt-use handling takes over.
        if (player.getPersistentData().getBoolean("AltDown")) {
            return InteractionResultHolder.pass(stack);
        }
        // On the client the call only reports success; every state change happens on the server
        // side below.
        if (level.isClientSide()) return InteractionResultHolder.sidedSuccess(stack, true);
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.pass(stack);

        // A use while a session is running toggles it off instead of retargeting.
        if (isObserving(stack)) {
            stopObserving(sp, stack, "tips.sbw_ew_addon.interceptor.stopped");
            return InteractionResultHolder.consume(stack);
        }

        if (!hasPower(stack, player)) {
            player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.interceptor.no_power")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(stack);
        }

        // Refuse while an advanced FPV monitor session is active.
        if (!AdvancedDroneChunkLoader.findActiveAdvancedMonitor(sp).isEmpty()) {
            player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.interceptor.busy_fpv")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(stack);
        }

        ServerLevel sl = (ServerLevel) level;
        DroneEntity target = findNearestPiloted(sl, sp.position());
        if (target == null) {
            // With no eligible target, a second search with the fiber filter inverted picks the
            // message: fiber_immune if a fiber-piloted drone is in range, otherwise no_target.
            String key = findNearestFiberPiloted(sl, sp.position()) != null
                    ? "tips.sbw_ew_addon.interceptor.fiber_immune"
                    : "tips.sbw_ew_addon.interceptor.no_target";
            player.displayClientMessage(Component.translatable(key)
                    .withStyle(ChatFormatting.YELLOW), true);
            return InteractionResultHolder.fail(stack);
        }

        startObserving(sp, stack, target);
        return InteractionResultHolder.consume(stack);
    }

    // ----------------------------- Session lifecycle -----------------------------

    public static void startObserving(ServerPlayer player, ItemStack stack, DroneEntity drone) {
        CompoundTag nbt = StackNbt.getOrCreate(stack);
        // Clearing fail tags first stops leftovers from an earlier failure from throwing the new
        // session straight into the failure sequence.
        clearFailTags(nbt);
        nbt.putBoolean("Observing", true);
        nbt.putString("ObservedDrone", drone.getStringUUID());
        // Starting static level; from the next tick on, tickObserver recomputes it from distance.
        nbt.putFloat("InterceptNoise", 0.82f);
        // Park the pilot body first, then attach the view to the drone.
        StackNbt.set(stack, nbt);
        // Both park calls receive the same tag object that was just stored on the stack.
        AdvancedDroneChunkLoader.beginFpvPark(player, nbt);
        AdvancedDroneChunkLoader.parkOnDrone(player, drone, nbt);
        // Mirror the drone position into the stack tag.
        nbt.putDouble("PosX", drone.getX());
        nbt.putDouble("PosY", drone.getY());
        nbt.putDouble("PosZ", drone.getZ());
        StackNbt.set(stack, nbt);
        // Distance is measured from the parked body position returned by getBodyPos, the same
        // reference tickObserver uses for its range check.
        Vec3 body = AdvancedDroneChunkLoader.getBodyPos(player, nbt);
        double dist = body.distanceTo(drone.position());
        player.displayClientMessage(Component.translatable(
                "tips.sbw_ew_addon.interceptor.linked", dist).withStyle(ChatFormatting.GREEN), true);
    }

    public static void stopObserving(ServerPlayer player, ItemStack stack, @Nullable String tipKey) {
        CompoundTag nbt = StackNbt.getOrCreate(stack);
        // Also true when park keys remain without the Observing flag, so endFpvPark still runs for
        // a stack whose park state outlived the flag.
        boolean wasObserving = nbt.getBoolean("Observing")
                || nbt.getBoolean("FpvParkActive")
                || nbt.contains("PilotBodyX");
        nbt.putBoolean("Observing", false);
        nbt.remove("ObservedDrone");
        nbt.remove("InterceptNoise");
        nbt.remove("HudDist");
        StackNbt.set(stack, nbt);
        clearFailTags(nbt);
        if (wasObserving) {
            AdvancedDroneChunkLoader.endFpvPark(player, nbt);
        }
        // Return the camera to the player if it is still on another entity.
        if (player.getCamera() != player) {
            player.setCamera(player);
        }
        // A null key ends the session without a message.
        if (tipKey != null) {
            player.displayClientMessage(Component.translatable(tipKey)
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    private static void clearFailTags(CompoundTag nbt) {
        // Also clears the tags DroneHack keeps, so a restart or stop leaves none of its state
        // behind.
        DroneHack.clearTags(nbt);
        nbt.remove("InterceptFail");
        nbt.remove("InterceptFailTicks");
        nbt.remove("InterceptJamTime");
        nbt.remove("InterceptFailReason");
    }

    /** Begin the failure sequence; the session itself is then cleared by
     *  {@link #tickFailSequence}. Safe to call repeatedly — only the first
     *  call has effect. */
    public static void beginFailSequence(ServerPlayer player, ItemStack stack, String reason) {
        if (!isObserving(stack)) return;
        CompoundTag nbt = StackNbt.getOrCreate(stack);
        if (nbt.getBoolean("InterceptFail")) return;
        nbt.putBoolean("InterceptFail", true);
        // The counter starts at 0, and tickFailSequence increments before comparing, so its first
        // call sees 1.
        nbt.putInt("InterceptFailTicks", 0);
        // A null reason is stored as "lost".
        nbt.putString("InterceptFailReason", reason == null ? "lost" : reason);
        // Static is pinned to full and the distance readout is dropped for the whole failure
        // sequence.
        nbt.putFloat("InterceptNoise", 1.0f);
        nbt.remove("HudDist");
        StackNbt.set(stack, nbt);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.JAM_WARNING.get(), SoundSource.PLAYERS,
                0.85f, 0.65f);
    }

    /** Starts the failure sequence for every player in the level whose active
     *  interceptor is observing the given drone. */
    public static void notifyDroneDestroyed(ServerLevel level, String droneUuid) {
        if (level == null || droneUuid == null || droneUuid.isEmpty()) return;
        for (ServerPlayer p : level.players()) {
            // Only each player's held active stack is checked; an observing stack sitting
            // elsewhere in an inventory is not notified here.
            ItemStack s = findActive(p);
            if (s.isEmpty()) continue;
            if (droneUuid.equals(StackNbt.get(s).getString("ObservedDrone"))) {
                beginFailSequence(p, s, "destroyed");
            }
        }
    }

    // ----------------------------- Server tick -----------------------------

    public static void tickObserver(ServerPlayer sp, ItemStack stack) {
        if (!isObserving(stack)) return;
        CompoundTag nbt = StackNbt.getOrCreate(stack);

        // A failing stack returns before the energy drain, so the failure sequence costs no
        // battery.
        if (nbt.getBoolean("InterceptFail")) {
            tickFailSequence(sp, stack, nbt);
            return;
        }

        // Energy is drained before the target is resolved, so running out of power stops the
        // session directly without a failure sequence.
        if (!drainEnergy(stack, sp, ENERGY_PER_TICK)) {
            stopObserving(sp, stack, "tips.sbw_ew_addon.interceptor.no_power");
            return;
        }

        DroneEntity target = resolveObserved(sp, nbt);
        if (target == null) {
            beginFailSequence(sp, stack, "lost");
            return;
        }

        Vec3 body = AdvancedDroneChunkLoader.getBodyPos(sp, nbt);
        double dist = body.distanceTo(target.position());
        // Compared against the parked body position; with a range of 200, a drone at 201 blocks
        // starts the failure sequence with reason range.
        if (dist > range()) {
            beginFailSequence(sp, stack, "range");
            return;
        }

        // The park is refreshed every tick, and any Throwable from it is treated as a lost link.
        try {
            AdvancedDroneChunkLoader.beginFpvPark(sp, nbt);
            AdvancedDroneChunkLoader.parkOnDrone(sp, target, nbt);
        } catch (Throwable t) {
            beginFailSequence(sp, stack, "lost");
            return;
        }

        // Static: grows with range, plus random jitter every other tick and 2-tick bursts every 11 ticks.
        float noise = (float) (0.78 + 0.22 * Math.min(1.0, dist / range()));
        if ((sp.tickCount & 1) == 0) {
            noise += sp.getRandom().nextFloat() * 0.18f;
        }
        int t = sp.tickCount % 11;
        if (t < 2) {
            noise = Math.min(1.0f, noise + 0.12f);
        }
        // The final clamp also covers even ticks where the random jitter pushed the value past 1.0
        // outside a burst.
        nbt.putFloat("InterceptNoise", Math.min(1.0f, noise));
        nbt.putInt("HudEnergy", getBatteryEnergy(stack));
        nbt.putInt("HudMaxEnergy", getBatteryMaxEnergy(stack));
        // The HUD values and drone position are stored together, in one write per tick.
        nbt.putFloat("HudDist", (float) dist);
        nbt.putDouble("PosX", target.getX());
        nbt.putDouble("PosY", target.getY());
        nbt.putDouble("PosZ", target.getZ());
        StackNbt.set(stack, nbt);

        if (sp.level() instanceof ServerLevel sl) {
            FpvThreatWarnings.notifyInterceptVictim(sl, target, sp, dist);
        }

        // Runs last, after the tag has been saved, with the same distance used for the range
        // check.
        DroneHack.tick(sp, stack, target, dist);
    }

    /** The drone is gone or out of range — run the failure timeline, then end the
     *  session after 45 ticks. */
    private static void tickFailSequence(ServerPlayer sp, ItemStack stack, CompoundTag nbt) {
        int ticks = nbt.getInt("InterceptFailTicks") + 1;
        nbt.putInt("InterceptFailTicks", ticks);
        // Full static is written on every fail tick, overriding any other value.
        nbt.putFloat("InterceptNoise", 1.0f);
        StackNbt.set(stack, nbt);

        // Keep the pilot body parked while the failure sequence runs.
        if (nbt.getBoolean("FpvParkActive") || nbt.contains("PilotBodyX")) {
            try {
                AdvancedDroneChunkLoader.beginFpvPark(sp, nbt);
            } catch (Throwable ignored) {}
        }

        // At tick 30: a one-shot sound plus a 15-tick jam tag.
        if (ticks == FAIL_CRT_TICK) {
            nbt.putInt("InterceptJamTime", FAIL_JAM_WINDOW);
            StackNbt.set(stack, nbt);
            sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                    ModSounds.SIGNAL_LOST.get(), SoundSource.PLAYERS, 0.9f, 0.85f);
        }
        // Runs in the same tick the jam tag is set, so the 15 stored at tick 30 already reads 14
        // after that tick.
        if (nbt.contains("InterceptJamTime")) {
            int j = nbt.getInt("InterceptJamTime") - 1;
            if (j <= 0) {
                nbt.remove("InterceptJamTime");
                StackNbt.set(stack, nbt);
            } else {
                nbt.putInt("InterceptJamTime", j);
                StackNbt.set(stack, nbt);
            }
        }

        // Uses >=, so any count at or past FAIL_END_TICK stops the session with the signal_cut
        // tip.
        if (ticks >= FAIL_END_TICK) {
            stopObserving(sp, stack, "tips.sbw_ew_addon.interceptor.signal_cut");
        }
    }

    @Nullable
    private static DroneEntity resolveObserved(ServerPlayer player, CompoundTag nbt) {
        // Each null return makes tickObserver start the failure sequence with reason lost.
        String uuid = nbt.getString("ObservedDrone");
        if (uuid == null || uuid.isEmpty()) return null;
        DroneEntity d = JammerBlockEntity.findDroneByUuid(player.serverLevel(), uuid);
        // Dead or removed drones are treated like missing ones.
        if (d == null || !d.isAlive() || d.isRemoved()) return null;
        // The session ends once nobody is actively piloting the drone.
        if (!isActivelyPiloted(player.serverLevel(), d)) return null;
        // Fiber-linked drones are immune, so the session has to drop.
        if (isFiberPiloted(player.serverLevel(), d)) return null;
        return d;
    }

    // ----------------------------- Target lookup -----------------------------

    /** The nearest airborne drone within {@link #range()} that is actively piloted
     *  and not fiber-linked; otherwise {@code null}. */
    @Nullable
    public static DroneEntity findNearestPiloted(ServerLevel level, Vec3 from) {
        // Same eligibility rule as resolveObserved, so a drone that can be picked stays valid
        // until its pilot leaves, unlinks or switches to fiber.
        return findNearestAirborne(level, from, d -> isActivelyPiloted(level, d) && !isFiberPiloted(level, d));
    }

    /** The nearest live airborne drone in range that passes the filter. */
    @Nullable
    public static DroneEntity findNearestAirborne(ServerLevel level, Vec3 from, Predicate<DroneEntity> filter) {
        DroneEntity best = null;
        // Squared distances are compared throughout; with range 200 the limit is 40000, so only
        // drones at or inside range can be chosen.
        double bestDist = range() * range();
        for (DroneEntity d : DroneTickRegistry.dronesIn(level)) {
            // Null, dead, removed and grounded drones are skipped before any distance math.
            if (d == null || !d.isAlive() || d.isRemoved() || d.onGround()) continue;
            double dist = from.distanceToSqr(d.position());
            // The filter runs only for candidates at least as close as the current best, and on a
            // tie the drone seen later wins.
            if (dist <= bestDist && filter.test(d)) {
                bestDist = dist;
                best = d;
            }
        }
        return best;
    }

    /** Nearest drone that is both airborne AND has an operator piloting it through a
     *  fiber-linked monitor — i.e. the exclusion case that {@link #findNearestPiloted}
     *  filtered out. Drives the {@code fiber_immune} toast on a failed use. */
    @Nullable
    public static DroneEntity findNearestFiberPiloted(ServerLevel level, Vec3 from) {
        return findNearestAirborne(level, from, d -> isActivelyPiloted(level, d) && isFiberPiloted(level, d));
    }

    /** {@code true} when the drone is linked and its controller is a live player in this level. */
    public static boolean isActivelyPiloted(ServerLevel level, DroneEntity drone) {
        try {
            String ctrl = drone.getEntityData().get(DroneEntity.CONTROLLER);
            // "none" and "undefined" are treated as no controller; a malformed UUID throws in
            // fromString and is caught below as false.
            if (ctrl == null || ctrl.isEmpty() || "none".equals(ctrl) || "undefined".equals(ctrl)) return false;
            // An unlinked drone counts as not piloted even when its controller is set.
            if (!drone.getEntityData().get(DroneEntity.LINKED)) return false;
            Player p = level.getPlayerByUUID(UUID.fromString(ctrl));
            return p != null && p.isAlive();
        } catch (Throwable t) {
            return false;
        }
    }

    /** {@code true} when the controller drives the drone through a fiber-linked monitor. */
    public static boolean isFiberPiloted(ServerLevel level, DroneEntity drone) {
        // Checks neither LINKED nor whether the controller is alive; the searches pair it with
        // isActivelyPiloted.
        if (drone == null || level == null) return false;
        try {
            String ctrl = drone.getEntityData().get(DroneEntity.CONTROLLER);
            if (ctrl == null || ctrl.isEmpty() || "none".equals(ctrl) || "undefined".equals(ctrl)) return false;
            Player p = level.getPlayerByUUID(UUID.fromString(ctrl));
            if (p == null) return false;
            ItemStack fibered = FiberOpticCable.findLinkedMonitorWithFiber(p, drone.getStringUUID());
            return fibered != null && !fibered.isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    // ----------------------------- Tooltip -----------------------------

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.interceptor.alt_gui")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.interceptor.use")
                .withStyle(ChatFormatting.GRAY));
        // The range is cast to int for display, so 200.7 shows as 200.
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.interceptor.range", (int) range())
                .withStyle(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.interceptor.drain", ENERGY_PER_TICK)
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.interceptor.fiber_immune")
                .withStyle(ChatFormatting.DARK_GRAY));
        // The active line is added only while the stack is mid-session.
        if (isObserving(stack)) {
            tooltip.add(Component.translatable("tooltip.sbw_ew_addon.interceptor.active")
                    .withStyle(ChatFormatting.GREEN));
        }
        super.appendHoverText(stack, ctx, tooltip, flag);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return getBatteryMaxEnergy(stack) > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        int max = getBatteryMaxEnergy(stack);
        if (max <= 0) return 0;
        // Width runs from 0 to 13; for example, 2500 of 10000 gives round(3.25) = 3.
        return Math.round(13 * (float) getBatteryEnergy(stack) / (float) max);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        int max = getBatteryMaxEnergy(stack);
        // With no battery the colour is red; otherwise it is red below 20 percent, orange below 50
        // percent and green above that, so a 0.45 ratio shows orange.
        if (max <= 0) return 0xFF5555;
        float r = (float) getBatteryEnergy(stack) / (float) max;
        if (r < 0.2f) return 0xFF5555;
        if (r < 0.5f) return 0xFFAA00;
        return 0x55FF55;
    }
}
