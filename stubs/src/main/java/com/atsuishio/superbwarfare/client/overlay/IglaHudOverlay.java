// Stand-in for the war mod: com.atsuishio.superbwarfare.client.overlay.IglaHudOverlay, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.client.overlay;

import com.atsuishio.superbwarfare.init.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/** The launcher's sight HUD: shown while the player holds the launcher in the main hand. Draws nothing; counts the frames it was shown. */
@EventBusSubscriber(modid = "superbwarfare", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class IglaHudOverlay {
    public static final IglaHudOverlay INSTANCE = new IglaHudOverlay();

    /** Frames in which the HUD was shown. */
    public static int shownFrames;

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        INSTANCE.render(event.getGuiGraphics(), 1.0F);
    }

    public void render(GuiGraphics guiGraphics, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        Item launcher = ModItems.IGLA_9K38.get();
        if (mc.player.getMainHandItem().getItem() != launcher) {
            return;
        }
        shownFrames++;
    }
}
