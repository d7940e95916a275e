// Stand-in for the war mod: com.atsuishio.superbwarfare.item.misc.AbstractDeployerItem, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.item.misc;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An item that, used, places the entity {@link #spawnDeployedEntity} makes where the player looks (within 5 blocks). */
public abstract class AbstractDeployerItem extends Item {
    private static final double REACH = 5.0;

    protected AbstractDeployerItem(Item.Properties properties) {
        super(properties);
    }

    public abstract Entity spawnDeployedEntity(Level level, Player player);

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(REACH));
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return InteractionResultHolder.pass(stack);
        }
        if (!level.isClientSide()) {
            Entity entity = spawnDeployedEntity(level, player);
            if (entity == null) {
                return InteractionResultHolder.fail(stack);
            }
            Vec3 at = hit.getLocation();
            entity.setPos(at.x, at.y, at.z);
            level.addFreshEntity(entity);
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
