package com.example.sbw_ew_addon.client;

import com.example.sbw_ew_addon.ModConfigs;
import com.example.sbw_ew_addon.SbwEwAddon;
import com.example.sbw_ew_addon.mixins.CreativeTabAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Electric energy FX for our creative tab label; only runs while the addon tab is active. */
@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class CreativeTabBannerFx {

    /**
     * Strip geometry in GUI pixels, offset from the container's left and top. render clamps the
     * right edge so that a narrow container still keeps an STRIP_X margin on the right.
     */
    private static final int STRIP_X = 8;
    private static final int STRIP_W = 162;
    private static final int STRIP_Y = 2;
    private static final int STRIP_H = 15;
    private static final int LETTER_GAP = 1;

    /**
     * ARGB colours. The plate pair feeds the vertical gradient. The rail pair is blended by the
     * pulse, so the top and bottom rails brighten in opposite phase.
     */
    private static final int PLATE_TOP = 0xEE04090C;
    private static final int PLATE_BOTTOM = 0xEE0A1A22;
    private static final int RAIL = 0xFF1FE0FF;
    private static final int RAIL_DIM = 0x551FE0FF;

    /**
     * Bolt state carried across frames. boltLife drops by 0.16 per rendered frame from 1, so a
     * bolt shows for seven frames (1, 0.84, … 0.04). boltSeed fixes its shape for that span, and
     * lastBoltMs spaces the spawns.
     */
    private static long boltSeed;
    private static float boltLife;
    private static float boltX;
    private static long lastBoltMs;

    private CreativeTabBannerFx() {}

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        // The cast to AbstractContainerScreen supplies the GUI origin and width that render
        // positions the strip against.
        if (!(screen instanceof CreativeModeInventoryScreen creative)) return;
        if (!ModConfigs.CLIENT.tabBannerFx.get()) return;
        if (!isOurTabSelected()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.font == null) return;

        AbstractContainerScreen<?> container = creative;
        render(event.getGuiGraphics(), container.getGuiLeft(), container.getGuiTop(),
            container.getXSize(), event.getPartialTick());
    }

    /**
     * Any Throwable from the accessor or from TAB.get() counts as not selected, so the effect is
     * skipped instead of propagating. The tab is matched by identity.
     */
    private static boolean isOurTabSelected() {
        try {
            CreativeModeTab tab = CreativeTabAccessor.sbwEw$selectedTab();
            return tab != null && tab == SbwEwAddon.TAB.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void render(GuiGraphics g, int left, int top, int imageWidth, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        long timeMs = System.currentTimeMillis();
        // Seconds, wrapped every 100 s, so the animation phase jumps once per wrap.
        float t = (timeMs % 100000L) / 1000.0f;

        int x0 = left + STRIP_X;
        // Example: imageWidth 195 gives min(left+170, left+187) = left+170, so w is 162.
        int x1 = Math.min(left + STRIP_X + STRIP_W, left + imageWidth - STRIP_X);
        int y0 = top + STRIP_Y;
        int y1 = y0 + STRIP_H;
        int w = x1 - x0;

        g.fillGradient(x0, y0, x1, y1, PLATE_TOP, PLATE_BOTTOM);

        // pulse ranges from 0.1 to 1.0.
        float pulse = 0.55f + 0.45f * Mth.sin(t * 2.4f);
        g.fill(x0, y0, x1, y0 + 1, blend(RAIL_DIM, RAIL, pulse));
        g.fill(x0, y1 - 1, x1 - 1, y1, blend(RAIL_DIM, RAIL, 1.0f - pulse));

        // The sweep head crosses the strip about every 2.4 s (1/0.42). Its 26-column trail fades
        // linearly from alpha 110 at the head to 4 at i=25. Columns outside x0..x1 are skipped, so
        // the trail clips at the left edge.
        float sweep = (t * 0.42f) % 1.0f;
        int sweepX = x0 + (int) (sweep * w);
        for (int i = 0; i < 26; i++) {
            int sx = sweepX - i;
            if (sx < x0 || sx >= x1) continue;
            int alpha = (int) (110.0f * (1.0f - (i / 26.0f)));
            g.fill(sx, y0 + 1, sx + 1, y1 - 1, (alpha << 24) | 0x1FE0FF);
        }

        // A bolt spawns only after the last one has faded and a random 420–1320 ms gap has passed.
        // The gap is redrawn on every frame.
        if (boltLife <= 0.0f && (timeMs - lastBoltMs) > 420L + (long) (Math.random() * 900.0)) {
            lastBoltMs = timeMs;
            boltSeed = timeMs;
            boltLife = 1.0f;
            // Keeping boltX within 0.12–0.88 of the width, together with the ±maxW/6 clamp in
            // drawBolt, holds the bolt inside the strip.
            boltX = 0.12f + (float) Math.random() * 0.76f;
        }

        if (boltLife > 0.0f) {
            drawBolt(g, x0 + (int) (boltX * w), y0 + 1, y1 - 1, boltSeed, boltLife, w);
            // Flash alpha falls quadratically: 70 at life 1, 9 at 0.36, then 2 at 0.2, which fails
            // the >2 test and is not drawn.
            int flash = (int) (70.0f * boltLife * boltLife);
            if (flash > 2) g.fill(x0, y0 + 1, x1, y1 - 1, (flash << 24) | 0x9FF4FF);
            boltLife -= 0.16f;
        }

        String title = Component.translatable("itemGroup.sbw_ew_addon").getString();
        // measure sums the same per-character widths and gaps that drawEnergisedText advances by,
        // so the centring matches the drawn text. Example: w 162 and textW 100 give tx = x0+31.
        int textW = measure(mc, title);
        int tx = x0 + (w - textW) / 2;
        // Center text within the tab strip, nudged down 1px.
        int ty = (y0 + (STRIP_H - mc.font.lineHeight) / 2) + 1;
        drawEnergisedText(g, title, tx, ty, t);
    }

    private static void drawEnergisedText(GuiGraphics g, String text, int x, int y, float t) {
        Minecraft mc = Minecraft.getInstance();
        int cursor = x;
        for (int i = 0; i < text.length(); i++) {
            String ch = String.valueOf(text.charAt(i));
            int cw = mc.font.width(ch);
            if (ch.equals(" ")) {
                cursor += cw + LETTER_GAP;
                continue;
            }
            // Phase lags 0.42 per index, so the wave runs left to right. The one-pixel lift
            // appears only while the sine exceeds 0.93.
            float phase = t * 3.1f - i * 0.42f;
            int lift = Mth.sin(phase) > 0.93f ? -1 : 0;
            float heat = 0.5f + 0.5f * Mth.sin(phase * 0.8f);
            // Soft cyan bloom (offset drop shadows).
            int bloom = (((int) (60.0f + 70.0f * heat)) << 24) | 0xE7A99;
            g.drawString(mc.font, ch, cursor - 1, y + lift, bloom, false);
            g.drawString(mc.font, ch, cursor + 1, y + lift, bloom, false);
            g.drawString(mc.font, ch, cursor, y + lift - 1, bloom, false);
            g.drawString(mc.font, ch, cursor, y + lift + 1, bloom, false);
            // heat (0..1) moves the core colour toward white and the bloom alpha from 60 to 130.
            int core = blend(0xFF7FE9FF, 0xFFFFFFFF, heat);
            g.drawString(mc.font, ch, cursor, y + lift, core, false);
            cursor += cw + LETTER_GAP;
        }
    }

    /**
     * Adds each character's width plus one gap, then drops the trailing gap. An empty string
     * yields 0 through the max.
     */
    private static int measure(Minecraft mc, String text) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            total += mc.font.width(String.valueOf(text.charAt(i))) + LETTER_GAP;
        }
        return Math.max(0, total - LETTER_GAP);
    }

    /**
     * Nine segments descend evenly from yTop to yBottom. Each step moves x by −3..3 from the
     * previous point, clamped to within maxW/6 of cx. Each segment is drawn as a 2-px glow with a
     * 1-px core over it.
     */
    private static void drawBolt(GuiGraphics g, int cx, int yTop, int yBottom, long seed, float life, int maxW) {
        int segments = 9;
        int prevX = cx;
        int prevY = yTop;
        long rng = seed;
        for (int i = 1; i <= segments; i++) {
            // Advancing the state from the fixed seed gives the same path on every frame of one
            // bolt's life. The top bits modulo 7 give 0..6.
            rng = rng * 6364136223846793005L + 1442695040888963407L;
            int spread = (int) (((rng >>> 33) % 7L) - 3L);
            int nx = Mth.clamp(prevX + spread, cx - (maxW / 6), cx + (maxW / 6));
            int ny = yTop + ((yBottom - yTop) * i / segments);
            // Both alphas scale with life, so the bolt fades as boltLife drops.
            int alphaGlow = (int) (110.0f * life);
            int alphaCore = (int) (235.0f * life);
            drawSegment(g, prevX, prevY, nx, ny, 2, (alphaGlow << 24) | 0x2FD8FF);
            drawSegment(g, prevX, prevY, nx, ny, 1, (alphaCore << 24) | 0xEFFFFF);
            prevX = nx;
            prevY = ny;
        }
    }

    private static void drawSegment(GuiGraphics g, int x1, int y1, int x2, int y2, int thickness, int color) {
        // Steps along the longer axis, filling a thickness-wide, 1-px-tall cell per step. A
        // zero-length segment still draws one cell.
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps == 0) {
            g.fill(x1, y1, x1 + thickness, y1 + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            int px = x1 + ((x2 - x1) * i / steps);
            int py = y1 + ((y2 - y1) * i / steps);
            g.fill(px, py, px + thickness, py + 1, color);
        }
    }

    /**
     * Per-channel linear interpolation with t clamped to 0..1. Example: blending alpha 0x55 to
     * 0xFF at 0.5 gives 170.
     */
    private static int blend(int from, int to, float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        int a = (int) Mth.lerp(t, (from >>> 24) & 0xFF, (to >>> 24) & 0xFF);
        int r = (int) Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF);
        int gg = (int) Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF);
        int b = (int) Mth.lerp(t, from & 0xFF, to & 0xFF);
        return (a << 24) | (r << 16) | (gg << 8) | b;
    }
}
