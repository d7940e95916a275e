// Stand-in for NeoForge: net.neoforged.neoforge.client.event.RenderHandEvent, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a first-person hand is drawn; listeners may transform the pose or cancel it. */
public class RenderHandEvent extends Event implements ICancellableEvent {
    private final PoseStack poseStack;
    private final float partialTick;
    private final ItemStack stack;

    public RenderHandEvent(PoseStack poseStack, float partialTick, ItemStack stack) {
        this.poseStack = poseStack;
        this.partialTick = partialTick;
        this.stack = stack;
    }

    public PoseStack getPoseStack() { return poseStack; }

    public float getPartialTick() { return partialTick; }

    public ItemStack getItemStack() { return stack; }
}
