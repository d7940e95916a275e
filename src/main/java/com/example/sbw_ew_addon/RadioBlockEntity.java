/*
 * Backs a placed radio block: it keeps frequency, volume and mode settings plus a one-slot battery
 * container, saves them to NBT, and opens a RadioMenu on this entity. A static per-dimension set
 * records the positions of loaded radios on the server. Positions are added in onLoad and on every
 * tick, and removed in setRemoved. Each server tick checks the block state's POWERED flag. While
 * it is on and power is available, the tick drains one tick's energy cost and publishes the
 * current settings to PoweredRadioRegistry. Otherwise it drops the registry entry, switches
 * POWERED off and plays the power-dead sound. The setters clamp their input and refresh that
 * registry entry at once, without waiting for the next tick.
 */
package com.example.sbw_ew_addon;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RadioBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Позиции загруженных радио по измерениям.
     * Заполняется в onLoad и tick, очищается в setRemoved.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> ACTIVE_RADIOS_BY_DIM =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Returns the shared live set for the level's dimension, not a copy, or an immutable empty set
     * when no radio of that dimension is registered.
     */
    public static Set<BlockPos> getActiveRadios(Level level) {
        Set<BlockPos> s = ACTIVE_RADIOS_BY_DIM.get(level.dimension());
        return s != null ? s : Collections.emptySet();
    }

    /**
     * A synchronized set is created the first time a dimension is seen. Adding a position that is
     * already present changes nothing, so the per-tick call from tick costs little. immutable()
     * keeps a mutable position from changing inside the set later.
     */
    private static void registerActive(Level level, BlockPos pos) {
        ACTIVE_RADIOS_BY_DIM
                .computeIfAbsent(level.dimension(), d -> Collections.synchronizedSet(new HashSet<>()))
                .add(pos.immutable());
    }

    private static void unregisterActive(Level level, BlockPos pos) {
        Set<BlockPos> s = ACTIVE_RADIOS_BY_DIM.get(level.dimension());
        if (s != null) {
            s.remove(pos);
            // The dimension key is dropped once its last radio leaves, so getActiveRadios falls
            // back to the empty set.
            if (s.isEmpty()) ACTIVE_RADIOS_BY_DIM.remove(level.dimension());
        }
    }

    public final SimpleContainer inventory = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Forwards every change of the battery slot to the block entity, so inserting or
            // draining a battery marks it dirty and gets saved.
            RadioBlockEntity.this.setChanged();
        }
    };

    /**
     * These defaults apply until loadAdditional or a setter replaces them.
     */
    private int frequency = 100;
    private int volume = 100;
    private int mode = 1;        // NORMAL

    public RadioBlockEntity(BlockPos pos, BlockState state) {
        super(SbwEwAddon.RADIO_BE.get(), pos, state);
    }

    public int getFrequency() { return frequency; }
    public void setFrequency(int f) {
        // Each setter clamps through RadioModes, marks the entity dirty, and pushes a snapshot so
        // a powered radio applies the new value at once.
        this.frequency = RadioModes.clampFreq(f);
        setChanged();
        syncPoweredSnapshot();
    }
    public int getVolume() { return volume; }
    public void setVolume(int v) {
        this.volume = RadioModes.clampVolume(v);
        setChanged();
        syncPoweredSnapshot();
    }
    public int getMode() { return mode; }
    public void setMode(int m) {
        this.mode = RadioModes.clampMode(m);
        setChanged();
        syncPoweredSnapshot();
    }

    // ====== ЭНЕРГИЯ ======
    private void syncPoweredSnapshot() {
        // Only adds or updates the registry entry and never removes it; removal is left to tick
        // and setRemoved.
        if (level == null || level.isClientSide) return;
        if (getBlockState().getValue(RadioBlock.POWERED) && hasPower()) {
            PoweredRadioRegistry.put(level, worldPosition, frequency, volume, mode);
        }
    }

    public int getEnergyCost() {
        return RadioModes.energyCostPerTick(mode);
    }

    /**
     * A creative player within 8 blocks counts as power, because 64 is 8 squared and distance is
     * measured from the block centre. Otherwise the battery must hold at least one tick's cost for
     * the current mode.
     */
    public boolean hasPower() {
        // Игрок в креативе в пределах 8 блоков питает радио без батареи
        if (level instanceof ServerLevel sl) {
            for (ServerPlayer p : sl.players()) {
                if (p.getAbilities().instabuild
                        && p.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D) <= 64.0D) {
                    return true;
                }
            }
        }
        ItemStack stack = inventory.getItem(0);
        if (stack.isEmpty()) return false;
        return StackEnergy.stored(stack) >= getEnergyCost();
    }

    public void consumeEnergy() {
        ItemStack stack = inventory.getItem(0);
        // When hasPower passed only because of a nearby creative player, an empty slot means
        // nothing is drained.
        if (!stack.isEmpty()) {
            StackEnergy.extract(stack, getEnergyCost(), false);
        }
    }

    // ====== СОХРАНЕНИЕ / ЗАГРУЗКА ======
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key falls back to the default, and stored values are clamped too, so
        // out-of-range saved data is corrected on load.
        this.frequency = RadioModes.clampFreq(tag.contains("Frequency") ? tag.getInt("Frequency") : 100);
        this.volume = RadioModes.clampVolume(tag.contains("Volume") ? tag.getInt("Volume") : 100);
        this.mode = RadioModes.clampMode(tag.contains("Mode") ? tag.getInt("Mode") : 1);

        // Without an "Inventory" list the container keeps whatever it already holds.
        if (tag.contains("Inventory")) {
            StackIO.loadContainer(inventory, tag.getList("Inventory", Tag.TAG_COMPOUND), registries);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Frequency", this.frequency);
        tag.putInt("Volume", this.volume);
        tag.putInt("Mode", this.mode);
        tag.put("Inventory", StackIO.saveContainer(inventory, registries));
    }

    // ====== МЕНЮ GUI ======
    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new RadioMenu(containerId, playerInventory, this);
    }

    // ====== Тикер (список активных + RF + авто-выкл при нуле) ======
    @Override
    public void onLoad() {
        super.onLoad();
        // Registration happens only on the server; client copies never enter the static map.
        if (level != null && !level.isClientSide) registerActive(level, worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null && !level.isClientSide) {
            // Clears both the active set and the powered snapshot, so a broken or unloaded radio
            // stops being listed.
            unregisterActive(level, worldPosition);
            PoweredRadioRegistry.remove(level, worldPosition);
        }
    }

    /**
     * Server-side ticker. The position is re-registered on every tick before any branch, so even
     * an unpowered radio stays in the active set.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, RadioBlockEntity be) {
        if (level.isClientSide) return;
        registerActive(level, pos);
        if (!state.getValue(RadioBlock.POWERED)) {
            PoweredRadioRegistry.remove(level, pos);
            return;
        }
        if (be.hasPower()) {
            be.consumeEnergy();
            PoweredRadioRegistry.put(level, pos, be.getFrequency(), be.getVolume(), be.getMode());
        } else {
            PoweredRadioRegistry.remove(level, pos);
            // Flag 3 notifies neighbours and sends the change to clients. On the next tick the
            // unpowered branch runs and keeps the registry entry removed.
            level.setBlock(pos, state.setValue(RadioBlock.POWERED, false), 3);
            level.playSound(null, pos, ModSounds.POWER_DEAD.get(), SoundSource.BLOCKS, 0.8f, 0.8f);
        }
    }
}
