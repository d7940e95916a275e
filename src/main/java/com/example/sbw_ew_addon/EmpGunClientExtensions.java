/*
 * Gives the EMP gun its client-side hand look: a bow-style arm pose while EmpGunItem.isAimPosing
 * holds, and a short first-person upward kick. The kick is driven by the EmpAimHold counter in the
 * stack's data. That counter is read on each hand render and mapped through half a sine wave over
 * FP_KICK_TICKS ticks, so the hand rises and then falls back. applyForgeHandTransform leaves the
 * base transform alone, and the kick is added on top through RenderHandEvent.
 */
package com.example.sbw_ew_addon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class EmpGunClientExtensions implements IClientItemExtensions {

    public static final EmpGunClientExtensions INSTANCE = new EmpGunClientExtensions();

    /**
     * 手臂上抬動作的時長（tick）。
     */
    private static final int FP_KICK_TICKS = 8;
    /**
     * 上抬角度（度）。
     */
    private static final float FP_KICK_DEGREES = 14.0f;

    private EmpGunClientExtensions() {
    }

    @Override
    public HumanoidModel.@Nullable ArmPose getArmPose(LivingEntity entityLiving, InteractionHand hand, ItemStack itemStack) {
        // This is an identity comparison: the pose applies only when the given stack is the very
        // one held in that hand.
        if (entityLiving.getItemInHand(hand) == itemStack && EmpGunItem.isAimPosing(entityLiving, itemStack)) {
            return HumanoidModel.ArmPose.BOW_AND_ARROW;
        }
        return HumanoidModel.ArmPose.EMPTY;
    }

    @Override
    public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, ItemStack itemInHand, float partialTick, float equipProcess, float swingProcess) {
        // 不改 base transform；上抬動作在 RenderHandEvent 加 pose rotation。
        return false;
    }

    /**
     * 還有 EmpAimHold 殘留時，在第一人稱手部渲染前加一個短暫的上抬旋轉，
     * 產生「后座感」。
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        ItemStack stack = event.getItemStack();
        if (!(stack.getItem() instanceof EmpGunItem)) {
            return;
        }
        int hold = StackNbt.get(stack).getInt("EmpAimHold");
        if (hold <= 0) {
            return;
        }
        // Ticks since EmpAimHold stood at AIM_HOLD_TICKS, plus the partial tick for smooth motion.
        // Values outside 0 to FP_KICK_TICKS skip the kick, so the hand only moves during the first
        // 8 ticks after that point.
        float elapsed = EmpGunItem.AIM_HOLD_TICKS - hold + event.getPartialTick();
        if (elapsed < 0 || elapsed > FP_KICK_TICKS) {
            return;
        }
        // Example: elapsed 4 gives t 0.5 and kick sin(pi/2) = 1, which is the full 14-degree lift
        // with the hand moved -0.03 on y and 0.02 on z. Elapsed 0 and elapsed 8 both give kick 0,
        // so the motion starts and ends at rest.
        float t = elapsed / FP_KICK_TICKS;
        float kick = Mth.sin(t * (float) Math.PI);
        event.getPoseStack().mulPose(Axis.XP.rotationDegrees(FP_KICK_DEGREES * kick));
        event.getPoseStack().translate(0, -0.03 * kick, 0.02 * kick);
    }
}
