/*
 * Draws a lock-on overlay after the GUI renders, shown only while
 * DestructiveBlockSeek.shouldDrawHud() reports an active block seek. Each frame it reads the seek
 * state fields locked, progress and focusDistance without changing them, and draws four corner
 * brackets around the crosshair, a progress bar below them, a mode label above and a status line
 * under the bar.
 */
package com.example.sbw_ew_addon;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class DestructiveLockHud {

    private DestructiveLockHud() {}

    @SubscribeEvent
    public static void onOverlay(RenderGuiEvent.Post event) {
        // Checked first so no other work runs when the seek is not active.
        if (!DestructiveBlockSeek.shouldDrawHud()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        int cx = w / 2;
        int cy = h / 2;
        Font font = mc.font;

        // amber, red on lock
        final int amber = 0xE0C060;
        final int dim = 0x806040;
        // One colour is shared by brackets, bar fill and status text, so all three turn red
        // together when the lock completes.
        int color = DestructiveBlockSeek.locked ? 0xFF4040 : amber;

        // Target brackets around the crosshair
        int arm = 14;
        // With arm 14 and gap 6 the top-left bracket spans cx-20 to cx-6, leaving a 6-pixel
        // opening on each side of the crosshair.
        int gap = 6;
        drawCorner(g, cx - arm - gap, cy - arm - gap, arm, true, true, color);   // tl
        drawCorner(g, cx + gap, cy - arm - gap, arm, false, true, color);        // tr
        drawCorner(g, cx - arm - gap, cy + gap, arm, true, false, color);        // bl
        drawCorner(g, cx + gap, cy + gap, arm, false, false, color);             // br

        // Progress bar under the crosshair
        int barW = 48;
        int barH = 3;
        int bx = cx - barW / 2;
        // Bar sits 8 pixels below the lower brackets: by = cy+28 and, with barW 48, bx = cx-24.
        int by = cy + arm + gap + 8;
        // A one-pixel translucent frame is drawn first, then the dark track over it, so the fill
        // drawn last stays visible.
        g.fill(bx - 1, by - 1, bx + barW + 1, by + barH + 1, 0x88000000);
        g.fill(bx, by, bx + barW, by + barH, 0xFF202018);
        // Progress 0.5 gives round(24) = 24 filled pixels; the min() stops the fill from passing
        // the 48-pixel track.
        int fill = Math.round(barW * Math.min(1f, DestructiveBlockSeek.progress));
        if (fill > 0) {
            g.fill(bx, by, bx + fill, by + barH, 0xFF000000 | color);
        }

        String mode = Component.translatable("hud.sbw_ew_addon.destructive_mode").getString();
        String status;
        // Status picks the locked text (with distance rounded to whole metres when above 0), else
        // the locking text once progress passes 0.02, else the seek-block prompt.
        if (DestructiveBlockSeek.locked) {
            status = Component.translatable("hud.sbw_ew_addon.destructive_locked").getString();
            if (DestructiveBlockSeek.focusDistance > 0) {
                status += String.format("  %.0fm", DestructiveBlockSeek.focusDistance);
            }
        } else if (DestructiveBlockSeek.progress > 0.02f) {
            status = Component.translatable("hud.sbw_ew_addon.destructive_locking").getString();
        } else {
            status = Component.translatable("hud.sbw_ew_addon.destructive_seek_block").getString();
        }

        RenderSystem.enableBlend();
        g.drawString(font, mode, cx - font.width(mode) / 2, cy - arm - gap - 14, dim, true);
        g.drawString(font, status, cx - font.width(status) / 2, by + barH + 4, color, true);
    }

    /**
     * Draws an L of two one-pixel lines inside a len-by-len square at (x, y); top and left choose
     * which edges carry the lines, and the colour gets full alpha.
     */
    private static void drawCorner(GuiGraphics g, int x, int y, int len, boolean left, boolean top, int color) {
        int c = 0xFF000000 | color;
        if (top) {
            g.fill(x, y, x + len, y + 1, c);
        } else {
            g.fill(x, y + len - 1, x + len, y + len, c);
        }
        if (left) {
            g.fill(x, y, x + 1, y + len, c);
        } else {
            g.fill(x + len - 1, y, x + len, y + len, c);
        }
    }
}
