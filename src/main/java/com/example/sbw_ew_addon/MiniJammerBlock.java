package com.example.sbw_ew_addon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The portable jammer set down as a block. It behaves as a jammer (states, switching, ticking and
 * menu); only its block entity's reach and draw differ, and it picks and dismantles back into the
 * portable jammer item.
 */
public class MiniJammerBlock extends JammerBlock {
    public MiniJammerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MiniJammerBlockEntity(pos, state);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return ModBlockPick.jammer(level, pos, true);
    }
}
