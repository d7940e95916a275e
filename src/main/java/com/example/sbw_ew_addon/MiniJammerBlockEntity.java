package com.example.sbw_ew_addon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mini jammer block entity. It shares {@link JammerBlockEntity}'s modes and
 * inventory, differing only in its reach and energy draw.
 */
public class MiniJammerBlockEntity extends JammerBlockEntity {
    public MiniJammerBlockEntity(BlockPos pos, BlockState state) {
        super(SbwEwAddon.MINI_JAMMER_BE.get(), pos, state);
    }

    // Radii per mode.
    @Override public double getJamRadius()      { return modeRadius(32, 42, 54); }
    /**
     * At each mode position, the jam radius is at least the moderate radius, which is at least the
     * critical radius (for example 32 ≥ 28 ≥ 24). Keep that order when tuning.
     */
    @Override public double getModerateRadius() { return modeRadius(28, 34, 42); }
    @Override public double getCriticalRadius() { return modeRadius(24, 28, 32); }

    @Override
    public int getEnergyCost() {
        // Any mode other than 0 or 2 costs 2.
        int base = switch (getMode()) {
            case 0 -> 1;
            case 2 -> 10;
            default -> 2;
        };
        // The array module doubles the cost, so mode 2 with a module costs 20.
        return base * (hasArrayModule() ? 2 : 1);
    }
}
