package com.example.sbw_ew_addon;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The placed jammer. Its block entity does the jamming; the block state carries what clients see:
 * switched on, refitted, and how far the antenna is raised.
 */
public class JammerBlock extends Block implements EntityBlock {
    /** Switched on by its user. JammerBlockEntity.tick turns it off when the power runs out. */
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final BooleanProperty UPGRADED = BooleanProperty.create("upgraded");
    /** 0 folded, 1 half raised, 2 raised; the tick moves it one step toward POWERED. */
    public static final IntegerProperty ANTENNA_STATE = IntegerProperty.create("antenna_state", 0, 2);

    public JammerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any()
                .setValue(POWERED, false)
                .setValue(UPGRADED, false)
                .setValue(ANTENNA_STATE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED, UPGRADED, ANTENNA_STATE);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JammerBlockEntity(pos, state);
    }

    /**
     * Server only. The lambda takes any jammer block entity, so the mini jammer shares it.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof JammerBlockEntity jammer) {
                JammerBlockEntity.tick(lvl, pos, st, jammer);
            }
        };
    }

    /**
     * A plain use switches the jammer. Sneaking is the dismantle (SbwEwAddon.onRightClickBlock) and
     * Alt opens the menu (ClientForgeEvents), so both pass here. Switching on needs a charged
     * battery; a creative player powers it instead, for as long as they stay online in creative.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player.isShiftKeyDown() || EwAltGui.isAltDown(player)) return InteractionResult.PASS;
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof JammerBlockEntity jammer)) return InteractionResult.PASS;

        boolean on = !state.getValue(POWERED);
        if (on) {
            if (player.getAbilities().instabuild) {
                jammer.setCreativePower(player, true);
            } else if (!jammer.hasPower()) {
                player.displayClientMessage(Component.translatable("tips.sbw_ew_addon.jammer.no_power").withStyle(ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }
        } else {
            // Switching off also ends any creative power, so the next switch-on is checked again.
            jammer.setCreativePower(player, false);
        }
        level.setBlock(pos, state.setValue(POWERED, on), 3);
        level.playSound(null, pos, ModSounds.BLOCK_TOGGLE.get(), SoundSource.BLOCKS, 0.8f, on ? 1.2f : 0.8f);
        return InteractionResult.CONSUME;
    }

    /** Pick-block gives the jammer item with the block's mode, battery and module. */
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return ModBlockPick.jammer(level, pos, false);
    }
}
