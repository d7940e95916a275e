/*
 * Drives a stationary drone jammer and provides the static queries drones use to decide whether
 * they are jammed. Each jammer adds its position to a per-dimension static set on load and removes
 * it on setRemoved. getClosestJammer scans that set plus every player holding an active portable
 * jammer, and keeps the source with the highest coverageScore. Slot 0 of the two-slot inventory
 * holds the battery and slot 1 an optional phased-array module. The mode picks the radii and
 * per-tick energy cost; the module triples the radii and doubles the cost. The server tick steps
 * the antenna animation, drains energy each tick while POWERED, and switches POWERED off when
 * creative power lapses or the battery can't pay.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class JammerBlockEntity extends BlockEntity implements MenuProvider {
    
    // Each dimension keeps its own set so drones only query the dimension they are in.
    private static final Map<ResourceKey<Level>, Set<BlockPos>> ACTIVE_JAMMERS_BY_DIM =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Returns the live synchronized set, not a copy, so anyone iterating it must hold its lock; a
     * dimension with no jammers yields an empty set.
     */
    public static Set<BlockPos> getActiveJammers(Level level) {
        Set<BlockPos> set = ACTIVE_JAMMERS_BY_DIM.get(level.dimension());
        return set != null ? set : Collections.emptySet();
    }

    private static void registerActive(Level level, BlockPos pos) {
        // immutable() matters because a mutable BlockPos could change after being stored, which
        // would corrupt the set.
        ACTIVE_JAMMERS_BY_DIM
                .computeIfAbsent(level.dimension(), k -> Collections.synchronizedSet(new HashSet<>()))
                .add(pos.immutable());
    }

    private static void unregisterActive(Level level, BlockPos pos) {
        Set<BlockPos> set = ACTIVE_JAMMERS_BY_DIM.get(level.dimension());
        if (set != null) {
            set.remove(pos);
            // Empty sets are dropped so that dimensions without jammers leave no entry behind.
            if (set.isEmpty()) {
                ACTIVE_JAMMERS_BY_DIM.remove(level.dimension());
            }
        }
    }

    public final SimpleContainer inventory = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            JammerBlockEntity.this.setChanged();
            JammerBlockEntity.this.syncUpgradedState();
        }
    };
    /**
     * The switches below treat any value other than 0 or 2 as normal.
     */
    private int mode = 1; // 0: eco, 1: normal, 2: max
    /**
     * Grants power only while this player is online on the server and still has instabuild; tick
     * clears it otherwise.
     */
    private UUID creativeOwner;

    protected JammerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public JammerBlockEntity(BlockPos pos, BlockState state) {
        this(SbwEwAddon.JAMMER_BE.get(), pos, state);
    }

    public int getMode() { return mode; }
    public void setMode(int mode) {
        // No range check is made here; on the server, the block update is sent with flags 3.
        this.mode = mode;
        setChanged();
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    public void setCreativePower(Player player, boolean power) {
        // The UUID is stored only when power is requested by an instabuild player; every other
        // call clears it.
        creativeOwner = power && player != null && player.getAbilities().instabuild ? player.getUUID() : null;
        setChanged();
    }

    public boolean hasCreativePower() {
        // Always false on the client, because the level there is not a ServerLevel.
        if (creativeOwner == null || !(level instanceof ServerLevel sl)) return false;
        ServerPlayer owner = sl.getServer().getPlayerList().getPlayer(creativeOwner);
        return owner != null && owner.getAbilities().instabuild;
    }

    public boolean hasOperationalPower() {
        return hasCreativePower() || hasPower();
    }

    public boolean hasArrayModule() {
        return PhasedArrayModuleItem.isModule(inventory.getItem(1));
    }

    /**
     * Runs on every inventory change and can only set UPGRADED to false, never to true.
     */
    private void syncUpgradedState() {
        if (level == null || level.isClientSide || worldPosition == null) return;
        BlockState state = getBlockState();
        if (state.getBlock() instanceof JammerBlock && state.getValue(JammerBlock.UPGRADED)) {
            level.setBlock(worldPosition, state.setValue(JammerBlock.UPGRADED, false), 3);
        }
    }

    /**
     * With the module installed, normal mode gives 384 / 252 / 168 for jam, moderate and critical
     * radii.
     */
    public double getJamRadius() { return modeRadius(48.0, 128.0, 182.0); }
    public double getModerateRadius() { return modeRadius(40.0, 84.0, 116.0); }
    public double getCriticalRadius() { return modeRadius(32.0, 56.0, 74.0); }
    /**
     * Energy drained per tick while running: eco 3, normal 13, max 189. Max mode with the module
     * therefore costs 378.
     */
    public int getEnergyCost() {
        int base = switch (getMode()) {
            case 0 -> 3;
            case 2 -> 189;
            default -> 13;
        };
        return base * (hasArrayModule() ? 2 : 1);
    }

    protected double modeRadius(double eco, double normal, double max) {
        double base = switch (getMode()) {
            case 0 -> eco;
            case 2 -> max;
            default -> normal;
        };
        return base * (hasArrayModule() ? 3.0 : 1.0);
    }

    /**
     * The battery must hold at least one full tick's cost; a smaller remainder counts as no power.
     */
    public boolean hasPower() {
        ItemStack battery = inventory.getItem(0);
        if (battery.isEmpty()) return false;
        return StackEnergy.stored(battery) >= getEnergyCost();
    }

    public void consumeEnergy() {
        ItemStack battery = inventory.getItem(0);
        if (!battery.isEmpty()) {
            StackEnergy.extract(battery, getEnergyCost(), false);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Defaults to normal mode when the tag lacks Mode.
        this.mode = tag.contains("Mode") ? tag.getInt("Mode") : 1;
        creativeOwner = tag.hasUUID("CreativeOwner") ? tag.getUUID("CreativeOwner") : null;
        // List element type 10 is the compound-tag id, matching how saveAdditional writes each
        // stack.
        if (tag.contains("Inventory")) {
            StackIO.loadContainer(inventory, tag.getList("Inventory", 10), registries);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Mode", this.mode);
        if (creativeOwner != null) tag.putUUID("CreativeOwner", creativeOwner);
        tag.put("Inventory", StackIO.saveContainer(inventory, registries));
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new JammerMenu(id, playerInv, this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registers on load no matter whether the jammer is powered; getClosestJammer filters by
        // POWERED and power at query time.
        if (level != null && !level.isClientSide) {
            registerActive(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) {
            unregisterActive(level, worldPosition);
        }
    }

    /**
     * Result of a jammer search; a distance of Double.MAX_VALUE with zero radii means no source
     * covers the drone.
     */
    public static class JammerInfo {
        public final double distance;
        public final double jamRadius;
        public final double moderateRadius;
        public final double criticalRadius;

        public JammerInfo(double distance, double jamRadius, double moderateRadius, double criticalRadius) {
            this.distance = distance;
            this.jamRadius = jamRadius;
            this.moderateRadius = moderateRadius;
            this.criticalRadius = criticalRadius;
        }
    }

    public static JammerInfo getClosestJammer(DroneEntity drone) {
        Level level = drone.level();
        if (level.isClientSide) {
            // Client-side calls always report that no source covers the drone.
            return new JammerInfo(Double.MAX_VALUE, 0, 0, 0);
        }
        
        // Pick the source with the best radar-coverage band, not just the closest source.
        // Critical coverage beats moderate coverage; the moderate/critical radii only apply
        // when the drone is actually inside that source's jam radius.
        double bestScore = Double.NEGATIVE_INFINITY;
        double bestDist = Double.MAX_VALUE;
        double jamRadius = 0;
        double moderateRadius = 0;
        double criticalRadius = 0;

        Set<BlockPos> active = getActiveJammers(level);
        // Iterating a synchronizedSet needs manual locking, or concurrent register/unregister
        // calls could break the loop.
        synchronized (active) {
            for (BlockPos pos : active) {
                // Unloaded positions are skipped so the scan never touches chunks that aren't
                // loaded.
                if (!level.isLoaded(pos)) continue;
                BlockEntity be = level.getBlockEntity(pos);
                if (be instanceof JammerBlockEntity jammer
                        && be.getBlockState().getValue(JammerBlock.POWERED)
                        && jammer.hasOperationalPower()) {
                    // Distance is measured to the block's center.
                    double dist = Math.sqrt(drone.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
                    double j = jammer.getJamRadius();
                    double m = jammer.getModerateRadius();
                    double c = jammer.getCriticalRadius();
                    double score = coverageScore(dist, j, m, c);
                    if (score > bestScore) {
                        bestScore = score;
                        bestDist = dist;
                        jamRadius = j;
                        moderateRadius = m;
                        criticalRadius = c;
                    }
                }
            }
        }

        // Only players in the drone's own level are checked. The main hand takes priority over the
        // off hand, and the item must have Active set.
        for (Player player : level.players()) {
            ItemStack stack = ItemStack.EMPTY;
            ItemStack main = player.getMainHandItem();
            ItemStack off = player.getOffhandItem();
            if (main.is(SbwEwAddon.PORTABLE_JAMMER.get()) && StackNbt.get(main).getBoolean("Active")) {
                stack = main;
            } else if (off.is(SbwEwAddon.PORTABLE_JAMMER.get()) && StackNbt.get(off).getBoolean("Active")) {
                stack = off;
            }
            
            if (!stack.isEmpty()) {
                // Portable jammer must have power unless the player is in creative mode.
                if (player.getAbilities().instabuild || portableHasPower(stack)) {
                    double dist = drone.distanceTo(player);
                    // Mode defaults to 1. For example, max mode with the module gives 162 / 126 /
                    // 96.
                    int pMode = StackNbt.get(stack).contains("Mode") ? StackNbt.get(stack).getInt("Mode") : 1;
                    double mul = PhasedArrayModuleItem.hasModuleInstalled(stack) ? 3.0 : 1.0;
                    double j = switch (pMode) {
                        case 0 -> 32.0;
                        case 2 -> 54.0;
                        default -> 42.0;
                    };
                    double m = switch (pMode) {
                        case 0 -> 28.0;
                        case 2 -> 42.0;
                        default -> 34.0;
                    };
                    double c = switch (pMode) {
                        case 0 -> 24.0;
                        case 2 -> 32.0;
                        default -> 28.0;
                    };
                    j *= mul;
                    m *= mul;
                    c *= mul;
                    
                    double score = coverageScore(dist, j, m, c);
                    if (score > bestScore) {
                        bestScore = score;
                        bestDist = dist;
                        jamRadius = j;
                        moderateRadius = m;
                        criticalRadius = c;
                    }
                }
            }
        }

        // Any source within its jam radius scores at least 100, so a score still at negative
        // infinity means that nothing covers the drone.
        if (bestScore < 0) {
            return new JammerInfo(Double.MAX_VALUE, 0, 0, 0);
        }
        
        return new JammerInfo(bestDist, jamRadius, moderateRadius, criticalRadius);
    }

    /** Score a source's effective coverage at this drone's distance. Higher is worse for the drone. */
    private static double coverageScore(double dist, double jamRadius, double moderateRadius, double criticalRadius) {
        // Scores a source by coverage band: critical 300+, moderate 200+, plain jam 100+, plus how
        // far inside that band the drone is. For example, a block 30 away with radii 128/84/56
        // scores 300+26=326, which beats a portable 10 away with radii 42/34/28 at 318, even
        // though the portable is closer.
        if (dist > jamRadius || jamRadius <= 0) return Double.NEGATIVE_INFINITY;
        if (dist <= criticalRadius) return 300.0 + (criticalRadius - dist);
        if (dist <= moderateRadius) return 200.0 + (moderateRadius - dist);
        return 100.0 + (jamRadius - dist);
    }

    /**
     * The portable's battery is stored in the stack as BatteryItem. It must hold 1, 2 or 10 energy
     * for eco, normal or max mode.
     */
    public static boolean portableHasPower(ItemStack stack) {
        if (!StackNbt.get(stack).contains("BatteryItem")) return false;
        ItemStack battery = StackIO.load(StackNbt.get(stack).getCompound("BatteryItem"));
        if (battery.isEmpty()) return false;
        int mode = StackNbt.get(stack).contains("Mode") ? StackNbt.get(stack).getInt("Mode") : 1;
        int cost = 2;
        if (mode == 0) cost = 1;
        if (mode == 2) cost = 10;
        return StackEnergy.stored(battery) >= cost;
    }

    public static boolean isDroneJammed(DroneEntity drone) {
        JammerInfo info = getClosestJammer(drone);
        // Since getClosestJammer only keeps sources with the drone inside their jam radius, this
        // is true exactly when some source covers the drone.
        return info.distance <= info.jamRadius;
    }

    /**
     * A malformed UUID string returns null. On the server, the entity is looked up by UUID; on the
     * client, EntityFindUtil searches by the string.
     */
    public static DroneEntity findDroneByUuid(Level level, String uuidStr) {
        try {
            UUID uuid = UUID.fromString(uuidStr);
            if (level instanceof ServerLevel serverLevel) {
                Entity entity = serverLevel.getEntity(uuid);
                return entity instanceof DroneEntity d ? d : null;
            } else {
                return EntityFindUtil.findDrone(level, uuidStr);
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, JammerBlockEntity entity) {
        if (level.isClientSide) return;

        // ANTENNA_STATE runs from 0 to 2 and moves at most one step every other tick, so a full
        // extension takes about four ticks.
        int currentState = state.getValue(JammerBlock.ANTENNA_STATE);
        boolean creativePower = entity.hasCreativePower();
        // Once the creative owner logs off or leaves instabuild, the owner is forgotten and the
        // jammer is switched off in the same tick.
        if (entity.creativeOwner != null && !creativePower) {
            entity.creativeOwner = null;
            entity.setChanged();
            if (state.getValue(JammerBlock.POWERED)) {
                state = state.setValue(JammerBlock.POWERED, false);
                level.setBlock(pos, state, 3);
            }
        }
        // Target for the animation only; it uses the possibly just-updated state.
        boolean targetPowered = state.getValue(JammerBlock.POWERED) && (creativePower || entity.hasPower());

        if (level.getGameTime() % 2 == 0) {
            if (targetPowered && currentState < 2) {
                // Writing from state keeps the POWERED=false change made above, if any.
                level.setBlock(pos, state.setValue(JammerBlock.ANTENNA_STATE, currentState + 1), 3);
            } else if (!targetPowered && currentState > 0) {
                level.setBlock(pos, state.setValue(JammerBlock.ANTENNA_STATE, currentState - 1), 3);
            }
        }

        // Unlike the animation, energy is drained on every tick while POWERED.
        if (state.getValue(JammerBlock.POWERED)) {

            if (creativePower || entity.hasPower()) {
                if (!creativePower) entity.consumeEnergy();

                if (level instanceof ServerLevel serverLevel) {
                    // Running ambience: smoke, sparks and a low hum at different intervals.
                    if (level.getGameTime() % 20 == 0) {
                        serverLevel.sendParticles(ParticleTypes.SMOKE, 
                                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 
                                2, 0.05, 0.05, 0.05, 0.01);
                    }
                    if (level.getGameTime() % 10 == 0) {
                        serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, 
                                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 
                                3, 0.1, 0.1, 0.1, 0.02);
                    }
                    if (level.getGameTime() % 40 == 0) {
                        serverLevel.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                                SoundEvents.CONDUIT_AMBIENT, SoundSource.BLOCKS,
                                0.3f, 0.6f);
                    }
                }
            } else {
                // Ran out of power
                level.setBlock(pos, state.setValue(JammerBlock.POWERED, false), 3);
                // The null player makes the power-down sound audible to everyone nearby.
                level.playSound(null, pos, ModSounds.POWER_DEAD.get(), SoundSource.BLOCKS, 0.8f, 0.8f);
            }
        }
    }
}
