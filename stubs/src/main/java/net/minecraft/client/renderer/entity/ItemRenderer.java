// Stand-in for the game (Minecraft): net.minecraft.client.renderer.entity.ItemRenderer, a plain replacement written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Draws nothing; keeps the last stacks it was asked to render (at most 64), so a run can be read. */
public class ItemRenderer {
    private final List<ItemStack> rendered = new ArrayList<>();

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource bufferSource, Level level, int seed) {
        if (rendered.size() >= 64) rendered.remove(0);
        rendered.add(stack);
    }
}
