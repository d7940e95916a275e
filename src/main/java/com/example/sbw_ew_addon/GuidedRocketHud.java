/*
 * Draws the guided-rocket overlay for a pilot holding a monitor. It resolves the monitor's
 * LinkedDrone UUID to an entity and, only if that is a GuidedRocketEntity, paints a crosshair,
 * speed, health, a state label and a launch or EMP prompt. All values come from the rocket's
 * synced data; render's boolean tells the caller whether anything was drawn.
 */
package com.example.sbw_ew_addon;

import com.atsuishio.superbwarfare.entity.vehicle.DroneEntity;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class GuidedRocketHud {

    private GuidedRocketHud() {
    }

    /**
     * Returns false with nothing drawn for an empty monitor or a link that resolves to anything
     * but a guided rocket.
     */
    public static boolean render(GuiGraphics graphics, Player player, int width, int height, ItemStack monitor) {
        if (monitor.isEmpty()) {
            return false;
        }

        CompoundTag tag = StackNbt.get(monitor);
        DroneEntity found = EntityFindUtil.findDrone(player.level(), tag.getString("LinkedDrone"));
        if (!(found instanceof GuidedRocketEntity rocket)) {
            return false;
        }

        int cx = width / 2;
        int cy = height / 2;
        // One color, switched while EMP is active, is shared by the crosshair and the state label.
        int color = rocket.getEmpDisableTicks() > 0 ? 0xFFFF4545 : 0xFFE8F7E8;
        // The crosshair has four arms running from 8 to 28 pixels off center, plus an 8-pixel
        // square around the center.
        graphics.hLine(cx - 28, cx - 8, cy, color);
        graphics.hLine(cx + 8, cx + 28, cy, color);
        graphics.vLine(cx, cy - 28, cy - 8, color);
        graphics.vLine(cx, cy + 8, cy + 28, color);
        graphics.hLine(cx - 4, cx + 4, cy - 4, color);
        graphics.hLine(cx - 4, cx + 4, cy + 4, color);
        graphics.vLine(cx - 4, cy - 4, cy + 4, color);
        graphics.vLine(cx + 4, cy - 4, cy + 4, color);

        Font font = Minecraft.getInstance().font;
        // Speed is multiplied by 72 for display, so the 3.8 cap shows as 274.
        graphics.drawString(font, Component.translatable("hud.sbw_ew_addon.rocket.speed", Math.round(rocket.getRocketSpeed() * 72.0F)), 12, height - 58, 0xFFE8F7E8, true);
        // Text turns red at 36 or below, 30 percent.
        graphics.drawString(font, Component.translatable("hud.sbw_ew_addon.rocket.hp", Math.round(rocket.getHealth()), (int) GuidedRocketEntity.MAX_ROCKET_HEALTH), 12, height - 46, rocket.getHealth() <= 36.0F ? 0xFFFF5555 : 0xFFE8F7E8, true);
        graphics.drawString(font, Component.translatable("hud.sbw_ew_addon.rocket.state." + rocket.getRocketAnimation().animationName()), 12, height - 34, color, true);

        if (!rocket.isLaunched()) {
            drawCentered(graphics, Component.translatable("hud.sbw_ew_addon.rocket.launch_hint"), width, cy + 46, 0xFFFFFF55);
        } else if (rocket.getEmpDisableTicks() > 0) {
            // EMP ticks are shown as whole seconds rounded up, e.g. 60 shows 3 and 41 also shows
            // 3.
            drawCentered(graphics, Component.translatable("hud.sbw_ew_addon.rocket.emp", Mth.ceil(rocket.getEmpDisableTicks() / 20.0F)), width, cy + 46, 0xFFFF4545);
        }

        return true;
    }

    private static void drawCentered(GuiGraphics graphics, Component text, int width, int y, int color) {
        Font font = Minecraft.getInstance().font;
        // Centers the text by halving the leftover width; odd remainders round toward the left.
        graphics.drawString(font, text, (width - font.width(text)) / 2, y, color, true);
    }
}
