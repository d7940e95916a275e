/*
 * Runs a handheld monitor that links its holder to a drone, stored by UUID in the stack's custom
 * NBT, for first-person piloting powered by a battery kept in the same NBT. use toggles the
 * "Using" flag; after that, inventoryTick does the per-tick work. On the server it drains energy,
 * keeps the drone's chunk loaded and ends the session when power fails, when the stack leaves the
 * hands, or when the drone stays missing for more than 40 ticks. On the client it retries the
 * engine sound and gives back the camera. Static client state, together with
 * ClientEventHandler.lastCameraType, records the view that beginFpvCamera saved, so
 * restoreCameraType and the tick watchdog can put it back.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.atsuishio.superbwarfare.item.misc.MonitorItem;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class AdvancedMonitorItem extends MonitorItem {

    /**
     * Set by beginFpvCamera and cleared by restoreCameraType. While it is set, a repeated
     * beginFpvCamera keeps the first saved view instead of overwriting it with the forced
     * third-person one.
     */
    private static boolean fpvCameraLatched;
    /**
     * Flipped by the watchdog each time a rocket pilot switches to the front camera. It goes back
     * to false whenever a new latch starts or the camera is restored.
     */
    private static boolean rocketThirdPersonView;

    public AdvancedMonitorItem(Properties properties) {
    }

    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) {
        // Returns no modifiers, so holding the monitor changes none of the player's attributes.
        return ItemAttributeModifiers.EMPTY;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        CompoundTag tag = StackNbt.getOrCreate(stack);

        // While the player's persistent data has AltDown set, the click passes and the stack is
        // left untouched.
        if (player.getPersistentData().getBoolean("AltDown")) {
            return InteractionResultHolder.pass(stack);
        }

        if (!tag.getBoolean("Linked")) {
            return InteractionResultHolder.pass(stack);
        }

        // LinkCooldown counts down in inventoryTick; until it reaches zero, every click fails.
        if (tag.getInt("LinkCooldown") > 0) {
            return InteractionResultHolder.fail(stack);
        }

        // The power check guards only the start of a session, so switching off always works and
        // creative players skip it. With no battery inside, hasPower reads the HudEnergy value
        // last written by syncHudEnergy.
        if (!tag.getBoolean("Using") && !player.getAbilities().instabuild && !hasPower(stack)) {
            // The message and sound are sent from the server only, so the player gets each of them
            // once.
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.monitor.no_power_fpv")
                        .withStyle(ChatFormatting.RED), true);
                level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.POWER_DEAD.get(),
                        SoundSource.PLAYERS, 0.7F, 1.0F);
            }
            return InteractionResultHolder.fail(stack);
        }

        // A session cannot start while DroneInterceptorItem.findActive returns a non-empty result
        // for this player.
        if (!tag.getBoolean("Using") &&
                !DroneInterceptorItem.findActive(player).isEmpty()) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.interceptor.busy_fpv")
                        .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResultHolder.fail(stack);
        }

        // Before switching on, the server force-loads the chunk at the recorded position so that
        // the drone lookup further down can find the entity.
        if (!level.isClientSide && !tag.getBoolean("Using") && level instanceof ServerLevel serverLevel) {
            ensureDroneLoaded(serverLevel, tag);
        }

        // Switching off: the server ends the chunk park, any other side just drops the legacy park
        // tags. restoreCameraType does nothing outside a client distribution.
        if (tag.getBoolean("Using")) {
            tag.putBoolean("Using", false);
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                AdvancedDroneChunkLoader.endFpvPark(serverPlayer, tag);
            } else {
                AdvancedDroneChunkLoader.clearLegacyParkTags(tag);
            }
            restoreCameraType();
            StackNbt.set(stack, tag);
        } else {
            // Switching on: the client latches the camera and asks for an engine sound restart.
            // EngineBuzzArmTicks = 40 lets inventoryTick keep retrying if the drone is not yet
            // available on the client.
            tag.putBoolean("Using", true);
            if (level.isClientSide) {
                beginFpvCamera();
                if (FMLEnvironment.dist == Dist.CLIENT) {
                    armEngineBuzzForLinked(level, tag);
                    tag.putInt("EngineBuzzArmTicks", 40);
                }
            }
            StackNbt.set(stack, tag);
            if (!level.isClientSide) {
                // Copies the battery charge into HudEnergy/HudMaxEnergy so that readers without a
                // battery see current values.
                syncHudEnergy(stack);
            }
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                // syncHudEnergy stores its own tag, so the local copy is fetched again before the
                // lookup.
                tag = StackNbt.getOrCreate(stack);
                DroneEntity linked = EntityFindUtil.findDrone(level, tag.getString("LinkedDrone"));
                // If the first lookup misses, the chunk is force-loaded once and the lookup
                // repeated; a drone that is still missing is simply skipped here.
                if (linked == null && level instanceof ServerLevel serverLevel) {
                    ensureDroneLoaded(serverLevel, tag);
                    linked = EntityFindUtil.findDrone(level, tag.getString("LinkedDrone"));
                }
                if (linked != null) {
                    // With a drone found, its position goes to the inherited getDronePos and the
                    // chunk loader is told that this player pilots it.
                    getDronePos(stack, linked.position());
                    AdvancedDroneChunkLoader.tickPilot(serverPlayer, linked);
                }
            }
        }
        // Both directions end by releasing every movement input on the linked drone, so no key
        // stays held across a start or stop. A null drone is ignored by resetDroneInputs.
        tag = StackNbt.getOrCreate(stack);
        DroneEntity drone = EntityFindUtil.findDrone(player.level(), tag.getString("LinkedDrone"));
        resetDroneInputs(drone);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        CompoundTag tag = StackNbt.getOrCreate(stack);
        // Counts down by one per tick and removes the key at zero. For example, 3 becomes 2, then
        // 1, then the key is removed on the third tick.
        if (tag.getInt("LinkCooldown") > 0) {
            tag.putInt("LinkCooldown", tag.getInt("LinkCooldown") - 1);
            StackNbt.set(stack, tag);
            if (tag.getInt("LinkCooldown") <= 0) {
                tag.remove("LinkCooldown");
                StackNbt.set(stack, tag);
            }
        }
        // When not flying, the client also clears the threat HUD and gives the camera back if this
        // item still holds it, unless another monitor or an interceptor is in use.
        if (!tag.getBoolean("Using")) {
            if (level.isClientSide) {
                // Outside a session the client drops any pending engine-sound retries.
                tag.remove("EngineBuzzArmTicks");
                StackNbt.set(stack, tag);
                // isFpvActive scans the main inventory and the offhand for any active monitor or
                // observing interceptor. A holder that is not a player always clears the HUD and
                // the camera.
                if (!(entity instanceof Player p) || !isFpvActive(p)) {
                    FpvThreatHudPacket.Client.clear();
                    endFpvCameraIfNeeded();
                }
            }
            return;
        }

        // The stack counts as held if it is in the selected slot or is the very same instance (==)
        // in either hand.
        boolean held = isSelected;
        if (!held && entity instanceof Player player) {
            held = player.getOffhandItem() == stack || player.getMainHandItem() == stack;
        }
        // Putting the monitor away ends the session in the same way as switching off in use. It
        // also releases the drone's inputs here, and restores the camera only on the client.
        if (!held) {
            tag.putBoolean("Using", false);
            tag.remove("EngineBuzzArmTicks");
            StackNbt.set(stack, tag);
            if (entity instanceof Player player && player instanceof ServerPlayer serverPlayer) {
                AdvancedDroneChunkLoader.endFpvPark(serverPlayer, tag);
            } else {
                AdvancedDroneChunkLoader.clearLegacyParkTags(tag);
            }
            if (level.isClientSide) {
                restoreCameraType();
            }
            DroneEntity drone = EntityFindUtil.findDrone(level, tag.getString("LinkedDrone"));
            resetDroneInputs(drone);
            return;
        }

        // On the client only the engine-sound countdown runs. Each tick it retries
        // armEngineBuzzForLinked and removes the key on success or once the count reaches 1. For
        // example, a drone that appears on the fifth tick clears the key right away; one that
        // never appears stops after 40 tries.
        if (level.isClientSide) {
            int armLeft = tag.getInt("EngineBuzzArmTicks");
            if (armLeft > 0) {
                if (!armEngineBuzzForLinked(level, tag) && armLeft > 1) {
                    tag.putInt("EngineBuzzArmTicks", armLeft - 1);
                    StackNbt.set(stack, tag);
                } else {
                    tag.remove("EngineBuzzArmTicks");
                    StackNbt.set(stack, tag);
                }
            }
            return;
        }

        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Creative players fly for free. Otherwise Mode defaults to 1 when absent, and the
        // per-tick cost comes from AdvancedMonitorSignals.energyCostPerTick for that mode.
        if (entity instanceof Player player && !player.getAbilities().instabuild) {
            int mode = tag.contains("Mode") ? tag.getInt("Mode") : 1;
            int cost = AdvancedMonitorSignals.energyCostPerTick(mode);
            // A failed drain ends the session, releases the park and the drone inputs, and warns
            // the player. It syncs the HUD values so the client sees the drained charge.
            if (!consumeEnergy(stack, cost)) {
                tag.putBoolean("Using", false);
                StackNbt.set(stack, tag);
                if (player instanceof ServerPlayer serverPlayer) {
                    AdvancedDroneChunkLoader.endFpvPark(serverPlayer, tag);
                }
                DroneEntity drone = EntityFindUtil.findDrone(level, tag.getString("LinkedDrone"));
                resetDroneInputs(drone);
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.monitor.discharged")
                        .withStyle(ChatFormatting.RED), true);
                level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.POWER_DEAD.get(),
                        SoundSource.PLAYERS, 0.8F, 0.8F);
                syncHudEnergy(stack);
                return;
            }
        }

        // Synced every tick during a session, so the HUD and tooltip follow the battery as it
        // drains.
        syncHudEnergy(stack);

        DroneEntity drone = EntityFindUtil.findDrone(level, tag.getString("LinkedDrone"));
        // While the drone cannot be found, the server keeps requesting its chunk and counts missed
        // ticks in DroneMissTicks. miss > 40 means the session ends on the 41st consecutive miss.
        // Any tick with the drone present resets the count and records its position.
        if (drone == null) {
            ensureDroneLoaded(serverLevel, tag);
            int miss = tag.getInt("DroneMissTicks") + 1;
            tag.putInt("DroneMissTicks", miss);
            StackNbt.set(stack, tag);
            if (miss > 40) {
                tag.putBoolean("Using", false);
                tag.remove("DroneMissTicks");
                StackNbt.set(stack, tag);
                if (entity instanceof ServerPlayer serverPlayer) {
                    AdvancedDroneChunkLoader.endFpvPark(serverPlayer, tag);
                }
            }
        } else {
            tag.remove("DroneMissTicks");
            StackNbt.set(stack, tag);
            getDronePos(stack, drone.position());
        }
    }

    public static boolean hasPower(ItemStack stack) {
        // Any stored energy above zero counts as power.
        return getEnergyStored(stack) > 0;
    }

    /** Энергия вставленной батареи; без батареи — последнее синхронизированное значение HUD из NBT. */
    public static int getEnergyStored(ItemStack stack) {
        if (!StackNbt.get(stack).contains("BatteryItem")) {
            return StackNbt.get(stack).getInt("HudEnergy");
        }
        // The battery is decoded from BatteryItem on every call. A tag that decodes to an empty
        // stack gives 0, not the HUD fallback.
        ItemStack battery = StackIO.load(StackNbt.get(stack).getCompound("BatteryItem"));
        if (battery.isEmpty()) {
            return 0;
        }
        return StackEnergy.stored(battery);
    }

    public static int getMaxEnergyStored(ItemStack stack) {
        // Without a battery this falls back to HudMaxEnergy, in the same way getEnergyStored falls
        // back to HudEnergy.
        if (!StackNbt.get(stack).contains("BatteryItem")) {
            return StackNbt.get(stack).getInt("HudMaxEnergy");
        }
        ItemStack battery = StackIO.load(StackNbt.get(stack).getCompound("BatteryItem"));
        if (battery.isEmpty()) {
            return 0;
        }
        return StackEnergy.max(battery);
    }

    /**
     * Copies the live charge and capacity into HudEnergy/HudMaxEnergy. With no battery inside,
     * both getters read those same keys, so the call rewrites the values unchanged.
     */
    public static void syncHudEnergy(ItemStack stack) {
        CompoundTag tag = StackNbt.getOrCreate(stack);
        int energy = getEnergyStored(stack);
        int max = getMaxEnergyStored(stack);
        tag.putInt("HudEnergy", energy);
        tag.putInt("HudMaxEnergy", max);
        StackNbt.set(stack, tag);
    }

    /**
     * Fails with no battery, with an empty decoded battery, or with no energy storage. The battery
     * is written back into BatteryItem only when the full amount came out, so on any failure the
     * stored battery tag keeps its previous value.
     */
    public static boolean consumeEnergy(ItemStack stack, int amount) {
        if (!StackNbt.get(stack).contains("BatteryItem")) {
            return false;
        }
        ItemStack battery = StackIO.load(StackNbt.get(stack).getCompound("BatteryItem"));
        if (battery.isEmpty()) {
            return false;
        }
        IEnergyStorage energy = StackEnergy.of(battery);
        if (energy != null) {
            int extracted = energy.extractEnergy(amount, false);
            if (extracted >= amount) {
                StackNbt.modify(stack, tag -> tag.put("BatteryItem",
                        StackIO.save(battery, (Level) null)));
                return true;
            }
        }
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);

        // An absent Mode is treated as 1. 0 shows the eco label, 2 shows max, and any other value
        // shows normal.
        int mode = StackNbt.get(stack).contains("Mode") ? StackNbt.get(stack).getInt("Mode") : 1;
        String modeKey = switch (mode) {
            case 0 -> "gui.sbw_ew_addon.mode.eco";
            case 2 -> "gui.sbw_ew_addon.mode.max";
            default -> "gui.sbw_ew_addon.mode.normal";
        };
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.monitor.mode", Component.translatable(modeKey))
                .withStyle(ChatFormatting.BLUE));

        // The range values are truncated by the int cast before they are shown.
        int light = (int) AdvancedMonitorSignals.lightInterference(mode);
        int cut = (int) AdvancedMonitorSignals.disconnectRange(mode);
        int cost = AdvancedMonitorSignals.energyCostPerTick(mode);
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.monitor.range", light, cut)
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.monitor.drain", cost)
                .withStyle(ChatFormatting.DARK_AQUA));

        if (StackNbt.get(stack).contains("BatteryItem")) {
            ItemStack battery = StackIO.load(StackNbt.get(stack).getCompound("BatteryItem"));
            if (!battery.isEmpty() && StackEnergy.has(battery)) {
                // %,d inserts grouping separators into the stored and maximum FE values.
                tooltip.add(Component.literal("Батарея: " + String.format("%,d", StackEnergy.stored(battery)) +
                        " / " + String.format("%,d", StackEnergy.max(battery)) + " FE").withStyle(ChatFormatting.YELLOW));
            }
        } else {
            tooltip.add(Component.translatable("gui.sbw_ew_addon.energy.no_battery").withStyle(ChatFormatting.GRAY));
        }

        tooltip.add(Component.translatable("tooltip.sbw_ew_addon.monitor.alt_gui").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Сброс кадровых эффектов HUD (помехи, сигнал, урон, предупреждения об угрозах и EMP).
     */
    public static void clearTransientHudEffects(CompoundTag tag) {
        // Removes only per-frame HUD keys. Link, Using, Mode, battery and fiber keys stay.
        if (tag == null) {
            return;
        }
        tag.remove("JamTime");
        tag.remove("JamIntensity");
        tag.remove("JamState");
        tag.remove("DistSignal");
        tag.remove("SignalBars");
        tag.remove("JamStaticPlayed");
        tag.remove("DistRangeCut");
        tag.remove("DroneDamageState");
        tag.remove("DroneHealthRatio");
        tag.remove("DamageLagTicks");
        tag.remove("DroneRepairingTicks");
        tag.remove("DroneNetStuck");
        tag.remove("DroneNetStuckTicks");
        tag.remove("MissileWarn");
        tag.remove("MissileEtaSec");
        tag.remove("MissileManeuver");
        tag.remove("AaLockWarn");
        tag.remove("AaLockHard");
        tag.remove("AaLockAge");
        tag.remove("AaLockProgress");
        tag.remove("InterceptWarn");
        tag.remove("InterceptWarnDist");
        tag.remove("InterceptWarnAge");
        tag.remove("ThreatAlarmCool");
        tag.remove("EmpForced");
        tag.remove("EmpStrikePhase");
        tag.remove("EmpStrikeTicks");
        tag.remove("EmpLockWarn");
        tag.remove("EmpLockCharge");
        tag.remove("EmpLockAge");
        tag.remove("HudEffectDrone");
    }

    public static void clearTransientHudEffects(ItemStack stack) {
        // Skips other items and stacks without NBT, so no new tag is created just to clear it.
        if (stack.isEmpty() || !(stack.getItem() instanceof AdvancedMonitorItem)) {
            return;
        }
        if (!StackNbt.has(stack)) {
            return;
        }
        CompoundTag tag = StackNbt.get(stack);
        clearTransientHudEffects(tag);
    }

    public static void clearFiberState(ItemStack stack, @Nullable Level level) {
        // Reads LinkedDrone, or "" when absent, so the cable broadcast can target that drone.
        if (stack.isEmpty() || !(stack.getItem() instanceof AdvancedMonitorItem)) {
            return;
        }
        CompoundTag tag = StackNbt.getOrCreate(stack);
        String droneId = tag.contains("LinkedDrone") ? tag.getString("LinkedDrone") : "";
        clearFiberState(tag, level, droneId);
    }

    public static void clearFiberState(CompoundTag tag, @Nullable Level level, @Nullable String droneUuid) {
        if (tag == null) {
            return;
        }
        // Clears cable length, tension, tip position and the winch state.
        tag.remove("FiberUsed");
        tag.remove("FiberMax");
        tag.remove("FiberTension");
        tag.remove("FiberTipX");
        tag.remove("FiberTipY");
        tag.remove("FiberTipZ");
        FiberWinch.clear(tag);
        // The broadcast runs on the server only, and only for an id that is neither empty nor
        // "none"; "none" is the controller value this class sets on unlinked drones. It sends an
        // empty cable state for that drone. A malformed id throws IllegalArgumentException, which
        // is swallowed so the clearing still completes.
        if (level instanceof ServerLevel serverLevel && droneUuid != null && !droneUuid.isEmpty() && !"none".equals(droneUuid)) {
            try {
                FiberCableSyncPacket.broadcast(serverLevel, UUID.fromString(droneUuid), false, 0F, List.of());
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Отвязка монитора с сохранением катушки: дрон без управления переходит в мягкую посадку,
     * CONTROLLER и LINKED сбрасываются.
     */
    public static void softUnlinkKeepSpool(Player player, ItemStack stack, @Nullable DroneEntity drone) {
        if (player == null || stack.isEmpty() || !(stack.getItem() instanceof AdvancedMonitorItem)) {
            return;
        }
        CompoundTag tag = StackNbt.getOrCreate(stack);
        // With no link and no drone given, only the link mode, Mode and fiber state are reset. No
        // drone lookup, sound or camera handling follows.
        if (!tag.getBoolean("Linked") && drone == null) {
            FiberOpticCable.setLinkMode(stack, FiberOpticCable.MODE_REMOTE);
            tag.putInt("Mode", 1);
            clearFiberState(tag, player.level(), tag.getString("LinkedDrone"));
            StackNbt.set(stack, tag);
            return;
        }
        if (drone == null) {
            // A missing drone is looked up by the stored UUID through
            // JammerBlockEntity.findDroneByUuid.
            drone = JammerBlockEntity.findDroneByUuid(player.level(), tag.getString("LinkedDrone"));
        }

        FiberOpticCable.setLinkMode(stack, FiberOpticCable.MODE_REMOTE);
        tag = StackNbt.getOrCreate(stack);
        tag.putInt("Mode", 1);
        // The drone's own UUID is preferred over the stored link for the cable broadcast.
        String droneId = drone != null ? drone.getStringUUID() : tag.getString("LinkedDrone");
        clearFiberState(tag, player.level(), droneId);

        if (drone != null && drone.isAlive()) {
            drone.setLeftInputDown(false);
            drone.setRightInputDown(false);
            drone.setForwardInputDown(false);
            drone.setBackInputDown(false);
            drone.setUpInputDown(false);
            drone.setDownInputDown(false);
            drone.mouseInput(0F, 0F);
            // The start spin is the drone's power when that is above 0.05, otherwise 0.16, clamped
            // to [0.12, 0.20]. For example, power 0.5 gives 0.20, power 0.03 gives 0.16, and power
            // 0.08 is raised to 0.12.
            float startSpin = Math.max(0.12F, Math.min(0.20F, drone.getPower() > 0.05F ? drone.getPower() : 0.16F));
            drone.getPersistentData().putBoolean("SoftLanding", true);
            drone.getPersistentData().putFloat("SoftLandSpin", startSpin);
            // The first soft-landing beep is scheduled four ticks ahead of the drone's current
            // tickCount.
            drone.getPersistentData().putInt("SoftLandBeepAt", drone.tickCount + 4);
            drone.getEntityData().set(DroneEntity.CONTROLLER, "none");
            drone.getEntityData().set(DroneEntity.LINKED, false);
            if (drone instanceof AdvancedDroneEntity advanced) {
                advanced.setSoftLandSpin(startSpin);
            }
            if (player.level() instanceof ServerLevel serverLevel) {
                serverLevel.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                        ModSounds.UNLINK.get(), SoundSource.BLOCKS, 0.9F, 1.0F);
            }
        }

        // After the link tags are dropped, the session flag and the transient HUD state are
        // cleared before the tag is stored.
        MonitorLink.disLinkTag(tag, player);
        tag.putBoolean("Using", false);
        clearTransientHudEffects(tag);
        StackNbt.set(stack, tag);
        if (player instanceof ServerPlayer serverPlayer) {
            AdvancedDroneChunkLoader.endFpvPark(serverPlayer, tag);
            // The camera goes back to the player only if it currently sits on a drone; any other
            // camera entity is left alone.
            if (serverPlayer.getCamera() instanceof DroneEntity) {
                serverPlayer.setCamera(serverPlayer);
            }
        }
    }

    public static void unlinkAfterFiberSnap(Player player, ItemStack stack, @Nullable DroneEntity drone) {
        if (player == null || stack.isEmpty() || !(stack.getItem() instanceof AdvancedMonitorItem)) {
            return;
        }
        CompoundTag tag = StackNbt.getOrCreate(stack);
        ItemStack fiber = FiberOpticCable.get(stack);
        if (!fiber.isEmpty()) {
            // A snap costs 10% of the cable, rounded up, and at least one item. For example, 25
            // loses ceil(2.5) = 3 and keeps 22, while 1 loses 1 and the slot is emptied.
            int lose = Math.max(1, (int) Math.ceil(fiber.getCount() * 0.10D));
            int left = Math.max(0, fiber.getCount() - lose);
            if (left <= 0) {
                FiberOpticCable.set(stack, ItemStack.EMPTY);
            } else {
                ItemStack kept = fiber.copy();
                kept.setCount(left);
                FiberOpticCable.set(stack, kept);
            }
        } else {
            FiberOpticCable.set(stack, ItemStack.EMPTY);
        }
        FiberOpticCable.setLinkMode(stack, FiberOpticCable.MODE_REMOTE);

        tag = StackNbt.getOrCreate(stack);
        tag.putInt("Mode", 1);
        // Unlike softUnlinkKeepSpool, this path has no early return and no fallback drone lookup;
        // with a null drone it still clears the fiber and link state.
        String droneId = drone != null ? drone.getStringUUID() : tag.getString("LinkedDrone");
        clearFiberState(tag, player.level(), droneId);

        if (drone != null && drone.isAlive()) {
            drone.setLeftInputDown(false);
            drone.setRightInputDown(false);
            drone.setForwardInputDown(false);
            drone.setBackInputDown(false);
            drone.setUpInputDown(false);
            drone.setDownInputDown(false);
            drone.mouseInput(0F, 0F);
            // Same clamped start spin as in softUnlinkKeepSpool.
            float startSpin = Math.max(0.12F, Math.min(0.20F, drone.getPower() > 0.05F ? drone.getPower() : 0.16F));
            drone.getPersistentData().putBoolean("SoftLanding", true);
            drone.getPersistentData().putFloat("SoftLandSpin", startSpin);
            drone.getPersistentData().putInt("SoftLandBeepAt", drone.tickCount + 4);
            drone.getEntityData().set(DroneEntity.CONTROLLER, "none");
            drone.getEntityData().set(DroneEntity.LINKED, false);
            if (drone instanceof AdvancedDroneEntity advanced) {
                advanced.setSoftLandSpin(startSpin);
            }
            if (player.level() instanceof ServerLevel serverLevel) {
                // The snap sound plays at the drone with a random pitch between 0.95 and 1.05, and
                // again at the player at a fixed pitch.
                serverLevel.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                        ModSounds.FIBER_SNAP.get(), SoundSource.BLOCKS, 1.0F,
                        0.95F + serverLevel.random.nextFloat() * 0.10F);
                serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(),
                        ModSounds.FIBER_SNAP.get(), SoundSource.PLAYERS, 0.85F, 1.05F);
            }
        }

        MonitorLink.disLinkTag(tag, player);
        tag.putBoolean("Using", false);
        clearTransientHudEffects(tag);
        StackNbt.set(stack, tag);
        if (player instanceof ServerPlayer serverPlayer) {
            AdvancedDroneChunkLoader.endFpvPark(serverPlayer, tag);
            if (serverPlayer.getCamera() instanceof DroneEntity) {
                serverPlayer.setCamera(serverPlayer);
            }
        }
    }

    public static boolean isRocketThirdPersonView() {
        return rocketThirdPersonView;
    }

    public static boolean armEngineBuzzForLinked(Level level, CompoundTag tag) {
        // Works only on the client. It returns true only after asking an AdvancedDroneEntity to
        // restart its engine sound; any other result keeps inventoryTick retrying.
        if (level == null || tag == null || !level.isClientSide()) {
            return false;
        }
        DroneEntity drone = EntityFindUtil.findDrone(level, tag.getString("LinkedDrone"));
        if (drone instanceof AdvancedDroneEntity advanced) {
            advanced.requestClientEngineSoundRestart();
            return true;
        }
        return false;
    }

    public static void beginFpvCamera() {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        CameraType current = mc.options.getCameraType();
        // The current view is saved only on the first latch. Either third-person view is saved as
        // FIRST_PERSON, so restoring never leaves the player in third person.
        if (!fpvCameraLatched) {
            rocketThirdPersonView = false;
            if (current == CameraType.THIRD_PERSON_BACK || current == CameraType.THIRD_PERSON_FRONT) {
                ClientEventHandler.lastCameraType = CameraType.FIRST_PERSON;
            } else {
                ClientEventHandler.lastCameraType = current;
            }
        }
        fpvCameraLatched = true;
        // Forced on every call, including repeated calls while latched.
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    }

    public static void endFpvCameraIfNeeded() {
        // Acts only when this class latched the camera, so views set by anything else are left
        // untouched.
        if (FMLEnvironment.dist != Dist.CLIENT || !fpvCameraLatched) {
            return;
        }
        restoreCameraType();
    }

    /**
     * Сторож камеры FPV: пока в инвентаре есть монитор с {@code Using} или идёт наблюдение интерсептора,
     * вид удерживается в THIRD_PERSON_BACK; иначе восстанавливается прежний вид.
     */
    public static void clientTickFpvCameraWatchdog() {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // With no local player, any held latch is released.
        if (mc.player == null) {
            if (fpvCameraLatched) {
                restoreCameraType();
            }
            return;
        }

        boolean stillUsing = false;
        boolean observing = false;
        boolean rocket = false;
        // The first active monitor or observing interceptor in the main inventory wins, and only
        // that monitor's drone decides the rocket flag. The offhand is checked only when the main
        // inventory had no match.
        for (ItemStack s : mc.player.getInventory().items) {
            if (s.getItem() instanceof AdvancedMonitorItem && StackNbt.get(s).getBoolean("Using")) {
                stillUsing = true;
                DroneEntity linked = EntityFindUtil.findDrone(
                        mc.player.level(), StackNbt.get(s).getString("LinkedDrone"));
                rocket = linked instanceof GuidedRocketEntity;
                break;
            }
            if (DroneInterceptorItem.isObserving(s)) {
                stillUsing = true;
                observing = true;
                break;
            }
        }
        if (!stillUsing) {
            ItemStack off = mc.player.getOffhandItem();
            if (off.getItem() instanceof AdvancedMonitorItem && StackNbt.get(off).getBoolean("Using")) {
                stillUsing = true;
                DroneEntity linked = EntityFindUtil.findDrone(
                        mc.player.level(), StackNbt.get(off).getString("LinkedDrone"));
                rocket = linked instanceof GuidedRocketEntity;
            } else if (DroneInterceptorItem.isObserving(off)) {
                stillUsing = true;
                observing = true;
            }
        }

        // While an interceptor observes, the movement keys are released and third-person back is
        // forced again on every tick.
        if (observing) {
            // Дрон не должен получать ретрансляцию WASD/прыжка персонажа.
            mc.options.keyUp.setDown(false);
            mc.options.keyDown.setDown(false);
            mc.options.keyLeft.setDown(false);
            mc.options.keyRight.setDown(false);
            mc.options.keyJump.setDown(false);
            mc.options.keyShift.setDown(false);
            mc.options.keySprint.setDown(false);
            if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
        }
        // Для ракеты переход на переднюю камеру переключает вид ракеты и возвращает THIRD_PERSON_BACK.
        if (rocket && mc.options.getCameraType() == CameraType.THIRD_PERSON_FRONT) {
            // Each switch to the front camera flips the rocket view and snaps back to
            // THIRD_PERSON_BACK, so the next press flips it again.
            rocketThirdPersonView = !rocketThirdPersonView;
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }

        // The latch follows stillUsing: it is started when a session becomes active and released
        // once nothing is active.
        if (stillUsing && !fpvCameraLatched) {
            beginFpvCamera();
        } else if (!stillUsing && fpvCameraLatched) {
            restoreCameraType();
        }
    }

    private static void restoreCameraType() {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // A missing or third-person saved view falls back to FIRST_PERSON. Afterwards the saved
        // view and both flags are cleared, so the next beginFpvCamera saves a fresh view.
        CameraType restore = ClientEventHandler.lastCameraType;
        if (restore == null || restore == CameraType.THIRD_PERSON_BACK
                || restore == CameraType.THIRD_PERSON_FRONT) {
            restore = CameraType.FIRST_PERSON;
        }
        mc.options.setCameraType(restore);
        ClientEventHandler.lastCameraType = null;
        fpvCameraLatched = false;
        rocketThirdPersonView = false;
    }

    private static boolean isFpvActive(Player player) {
        // Uses the same checks as the watchdog scan, without the rocket lookup.
        for (ItemStack s : player.getInventory().items) {
            if ((s.getItem() instanceof AdvancedMonitorItem && StackNbt.get(s).getBoolean("Using"))
                    || DroneInterceptorItem.isObserving(s)) {
                return true;
            }
        }
        ItemStack off = player.getOffhandItem();
        return (off.getItem() instanceof AdvancedMonitorItem && StackNbt.get(off).getBoolean("Using"))
                || DroneInterceptorItem.isObserving(off);
    }

    private static void resetDroneInputs(DroneEntity drone) {
        if (drone == null) {
            return;
        }
        // Clears the direction flags in the drone's persistent data as well as its input setters.
        drone.getPersistentData().putBoolean("left", false);
        drone.getPersistentData().putBoolean("right", false);
        drone.getPersistentData().putBoolean("forward", false);
        drone.getPersistentData().putBoolean("backward", false);
        drone.getPersistentData().putBoolean("up", false);
        drone.getPersistentData().putBoolean("down", false);
        drone.setLeftInputDown(false);
        drone.setRightInputDown(false);
        drone.setForwardInputDown(false);
        drone.setBackInputDown(false);
        drone.setUpInputDown(false);
        drone.setDownInputDown(false);
    }

    private static void ensureDroneLoaded(ServerLevel serverLevel, CompoundTag tag) {
        // Needs both PosX and PosZ; without them nothing is loaded.
        if (!tag.contains("PosX") || !tag.contains("PosZ")) {
            return;
        }
        // The Y coordinate does not matter for the chunk. For example, PosX -0.5 rounds down to
        // block -1 and lands in chunk -1, while PosX 17.3 gives block 17 and chunk 1.
        ChunkPos chunkPos = new ChunkPos(BlockPos.containing(
                tag.getDouble("PosX"), 0, tag.getDouble("PosZ")));
        // Adds a force-ticking region ticket (distance 6, value 1), then getChunk loads the chunk
        // immediately rather than on a later tick.
        serverLevel.getChunkSource().addRegionTicket(AdvancedDroneChunkLoader.DRONE_TICKET, chunkPos, 6, 1, true);
        serverLevel.getChunk(chunkPos.x, chunkPos.z);
    }
}
