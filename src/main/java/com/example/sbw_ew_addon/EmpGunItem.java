/*
 * Implements a hold-to-charge EMP weapon item powered only by a battery stack serialized in the
 * gun's NBT. `use` starts charging if enough energy is available. `onUseTick` plays cues, shows
 * progress and, every 4 ticks, pushes lock warnings to monitors linked to the aimed drone.
 * `releaseUsing` calls `tryFire` once at least 45 ticks have passed. `tryFire` reselects the
 * target, drains energy, broadcasts beam packets, applies `applyEmpKill` and queues chain hops as
 * delayed server tasks. State is shared through NBT flags on the gun (`EmpCharging`, `EmpAimHold`,
 * `BatteryItem`), drone persistent data (`EmpKill`) and linked monitor stacks.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 电磁枪：右键长按蓄力 45 tick，蓄满后松手发射，对准星附近的无人机施加 EMP 处决。
 * <ul>
 *   <li>主手或副手均可使用；能量由插入的蓄电池提供；</li>
 *   <li>蓄力不足时松手视为取消；</li>
 *   <li>命中后打上 {@code EmpKill} 标记，并向周边无人机连锁；</li>
 *   <li>射程 96 格。</li>
 * </ul>
 */
public class EmpGunItem extends Item {
    /**
     * NBT key holding the remaining ticks of the post-release aim pose; `tickAimHold` counts it
     * down.
     */
    private static final String TAG_AIM_HOLD = "EmpAimHold";
    /**
     * Use ticks required before a release fires; at 20 ticks per second this is 2.25 s.
     */
    public static final int CHARGE_TICKS = 45;
    /**
     * Energy per shot; also the minimum battery charge `hasPower` demands before charging can
     * start.
     */
    public static final int ENERGY_COST = 8000;
    /**
     * Reach of target selection and of the direct-hit ray, and the upper clamp of the air point on
     * a bent beam.
     */
    public static final double MAX_RANGE = 96.0;
    public static final float BOOM_VOLUME = 3.5F;
    public static final float BOOM_RANGE = 96.0F;
    /** 连锁搜索半径（格）。 */
    public static final double CHAIN_RANGE = 14.0;
    /**
     * Depth cap for chain hops; since the chain starts at depth 1 and stops after hop 9, at most
     * 10 drones are hit including the primary.
     */
    public static final int CHAIN_MAX = 10;
    /**
     * Server ticks between successive chain hops.
     */
    public static final int CHAIN_DELAY_TICKS = 5;
    /**
     * Aim pose length written by `startAimHold`, counted down once per inventory tick.
     */
    public static final int AIM_HOLD_TICKS = 20;

    public EmpGunItem(Properties props) {
        super(props);
    }

    /**
     * 持枪瞄准架势：正在使用本枪，或处于松手后的短暂维持 {@code EmpAimHold} 期间时为真。
     */
    public static boolean isAimPosing(@Nullable LivingEntity holder, ItemStack stack) {
        // Null holders, empty stacks and stacks of other items never pose.
        if (holder == null || stack.isEmpty() || !(stack.getItem() instanceof EmpGunItem)) return false;
        // The held stack is compared by identity, so a second EMP gun in the other hand does not
        // count as being used.
        if (holder.isUsingItem() && holder.getUseItem().getItem() instanceof EmpGunItem
                && holder.getItemInHand(holder.getUsedItemHand()) == stack) return true;
        // Outside active use, the pose lasts while the countdown is positive.
        return StackNbt.get(stack).getInt(TAG_AIM_HOLD) > 0;
    }

    /** 保持瞄准架势约 1 s。 */
    public static void startAimHold(ItemStack stack) {
        // Overwrites any running countdown, so each call restarts the pose at the full 20 ticks.
        StackNbt.modify(stack, t -> t.putInt(TAG_AIM_HOLD, AIM_HOLD_TICKS));
    }

    /**
     * Called every inventory tick. Starting from 20, the value drops to 1 over 19 ticks and the
     * key is removed on the 20th, so the pose lasts exactly 20 ticks.
     */
    private static void tickAimHold(ItemStack stack) {
        CompoundTag tag = StackNbt.getOrCreate(stack);
        int n = tag.getInt(TAG_AIM_HOLD);
        // With no active countdown nothing is written back.
        if (n <= 0) return;
        if (n <= 1) tag.remove(TAG_AIM_HOLD);
        else tag.putInt(TAG_AIM_HOLD, n - 1);
        // The edited tag is written back through `StackNbt.set`, the same pattern every NBT edit
        // in this class follows.
        StackNbt.set(stack, tag);
    }

    /** 通过反射挂接客户端扩展；找不到该类时静默跳过。 */
    public void initializeClient(@NotNull Consumer<IClientItemExtensions> consumer) {
        // The class is looked up by name and must expose a public static `INSTANCE` field
        // assignable to `IClientItemExtensions`. Any failure, whether the class, the field or the
        // cast, is swallowed and leaves the item with no client extension.
        try {
            Class<?> ext = Class.forName("com.example.sbw_ew_addon.EmpGunClientExtensions");
            Object instance = ext.getField("INSTANCE").get(null);
            consumer.accept((IClientItemExtensions) instance);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Creative (instabuild) players always pass. Everyone else needs at least 8000 in the inserted
     * battery, so 7999 fails.
     */
    public static boolean hasPower(ItemStack stack, Player player) {
        if (player != null && player.getAbilities().instabuild) return true;
        return getBatteryEnergy(stack) >= ENERGY_COST;
    }

    /** 电磁枪没有内部 FE 池：能量只完全由当前插入的蓄电池提供。 */
    public static int getBatteryEnergy(ItemStack stack) {
        // With no battery inserted, this reports 0. The tooltip and durability bar treat that as
        // having no battery.
        ItemStack bat = getBattery(stack);
        if (bat.isEmpty()) return 0;
        return StackEnergy.stored(bat);
    }

    public static int getBatteryMaxEnergy(ItemStack stack) {
        ItemStack bat = getBattery(stack);
        if (bat.isEmpty()) return 0;
        return StackEnergy.max(bat);
    }

    /**
     * The battery is kept as a serialized stack under `BatteryItem` and is rebuilt from the tag on
     * every call. `drainEnergy` therefore stores it back with `setBattery` after extracting
     * energy.
     */
    public static ItemStack getBattery(ItemStack stack) {
        CompoundTag tag = StackNbt.getOrCreate(stack);
        if (!tag.contains("BatteryItem")) return ItemStack.EMPTY;
        return StackIO.load(tag.getCompound("BatteryItem"));
    }

    public static void setBattery(ItemStack stack, @Nullable ItemStack battery) {
        CompoundTag tag = StackNbt.getOrCreate(stack);
        // A null or empty battery removes the key, which makes `getBattery` return
        // `ItemStack.EMPTY`.
        if (battery == null || battery.isEmpty()) {
            tag.remove("BatteryItem");
            StackNbt.set(stack, tag);
        } else {
            tag.put("BatteryItem", StackIO.save(battery, (Level) null));
            StackNbt.set(stack, tag);
        }
    }

    /**
     * Creative players fire for free. Otherwise the method returns false when there is no battery,
     * no energy capability, or too little stored energy. The check comes before extraction, so
     * 7999 stored against a cost of 8000 drains nothing.
     */
    public static boolean drainEnergy(ItemStack stack, Player player, int amount) {
        if (player != null && player.getAbilities().instabuild) return true;
        ItemStack bat = getBattery(stack);
        if (bat.isEmpty()) return false;
        IEnergyStorage energy = StackEnergy.of(bat);
        boolean ok = false;
        if (energy != null && energy.getEnergyStored() >= amount) {
            energy.extractEnergy(amount, false);
            ok = true;
        }
        // The battery is re-serialized only when energy was taken.
        if (ok) setBattery(stack, bat);
        return ok;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // 按住 Alt 时不蓄力，放行给 Alt+右键的其他处理
        if (player.getPersistentData().getBoolean("AltDown")) return InteractionResultHolder.pass(stack);
        // The message and sound are produced server-side only, but both sides return fail, so no
        // use cycle begins.
        if (!hasPower(stack, player)) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.emp.no_power")
                        .withStyle(ChatFormatting.RED), true);
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        ModSounds.POWER_DEAD.get(), SoundSource.PLAYERS, 0.7F, 0.85F);
            }
            return InteractionResultHolder.fail(stack);
        }
        // Starting the use cycle drives `onUseTick` every tick and `releaseUsing` when the button
        // is let go.
        player.startUsingItem(hand);
        // The client starts the looping charge sound. The server sets `EmpCharging` so
        // `inventoryTick` can clear it if use ends without a release.
        if (level.isClientSide) {
            clientChargeSound(true, player);
        } else {
            StackNbt.modify(stack, t -> t.putBoolean("EmpCharging", true));
        }
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // With this very long duration, `remaining` counts down from 72000, so 72000 minus
        // `remaining` gives the ticks held.
        return 72000;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (!(entity instanceof Player player)) return;
        // Charge fraction clamped to 1. For example, 18 ticks held gives 18/45 = 0.4.
        int used = getUseDuration(stack, entity) - remaining;
        float f = Math.min(1.0F, used / (float) CHARGE_TICKS);
        if (!level.isClientSide) {
            // 蓄力充能提示音：约每 0.8 s 一次微弱电流声
            if (used > 0 && used % 16 == 0 && f < 1.0F) {
                // The crackle gets louder and higher with charge. At 16 ticks, f ≈ 0.356, giving
                // pitch ≈ 1.046 and volume ≈ 0.374. At 48 ticks f is 1, so it stays silent.
                float pitch = 0.85F + f * 0.55F;
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        ModSounds.STATIC_SHORT.get(), SoundSource.PLAYERS, 0.25F + f * 0.35F, pitch);
            }
            // The ready cue fires exactly once, on tick 45. Before that, progress is shown every 5
            // ticks; for example, tick 30 shows 66.
            if (used == CHARGE_TICKS) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        ModSounds.UI_CONFIRM.get(), SoundSource.PLAYERS, 1.0F, 0.65F);
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.emp.ready")
                        .withStyle(ChatFormatting.AQUA), true);
            } else if (f < 1.0F && used % 5 == 0) {
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.emp.charging", (int) (f * 100))
                        .withStyle(ChatFormatting.YELLOW), true);
            }
            // 蓄力期间同时提示监控器「电磁锁警告」
            if (used % 4 == 0) {
                // Runs the same target search used to fire and pushes the current charge to that
                // drone's monitors. The cast holds because this branch runs only on the server.
                DroneEntity tgt = findLookedDrone(level, player, MAX_RANGE);
                if (tgt != null) notifyEmpLock((ServerLevel) level, tgt, f);
            }
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        // Computed before the side split so the client and server agree on whether charging
        // finished.
        int used = getUseDuration(stack, entity) - remaining;
        // The client stops the charge sound, clears its copy of the flag and starts its own aim
        // pose so the pose shows without waiting for sync.
        if (level.isClientSide) {
            clientChargeSound(false, null);
            StackNbt.modify(stack, t -> t.remove("EmpCharging"));
            // 蓄满后松手：客户端同步进入瞄准架势维持
            if (used >= CHARGE_TICKS) startAimHold(stack);
            return;
        }
        // Non-player users only have the flag cleared.
        if (!(entity instanceof Player player)) {
            StackNbt.modify(stack, t -> t.remove("EmpCharging"));
            return;
        }
        StackNbt.modify(stack, t -> t.remove("EmpCharging"));
        // Releasing before 45 ticks cancels. No energy is drained and no target is searched.
        if (used < CHARGE_TICKS) {
            player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.emp.charge_cancel")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The hand is found by comparing identity with the offhand item; any other stack is
        // treated as the main hand.
        tryFire(stack, (ServerLevel) level, player,
                player.getOffhandItem() == stack
                        ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // 先递减「瞄准架势维持」计数
        tickAimHold(stack);
        // The countdown above runs for every holder, but the leftover-flag cleanup needs a player.
        if (!(entity instanceof Player player)) return;
        // Compared by identity so that only this exact stack counts as in use.
        boolean using = player.isUsingItem() && player.getUseItem() == stack;
        // 兜底：已不在使用却仍带蓄力标记时，停止蓄力音并清标记
        if (!using && StackNbt.get(stack).getBoolean("EmpCharging")) {
            StackNbt.modify(stack, t -> t.remove("EmpCharging"));
            if (level.isClientSide) clientChargeSound(false, null);
        }
    }

    /**
     * Starts the sound with `start(Player)` or stops it with `stop()` through reflection. Any
     * lookup or invocation failure is ignored.
     */
    private static void clientChargeSound(boolean start, @Nullable Player player) {
        try {
            Class<?> snd = Class.forName("com.example.sbw_ew_addon.EmpChargeClientSound");
            if (start) snd.getMethod("start", Player.class).invoke(null, player);
            else snd.getMethod("stop").invoke(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The target is searched before energy is drained, so a shot with no target costs nothing. The
     * target is picked fresh at release and can differ from the drone warned during charging.
     */
    private void tryFire(ItemStack stack, ServerLevel level, Player player, InteractionHand hand) {
        DroneEntity target = findLookedDrone(level, player, MAX_RANGE);
        if (target == null) {
            player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.emp.no_target")
                    .withStyle(ChatFormatting.RED), true);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.POWER_DEAD.get(), SoundSource.PLAYERS, 0.8F, 0.6F);
            return;
        }
        if (!drainEnergy(stack, player, ENERGY_COST)) {
            player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.emp.no_power")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.EMP_FIRE.get(), SoundSource.PLAYERS, 4.0F, 0.95F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                ModSounds.EMP_FIRE.get(), SoundSource.BLOCKS, BOOM_VOLUME, 1.05F);
        // —— 广播电弧：从持枪侧肩部枪口发出；未直接命中时先打到视线上离无人机最近的空中点，再弧向无人机 ——
        Vec3 eye = player.getEyePosition(1f);
        Vec3 look = player.getLookAngle().normalize();
        Vec3 from = shoulderMuzzle(player, hand);
        Vec3 droneCenter = target.position().add(0, target.getBbHeight() * 0.5, 0);
        // The exact, uninflated bounding box is tested along the full-range look ray.
        // `findLookedDrone` allows angular slack, so a chosen drone can still miss this test and
        // get the bent two-segment beam instead.
        boolean directHit = target.getBoundingBox().clip(eye, eye.add(look.scale(MAX_RANGE))).isPresent();
        // One random seed per shot. The chain segment XORs it with a constant so its seed differs
        // from the primary segment's.
        int beamSeed = level.random.nextInt();
        if (directHit) {
            // Only a direct hit passes the drone's entity id with the primary segment. Players
            // within range of either the shooter or the drone receive the packet.
            broadcastBeam(level, from, droneCenter, target.getId(), 28, player.position(), droneCenter,
                    player.getId(), EmpBeamPacket.STYLE_PRIMARY, beamSeed);
        } else {
            // Projects the drone centre onto the look ray from the muzzle, with the distance
            // clamped to 1..96. The first segment therefore follows the crosshair line.
            Vec3 airPoint = closestPointOnRay(from, look, droneCenter, 1.0, MAX_RANGE);
            // If the projected point falls inside the slightly inflated box, it is pulled back
            // 0.85 along the look direction so the first segment ends short of the drone.
            if (target.getBoundingBox().inflate(0.15).contains(airPoint)) airPoint = airPoint.subtract(look.scale(0.85));
            broadcastBeam(level, from, airPoint, -1, 22, player.position(), airPoint,
                    player.getId(), EmpBeamPacket.STYLE_PRIMARY, beamSeed);
            broadcastBeam(level, airPoint, droneCenter, target.getId(), 26, airPoint, droneCenter,
                    player.getId(), EmpBeamPacket.STYLE_CHAIN, beamSeed ^ 0xA5A5A5A5);
            level.playSound(null, airPoint.x, airPoint.y, airPoint.z,
                    ModSounds.EMP_SHOCK.get(), SoundSource.PLAYERS, 1.35F, 1.25F);
        }
        // EMP 处决主目标，随后向周边无人机连锁
        applyEmpKill(level, target, player);
        // Seeded with the primary's UUID so the chain never returns to it. Every later hop shares
        // and mutates this same set.
        HashSet<UUID> hit = new HashSet<>();
        hit.add(target.getUUID());
        // The chain starts from the primary's vertical centre at depth 1.
        scheduleEmpChain(level, target.position().add(0, target.getBbHeight() * 0.5, 0), player, hit, 1);
        // 发射后维持约 1 s 瞄准架势
        startAimHold(stack);
        player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.emp.hit")
                .withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    /** 点 {@code point} 在以 {@code origin}+dir 为轴的光线上、参数 {@code t∈[minT,maxT]} 内的最近点。 */
    public static Vec3 closestPointOnRay(Vec3 origin, Vec3 dir, Vec3 point, double minT, double maxT) {
        // Projects onto the normalized direction and clamps the parameter. For example, origin
        // (0,0,0), dir (0,0,1) and point (3,0,10) give t=10 and (0,0,10). A point at z=-5 is
        // clamped to t=1 and gives (0,0,1).
        Vec3 n = dir.normalize();
        double t = point.subtract(origin).dot(n);
        t = Mth.clamp(t, minT, maxT);
        return origin.add(n.scale(t));
    }

    /**
     * 由视线方向计算肩部枪口位置：以视线的「右」「上」轴为基，
     * 向持枪侧横移 0.42、向下 0.34、向前 0.48。
     */
    public static Vec3 shoulderMuzzle(Player player, InteractionHand hand) {
        Vec3 look = player.getLookAngle().normalize();
        Vec3 worldUp = new Vec3(0, 1, 0);
        // Looking along +z gives right = (0,0,1)×(0,1,0) = (-1,0,0) and up = (-1,0,0)×(0,0,1) =
        // (0,1,0).
        Vec3 right = look.cross(worldUp);
        // Looking straight up or down makes the cross product near zero, so a fixed x axis is
        // substituted to avoid normalizing a zero vector.
        if (right.lengthSqr() < 1.0E-6) right = new Vec3(1, 0, 0);
        right = right.normalize();
        Vec3 up = right.cross(look).normalize();
        // 副手在左侧，主手在右侧
        double sign = hand == InteractionHand.OFF_HAND ? -0.42 : 0.42;
        // In the +z example the main-hand muzzle is the eye plus (-0.42, -0.34, 0.48).
        return player.getEyePosition()
                .add(right.scale(sign))
                .add(up.scale(-0.34))
                .add(look.scale(0.48));
    }

    /** 连锁：每隔 {@link #CHAIN_DELAY_TICKS} 向最近的未命中无人机传导一次，深度上限 {@link #CHAIN_MAX}。 */
    private static void scheduleEmpChain(ServerLevel level, Vec3 fromPos, @Nullable Player shooter,
            Set<UUID> alreadyHit, int depth) {
        // Guards against scheduling beyond the cap. A missing server aborts the chain.
        if (depth >= CHAIN_MAX) return;
        if (level.getServer() == null) return;
        // Queued on the server with a due tick 5 ticks ahead. Each hop queues the next, so the
        // hops are spaced 5 ticks apart.
        int when = level.getServer().getTickCount() + CHAIN_DELAY_TICKS;
        // Copied into locals for capture by the task lambda.
        Vec3 origin = fromPos;
        int hop = depth;
        level.getServer().tell(new TickTask(when, () -> {
            if (level.isClientSide) return;
            // 再找最近目标（不重复命中）
            DroneEntity next = findNearestChainTarget(level, origin, alreadyHit);
            // When no candidate remains, the chain ends. The count is reported only if at least
            // one drone besides the primary was hit, since the set includes the primary.
            if (next == null || !next.isAlive()) {
                if (shooter instanceof ServerPlayer sp && alreadyHit.size() > 1)
                    sp.displayClientMessage(Component.translatable("tips.sbw_ew_addon.emp.chain",
                            alreadyHit.size()).withStyle(ChatFormatting.AQUA), true);
                return;
            }
            // Recorded before the kill so later searches skip this drone even if it does not
            // receive the `EmpKill` flag.
            alreadyHit.add(next.getUUID());
            Vec3 to = next.position().add(0, next.getBbHeight() * 0.5, 0);
            int sid = shooter != null ? shooter.getId() : -1;
            // Chain beams carry no target entity id (-1).
            broadcastBeam(level, origin, to, -1, 24,
                    origin, to, sid, EmpBeamPacket.STYLE_CHAIN, level.random.nextInt());
            level.playSound(null, to.x, to.y, to.z,
                    ModSounds.EMP_FIRE.get(), SoundSource.BLOCKS, BOOM_VOLUME * 0.9F, 1.15F + hop * 0.05F);
            level.playSound(null, origin.x, origin.y, origin.z,
                    ModSounds.EMP_SHOCK.get(), SoundSource.BLOCKS, 1.1F, 1.2F + hop * 0.04F);
            applyEmpKill(level, next, shooter);
            // On hop 9 the chain stops and reports the count, normally 10.
            if (hop + 1 >= CHAIN_MAX) {
                if (shooter instanceof ServerPlayer sp && alreadyHit.size() > 1)
                    sp.displayClientMessage(Component.translatable("tips.sbw_ew_addon.emp.chain",
                            alreadyHit.size()).withStyle(ChatFormatting.AQUA), true);
                return;
            }
            scheduleEmpChain(level, to, shooter, alreadyHit, hop + 1);
        }));
    }

    @Nullable
    private static DroneEntity findNearestChainTarget(ServerLevel level, Vec3 from, Set<UUID> alreadyHit) {
        double r = CHAIN_RANGE;
        // The cube spans ±14 around the source, but `bestD` starts at 14², so only drones inside
        // the radius-14 sphere can win. On equal distance the first one listed is kept.
        AABB box = new AABB(from.x - r, from.y - r, from.z - r, from.x + r, from.y + r, from.z + r);
        List<DroneEntity> drones = level.getEntitiesOfClass(DroneEntity.class, box, d ->
                d.isAlive()
                        && !d.getPersistentData().getBoolean("EmpKill")
                        && !alreadyHit.contains(d.getUUID()));
        DroneEntity best = null;
        double bestD = r * r;
        for (DroneEntity d : drones) {
            double dist = d.distanceToSqr(from.x, from.y, from.z);
            if (dist < bestD) {
                bestD = dist;
                best = d;
            }
        }
        return best;
    }

    private static void broadcastBeam(ServerLevel level, Vec3 from, Vec3 to, int targetId, int maxAge,
            Vec3 hearA, Vec3 hearB, int shooterId, byte style, int beamSeed) {
        // One packet is built and sent to each player within 192 blocks of either hearing point.
        // Squared distances are compared, so no square root is needed.
        EmpBeamPacket packet = new EmpBeamPacket(from, to, targetId, maxAge, shooterId, style, beamSeed);
        // 192 格范围的平方
        double rsq = 36864.0;
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(hearA) < rsq || p.distanceToSqr(hearB) < rsq) {
                PacketDistributor.sendToPlayer(p, packet);
            }
        }
    }

    /** 电磁处决的统一入口：首发与连锁均经此处理。 */
    public static void applyEmpKill(ServerLevel level, DroneEntity drone, @Nullable Player shooter) {
        // 制导火箭走专属的 EMP 干扰逻辑，而不是无人机的断电坠落流程
        if (drone instanceof GuidedRocketEntity rocket) {
            // Rockets return before `EmpKill` is set, so a later shot or chain can disrupt them
            // again.
            rocket.applyEmpDisruption(60);
            level.playSound(null, rocket.getX(), rocket.getY(), rocket.getZ(),
                    ModSounds.EMP_FIRE.get(), SoundSource.BLOCKS, 1.25F, 1.15F);
            return;
        }
        var pd = drone.getPersistentData();
        if (pd.getBoolean("EmpKill")) return; // 已处决的不重复起计时
        // 先把输入与油门清零
        drone.setLeftInputDown(false);
        drone.setRightInputDown(false);
        drone.setForwardInputDown(false);
        drone.setBackInputDown(false);
        drone.setUpInputDown(false);
        drone.setDownInputDown(false);
        drone.mouseInput(0, 0);
        drone.setPower(0f);
        // 清除软着陆相关状态
        pd.remove("SoftLanding");
        pd.remove("SoftLandSpin");
        pd.remove("SoftLandBeepAt");
        // The advanced drone's own spin value is reset to match the removed NBT keys.
        if (drone instanceof AdvancedDroneEntity adv) adv.setSoftLandSpin(0);
        // 标记 EMP 处决并重置计时
        pd.putBoolean("EmpKill", true);
        // This method only initializes these shutdown counters to zero.
        pd.putInt("EmpKillTicks", 0);
        pd.putInt("EmpShutdownStage", 0);
        pd.putInt("EmpShutdownTick", 0);
        // 记录坠落起点高度
        pd.putDouble("FallStartY", drone.getY());
        pd.putFloat("EmpFallAccel", 0.12F);
        // Linked monitors switch to the damaged HUD before the hit sounds play.
        startEmpOperatorHud(level, drone);
        level.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                ModSounds.EMP_FIRE.get(), SoundSource.BLOCKS, 1.4F, 0.85F);
        level.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                ModSounds.POWER_DEAD.get(), SoundSource.BLOCKS, 1.0F, 0.75F);
    }

    /**
     * EMP 命中时，让所有链接到该无人机的监控器进入受损 HUD 状态。
     */
    public static void startEmpOperatorHud(ServerLevel level, DroneEntity drone) {
        // Scans every player's main inventory list, which includes the hotbar, plus the offhand.
        // Armor slots are not scanned.
        String droneUuid = drone.getStringUUID();
        for (ServerPlayer p : level.players()) {
            for (ItemStack s : p.getInventory().items) applyEmpHudToMonitor(p, s, droneUuid);
            applyEmpHudToMonitor(p, p.getOffhandItem(), droneUuid);
        }
    }

    private static void applyEmpHudToMonitor(ServerPlayer player, ItemStack stack, String droneUuid) {
        if (!(stack.getItem() instanceof AdvancedMonitorItem)) return;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        // Only monitors flagged as linked to this drone's UUID string are changed.
        if (!tag.getBoolean("Linked") || !droneUuid.equals(tag.getString("LinkedDrone"))) return;
        // Writes a fixed forced-damage HUD state. The lock-warning keys are removed because the
        // strike replaces the warning.
        tag.putBoolean("EmpForced", true);
        tag.putInt("EmpStrikePhase", 1);
        tag.putInt("EmpStrikeTicks", 0);
        tag.putInt("DroneDamageState", 2);
        tag.putFloat("DroneHealthRatio", 0.04F);
        tag.putInt("DamageLagTicks", 28);
        tag.putFloat("JamIntensity", 0.9F);
        tag.putInt("JamState", 2);
        tag.putString("HudEffectDrone", droneUuid);
        tag.remove("EmpLockWarn");
        tag.remove("EmpLockCharge");
        tag.remove("EmpLockAge");
        StackNbt.set(stack, tag);
        // The chat line and alarm go only to players whose monitor is flagged as in use.
        if (tag.getBoolean("Using")) {
            player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.emp.operator_hit")
                    .withStyle(ChatFormatting.RED), true);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.JAM_WARNING.get(), SoundSource.PLAYERS, 0.9F, 0.7F);
        }
    }

    /** 清除电磁锁警告。 */
    public static void clearEmpLockWarn(ServerLevel level, @Nullable DroneEntity drone) {
        // A null drone gives a null UUID, which clears lock warnings on every monitor.
        String uuid = drone != null ? drone.getStringUUID() : null;
        for (ServerPlayer p : level.players()) {
            for (ItemStack s : p.getInventory().items) clearEmpLockOnStack(s, uuid);
            clearEmpLockOnStack(p.getOffhandItem(), uuid);
        }
    }

    private static void clearEmpLockOnStack(ItemStack stack, @Nullable String droneUuid) {
        if (!(stack.getItem() instanceof AdvancedMonitorItem)) return;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        // Monitors are skipped only when a UUID is given, the monitor is linked, and it is linked
        // to a different drone. Unlinked monitors are cleared even for a specific drone.
        if (droneUuid != null && tag.getBoolean("Linked") && !droneUuid.equals(tag.getString("LinkedDrone")))
            return;
        tag.remove("EmpLockWarn");
        tag.remove("EmpLockCharge");
        tag.remove("EmpLockAge");
        StackNbt.set(stack, tag);
    }

    /** 蓄力期间向链接到目标无人机的监控器推送「电磁锁警告」及蓄力进度。 */
    public static void notifyEmpLock(ServerLevel level, DroneEntity target, float chargeProgress) {
        // Called every 4 charge ticks from `onUseTick`, passing the 0..1 charge fraction.
        String droneUuid = target.getStringUUID();
        for (ServerPlayer p : level.players()) {
            for (ItemStack s : p.getInventory().items) pushEmpLock(p, s, droneUuid, chargeProgress);
            pushEmpLock(p, p.getOffhandItem(), droneUuid, chargeProgress);
        }
    }

    private static void pushEmpLock(ServerPlayer player, ItemStack stack, String droneUuid, float charge) {
        if (!(stack.getItem() instanceof AdvancedMonitorItem)) return;
        CompoundTag tag = StackNbt.getOrCreate(stack);
        if (!tag.getBoolean("Linked") || !droneUuid.equals(tag.getString("LinkedDrone"))) return;
        // Monitors not flagged as in use receive no warning data.
        if (!tag.getBoolean("Using")) return;
        // The age is reset on every push.
        boolean was = tag.getBoolean("EmpLockWarn");
        tag.putBoolean("EmpLockWarn", true);
        tag.putFloat("EmpLockCharge", charge);
        tag.putInt("EmpLockAge", 0);
        StackNbt.set(stack, tag);
        // 蓄力期间推送警告（约每 0.8s 刷新，避免 ActionBar 刷屏）
        if (!was || player.tickCount % 16 == 0) {
            ActionBarTips.show(player,
                    Component.translatable("tips.sbw_ew_addon.emp.lock_warn").withStyle(ChatFormatting.GOLD),
                    70, 1200, "emp.lock");
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.JAM_WARNING.get(), SoundSource.PLAYERS, 0.55F, 1.35F);
        }
    }

    /**
     * 在视线附近挑选目标无人机：按目标与射手速度放宽角度，对运动目标加提前量，并检查方块遮挡。
     */
    @Nullable
    public static DroneEntity findLookedDrone(Level level, Player player, double range) {
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 look = player.getLookAngle().normalize();
        // The search box is the range plus 8 blocks of margin. The exact distance check happens
        // per drone below.
        AABB box = player.getBoundingBox().inflate(range + 8.0);
        List<DroneEntity> drones = level.getEntitiesOfClass(DroneEntity.class, box,
                d -> d.isAlive() && !d.getPersistentData().getBoolean("EmpKill"));
        double baseAngleRad = Math.toRadians(14.0);
        double shooterSpeed = player.getDeltaMovement().length();
        // When the shooter is riding, the faster of player and root vehicle sets the tolerance.
        if (player.getRootVehicle() != null && player.getRootVehicle() != player) {
            shooterSpeed = Math.max(shooterSpeed, player.getRootVehicle().getDeltaMovement().length());
        }
        DroneEntity best = null;
        double bestScore = Double.MAX_VALUE;
        Vec3 bestCenter = null;
        for (DroneEntity drone : drones) {
            Vec3 center = drone.position().add(0, drone.getBbHeight() * 0.5, 0);
            Vec3 vel = drone.getDeltaMovement();
            double targetSpeed = vel.length();
            // 对运动目标加提前量
            if (targetSpeed > 0.08) {
                double distEst = center.distanceTo(eye);
                double lead = Mth.clamp(distEst * 0.04, 1.0, 10.0);
                center = center.add(vel.scale(lead));
            }
            Vec3 to = center.subtract(eye);
            double dist = to.length();
            // The distance test uses the led point, so a fast drone just inside 96 can fall out of
            // range.
            if (dist < 0.75 || dist > range) continue;
            Vec3 dir = to.scale(1.0 / dist);
            double cos = Mth.clamp(dir.dot(look), -1.0, 1.0);
            double angle = Math.acos(cos);
            // Starts from 14° ≈ 0.244 rad. Target speed 0.5 adds 0.225 and shooter speed 0.2 adds
            // 0.07, about 0.539 rad in total. The caps limit the tolerance to about 0.794 rad.
            double allow = baseAngleRad + Math.min(0.35, targetSpeed * 0.45) + Math.min(0.2, shooterSpeed * 0.35);
            // A hit on the box inflated by 1.25 plus twice the speed accepts the drone even
            // outside the angle.
            boolean rayHit = drone.getBoundingBox().inflate(1.25 + targetSpeed * 2.0)
                    .clip(eye, eye.add(look.scale(range))).isPresent();
            if (!rayHit && angle > allow) continue;
            // Angle dominates the score: 0.01 rad weighs as much as 20 blocks, so distance mainly
            // breaks near-ties.
            double score = angle * 2000.0 + dist;
            if (score < bestScore) {
                bestScore = score;
                best = drone;
                bestCenter = center;
            }
        }
        if (best == null || bestCenter == null) return null;
        // 遮挡检测：校验方块遮挡
        double dist = eye.distanceTo(bestCenter);
        HitResult hr = level.clip(new ClipContext(eye, bestCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A block hit at least 0.5 closer than the led centre counts as blocking.
        if (hr.getType() == HitResult.Type.BLOCK && hr.getLocation().distanceTo(eye) + 0.5 < dist) return null;
        return best;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("tooltip.sbw_ew_addon.emp.hint").withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("tooltip.sbw_ew_addon.emp.chain", CHAIN_MAX, (int) CHAIN_RANGE)
                .withStyle(ChatFormatting.DARK_AQUA));
        tip.add(Component.translatable("tooltip.sbw_ew_addon.emp.alt_gui").withStyle(ChatFormatting.DARK_GRAY));
        tip.add(Component.translatable("tooltip.sbw_ew_addon.emp.cost", ENERGY_COST).withStyle(ChatFormatting.DARK_AQUA));
        // Values are formatted with grouping separators for the default locale; for example, 12000
        // becomes 12,000.
        int current = getBatteryEnergy(stack);
        int max = getBatteryMaxEnergy(stack);
        if (max <= 0) {
            tip.add(Component.translatable("gui.sbw_ew_addon.energy.no_battery").withStyle(ChatFormatting.RED));
        } else {
            tip.add(Component.translatable("tooltip.sbw_ew_addon.emp.battery",
                    String.format("%,d", current), String.format("%,d", max)).withStyle(ChatFormatting.GREEN));
        }
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar is shown only while a battery with positive capacity is inserted.
        return getBatteryMaxEnergy(stack) > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        int max = getBatteryMaxEnergy(stack);
        if (max <= 0) return 0;
        // Scaled to 0..13 and rounded. For example, 6000/16000 gives 4.875, which rounds to 5.
        return Math.round(13.0F * getBatteryEnergy(stack) / max);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        int max = getBatteryMaxEnergy(stack);
        // With no battery, the bar uses the same color as the under-20% case.
        if (max <= 0) return 0xFF5555;
        // For example, 3000/16000 = 0.1875 falls in the first band, and 8000/16000 = 0.5 falls in
        // the last.
        float p = getBatteryEnergy(stack) / (float) max;
        if (p < 0.2F) return 0xFF5555;
        if (p < 0.5F) return 0xFFAA00;
        return 0x55FF55;
    }
}
