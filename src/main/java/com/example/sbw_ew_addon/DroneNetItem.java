/*
 * Turns two clicked block faces into a saved tether link, with the unfinished state kept in the
 * stack's NBT. The first useOn click stores anchor A under the pending keys. The second click
 * checks the distance to B, and on the server stores B and a required tick count under the
 * building keys, then starts item use. onUseTick counts the held ticks on the server and calls
 * finishBuild once enough have passed. releaseUsing drops only the building keys, so A stays
 * pending. A sneaking click near an existing link removes it, and sneak-use in air discards a
 * pending A.
 */
package com.example.sbw_ew_addon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Click two faces to string a fibre tether. Holding right-click weaves the
 * net and releasing early cancels the unfinished build.
 */
public class DroneNetItem extends Item {

    /**
     * These keys hold anchor A: the pending flag, its exact point, its clicked face as a 3D data
     * value, and its block position. writePending, clearPending, pendingPos and pendingFace all
     * read or write the same set.
     */
    public static final String TAG_PENDING = "NetPending";
    public static final String TAG_AX = "NetAx";
    public static final String TAG_AY = "NetAy";
    public static final String TAG_AZ = "NetAz";
    public static final String TAG_FACE = "NetFace";
    public static final String TAG_PX = "NetPx";
    public static final String TAG_PY = "NetPy";
    public static final String TAG_PZ = "NetPz";
    /**
     * These keys exist only while a weave is under way. They hold B's point, block and face, plus
     * the number of ticks the use must be held. The server writes them in useOn and removes them
     * in releaseUsing or finishBuild.
     */
    public static final String TAG_BUILDING = "NetBuilding";
    public static final String TAG_BX = "NetBx";
    public static final String TAG_BY = "NetBy";
    public static final String TAG_BZ = "NetBz";
    public static final String TAG_BPOS_X = "NetBPosX";
    public static final String TAG_BPOS_Y = "NetBPosY";
    public static final String TAG_BPOS_Z = "NetBPosZ";
    public static final String TAG_BFACE = "NetBFace";
    public static final String TAG_BUILD_TICKS = "NetBuildTicks";

    public DroneNetItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        ItemStack stack = ctx.getItemInHand();
        // With no player there is no inventory to refund into or feedback to show, so the click is
        // not handled.
        if (player == null) return InteractionResult.PASS;
        // The client cannot see the saved links, so a sneaking click is left to the server, whose
        // stack and use state are then synced back.
        if (player.isShiftKeyDown() && level.isClientSide()) return InteractionResult.SUCCESS;

        // Only links within 3.5 blocks of the exact click point are found. If none is found, the
        // sneaking click falls through and places or completes an anchor like a normal click.
        if (player.isShiftKeyDown() && !level.isClientSide() && level instanceof ServerLevel sl) {
            Vec3 hit = ctx.getClickLocation();
            DroneNetLink near = DroneNetSavedData.get(sl).nearest(hit, 3.5);
            if (near != null) {
                DroneNetSavedData.get(sl).remove(near.id);
                DroneNetSyncPacket.broadcastRemove(sl, near.id);
                if (!player.getAbilities().instabuild) {
                    ItemStack refund = new ItemStack(this);
                    // When the inventory is full, the refunded item is dropped at the player
                    // instead of being lost.
                    if (!player.getInventory().add(refund)) player.drop(refund, false);
                }
                ActionBarTips.show((ServerPlayer) player,
                        Component.translatable("tips.sbw_ew_addon.drone_net.removed")
                                .withStyle(ChatFormatting.YELLOW), 40, 1800, "drone.net.rm");
                return InteractionResult.SUCCESS;
            }
        }

        Vec3 anchor = faceAnchor(ctx.getClickedPos(), ctx.getClickedFace(), ctx.getClickLocation());
        CompoundTag tag = StackNbt.getOrCreate(stack);

        // First click: there is no pending A yet, so this face becomes A and the method returns
        // without any distance checks.
        if (!tag.getBoolean(TAG_PENDING)) {
            writePending(tag, anchor, ctx.getClickedPos(), ctx.getClickedFace());
            StackNbt.set(stack, tag);
            if (!level.isClientSide() && player instanceof ServerPlayer sp) {
                ActionBarTips.show(sp,
                        Component.translatable("tips.sbw_ew_addon.drone_net.anchor_a")
                                .withStyle(ChatFormatting.GREEN), 40, 2200, "drone.net.a");
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        Vec3 a = new Vec3(tag.getDouble(TAG_AX), tag.getDouble(TAG_AY), tag.getDouble(TAG_AZ));
        BlockPos posA = pendingPos(tag);
        Direction faceA = pendingFace(tag);
        Vec3 b = anchor;
        BlockPos posB = ctx.getClickedPos();
        Direction faceB = ctx.getClickedFace();
        // This covers a pending flag set without its coordinates, since pendingPos needs NetPx and
        // pendingFace needs NetFace. The half-written anchor is cleared so the next click starts
        // over as a fresh A.
        if (posA == null || faceA == null) {
            clearPending(tag);
            StackNbt.set(stack, tag);
            return InteractionResult.FAIL;
        }

        // Both distance checks run on client and server alike. A failure leaves A pending, so the
        // player can simply click a different face for B.
        if (DroneNetLink.tooClose(a, b)) {
            if (!level.isClientSide() && player instanceof ServerPlayer sp) {
                ActionBarTips.show(sp,
                        Component.translatable("tips.sbw_ew_addon.drone_net.too_close")
                                .withStyle(ChatFormatting.RED), 70, 1800, "drone.net.close");
            }
            return InteractionResult.FAIL;
        }
        if (DroneNetLink.tooFar(a, b)) {
            if (!level.isClientSide() && player instanceof ServerPlayer sp) {
                ActionBarTips.show(sp,
                        Component.translatable("tips.sbw_ew_addon.drone_net.too_far")
                                .withStyle(ChatFormatting.RED), 70, 1800, "drone.net.far");
            }
            return InteractionResult.FAIL;
        }

        // Only the server sets the building flag and B. The client still reaches startUsingItem
        // below, so both sides enter the use state.
        if (!level.isClientSide()) {
            tag.putBoolean(TAG_BUILDING, true);
            tag.putDouble(TAG_BX, b.x);
            tag.putDouble(TAG_BY, b.y);
            tag.putDouble(TAG_BZ, b.z);
            tag.putInt(TAG_BPOS_X, posB.getX());
            tag.putInt(TAG_BPOS_Y, posB.getY());
            tag.putInt(TAG_BPOS_Z, posB.getZ());
            tag.putByte(TAG_BFACE, (byte) faceB.get3DDataValue());
        }
        // The weave time grows with the length: 8 plus three ticks per block, rounded up, then
        // clamped to 12..80. For example, 10 blocks gives 8+30=38 ticks, 1 block gives 11 and is
        // clamped to 12, and 30 blocks gives 98 and is clamped to 80. Creative gets 1.
        int ticks = player.getAbilities().instabuild ? 1
                : Mth.clamp(8 + (int) Math.ceil(a.distanceTo(b) * 3.0), 12, 80);
        tag.putInt(TAG_BUILD_TICKS, ticks);
        StackNbt.set(stack, tag);

        // In creative the server builds at once without holding. The client side still falls
        // through to startUsingItem.
        if (!level.isClientSide() && player instanceof ServerPlayer sp && player.getAbilities().instabuild) {
            finishBuild(sp, stack, tag);
            return InteractionResult.SUCCESS;
        }

        player.startUsingItem(ctx.getHand());
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            ActionBarTips.show(sp,
                    Component.translatable("tips.sbw_ew_addon.drone_net.weaving", ticks / 20.0F)
                            .withStyle(ChatFormatting.YELLOW), 40, 1800, "drone.net.weave");
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * The very long duration means use never ends by itself. onUseTick derives elapsed hold time
     * as 72000 minus the remaining ticks.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BLOCK; }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            CompoundTag tag = StackNbt.getOrCreate(stack);
            if (tag.getBoolean(TAG_BUILDING)) {
                // A missing tick count reads as 0, so it is raised to 1 to keep the required time
                // positive.
                int required = Math.max(1, tag.getInt(TAG_BUILD_TICKS));
                // For example, remaining 71990 gives held = 10.
                int held = getUseDuration(stack, entity) - remaining;
                int remainingTicks = Math.max(0, required - held);
                ActionBarTips.show(player,
                        Component.translatable("tips.sbw_ew_addon.drone_net.weaving_countdown",
                                remainingTicks / 20.0F)
                                .withStyle(ChatFormatting.YELLOW), 40, 1200, "drone.net.weave");
                // A tension sound plays every 8 ticks until completion, with pitch rising from
                // 0.78 towards 1.06 with progress. Halfway, 16 of 32 ticks, gives 0.78+0.14 =
                // 0.92.
                if (held > 0 && held < required && held % 8 == 0) {
                    level.playSound(null, player.getX(), player.getY(), player.getZ(),
                            ModSounds.FIBER_TENSION.get(), SoundSource.PLAYERS, 1.6F,
                            0.78F + Math.min(0.28F, held / (float) required * 0.28F));
                }
                // finishBuild removes the building flag before use stops, so any later release
                // finds nothing to cancel.
                if (held >= required) {
                    finishBuild(player, stack, tag);
                    player.stopUsingItem();
                }
            }
        }
        super.onUseTick(level, entity, stack, remaining);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeCharged) {
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            CompoundTag tag = StackNbt.getOrCreate(stack);
            // Only the weave is cancelled. A stays pending, and the hold time is not kept, because
            // progress comes from the use duration and restarts at zero on the next attempt.
            if (tag.getBoolean(TAG_BUILDING)) {
                tag.remove(TAG_BUILDING);
                tag.remove(TAG_BX);
                tag.remove(TAG_BY);
                tag.remove(TAG_BZ);
                tag.remove(TAG_BPOS_X);
                tag.remove(TAG_BPOS_Y);
                tag.remove(TAG_BPOS_Z);
                tag.remove(TAG_BFACE);
                tag.remove(TAG_BUILD_TICKS);
                StackNbt.set(stack, tag);
                ActionBarTips.show(player,
                        Component.translatable("tips.sbw_ew_addon.drone_net.weave_cancelled")
                                .withStyle(ChatFormatting.GRAY), 40, 1200, "drone.net.weave.cancel");
            }
        }
        super.releaseUsing(stack, level, entity, timeCharged);
    }

    private static void finishBuild(ServerPlayer player, ItemStack stack, CompoundTag tag) {
        // A link can only be stored in a server level's saved data.
        if (!(player.level() instanceof ServerLevel sl)) return;
        BlockPos posA = pendingPos(tag);
        Direction faceA = pendingFace(tag);
        // The build needs both a readable pending A and the building flag. A stack that lost
        // either state, for example after a release, does nothing here.
        if (posA == null || faceA == null || !tag.getBoolean(TAG_BUILDING)) return;
        // All values are copied into locals first, because the tag keys are removed below before
        // the link is added.
        Vec3 a = new Vec3(tag.getDouble(TAG_AX), tag.getDouble(TAG_AY), tag.getDouble(TAG_AZ));
        Vec3 b = new Vec3(tag.getDouble(TAG_BX), tag.getDouble(TAG_BY), tag.getDouble(TAG_BZ));
        BlockPos posB = new BlockPos(tag.getInt(TAG_BPOS_X), tag.getInt(TAG_BPOS_Y), tag.getInt(TAG_BPOS_Z));
        Direction faceB = Direction.from3DDataValue(tag.getByte(TAG_BFACE));

        // The stack returns to its idle state with no pending anchor and no weave, so the next
        // click starts a new A.
        clearPending(tag);
        tag.remove(TAG_BUILDING);
        tag.remove(TAG_BX);
        tag.remove(TAG_BY);
        tag.remove(TAG_BZ);
        tag.remove(TAG_BPOS_X);
        tag.remove(TAG_BPOS_Y);
        tag.remove(TAG_BPOS_Z);
        tag.remove(TAG_BFACE);
        tag.remove(TAG_BUILD_TICKS);
        StackNbt.set(stack, tag);

        // The saved data creates and stores the link, and the returned link is broadcast so
        // clients can show it. The snap sound plays at the midpoint of A and B.
        DroneNetLink link = DroneNetSavedData.get(sl).add(sl, a, b, posA, faceA, posB, faceB);
        DroneNetSyncPacket.broadcastLink(sl, link);
        sl.playSound(null, (a.x + b.x) * 0.5, (a.y + b.y) * 0.5, (a.z + b.z) * 0.5,
                ModSounds.FIBER_SNAP.get(), SoundSource.BLOCKS, 0.95F, 1.12F);
        // One item is spent per link, except in creative. The sneak-click removal path refunds
        // exactly one.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        ActionBarTips.show(player,
                Component.translatable("tips.sbw_ew_addon.drone_net.placed").withStyle(ChatFormatting.GREEN),
                40, 2000, "drone.net.ok");
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A sneaking use that is not on a block, while A is pending, discards A. Any other use
        // passes, so nothing happens.
        if (player.isShiftKeyDown() && StackNbt.get(stack).getBoolean(TAG_PENDING)) {
            CompoundTag tag = StackNbt.getOrCreate(stack);
            clearPending(tag);
            StackNbt.set(stack, tag);
            if (!level.isClientSide() && player instanceof ServerPlayer sp) {
                ActionBarTips.show(sp,
                        Component.translatable("tips.sbw_ew_addon.drone_net.cancelled")
                                .withStyle(ChatFormatting.GRAY), 40, 1600, "drone.net.cancel");
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }
        return InteractionResultHolder.pass(stack);
    }

    /**
     * The face is stored as a byte of its 3D data value and decoded with Direction.from3DDataValue
     * in pendingFace.
     */
    public static void writePending(CompoundTag tag, Vec3 anchor, BlockPos pos, Direction face) {
        tag.putBoolean(TAG_PENDING, true);
        tag.putDouble(TAG_AX, anchor.x);
        tag.putDouble(TAG_AY, anchor.y);
        tag.putDouble(TAG_AZ, anchor.z);
        tag.putByte(TAG_FACE, (byte) face.get3DDataValue());
        tag.putInt(TAG_PX, pos.getX());
        tag.putInt(TAG_PY, pos.getY());
        tag.putInt(TAG_PZ, pos.getZ());
    }

    public static void clearPending(CompoundTag tag) {
        tag.remove(TAG_PENDING);
        tag.remove(TAG_AX);
        tag.remove(TAG_AY);
        tag.remove(TAG_AZ);
        tag.remove(TAG_FACE);
        tag.remove(TAG_PX);
        tag.remove(TAG_PY);
        tag.remove(TAG_PZ);
    }

    @Nullable
    public static BlockPos pendingPos(CompoundTag tag) {
        // Only NetPx is checked for presence. NetPy and NetPz are assumed to be present because
        // writePending always writes all three together.
        if (tag == null || !tag.getBoolean(TAG_PENDING) || !tag.contains(TAG_PX)) return null;
        return new BlockPos(tag.getInt(TAG_PX), tag.getInt(TAG_PY), tag.getInt(TAG_PZ));
    }

    @Nullable
    public static Direction pendingFace(CompoundTag tag) {
        if (tag == null || !tag.getBoolean(TAG_PENDING) || !tag.contains(TAG_FACE)) return null;
        return Direction.from3DDataValue(tag.getByte(TAG_FACE));
    }

    // Nudges the anchor slightly off the clicked face.
    private static Vec3 faceAnchor(BlockPos pos, Direction face, Vec3 click) {
        // The point moves 0.02 along the face normal. A click at y=65.0 on a top face gives an
        // anchor at y=65.02, and a click on a west face shifts x by -0.02.
        return click.add(face.getStepX() * 0.02, face.getStepY() * 0.02, face.getStepZ() * 0.02);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("tooltip.sbw_ew_addon.drone_net").withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("tooltip.sbw_ew_addon.drone_net.how").withStyle(ChatFormatting.DARK_GRAY));
        // While A is pending, an extra green line shows that a second click is awaited.
        if (StackNbt.get(stack).getBoolean(TAG_PENDING)) {
            tip.add(Component.translatable("tooltip.sbw_ew_addon.drone_net.pending").withStyle(ChatFormatting.GREEN));
        }
        super.appendHoverText(stack, context, tip, flag);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The enchantment glint marks a stack with a pending anchor.
        return StackNbt.get(stack).getBoolean(TAG_PENDING) || super.isFoil(stack);
    }
}
