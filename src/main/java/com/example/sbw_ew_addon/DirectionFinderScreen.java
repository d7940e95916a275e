package com.example.sbw_ew_addon;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Direction finder UI, opened by the client on Alt + use: LCD frequency, a frequency dial tuned
 * like the radio's, and what the held finder's tag holds (contact, bearing with lock, solved
 * position). There is no menu; the tag reaches the client with the held stack.
 */
public class DirectionFinderScreen extends Screen {
    private static final int SCREEN_GREEN = 0xFF33FF66;
    private static final int W = 176, H = 144;

    private int left, top;
    private int freq;
    private boolean dragging;
    private double dragAccum;

    public DirectionFinderScreen() {
        super(Component.translatable("item.sbw_ew_addon.direction_finder"));
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        freq = DirectionFinder.frequency(held());
    }

    private ItemStack held() {
        return DirectionFinderItem.findHeld(minecraft.player);
    }

    /** Like the radio's dial: the value is clamped and a payload goes out only on a change. */
    private void syncFreq(int f) {
        f = RadioModes.clampFreq(f);
        if (f != freq) {
            freq = f;
            PacketDistributor.sendToServer(new DirectionFinderTunePacket(f));
        }
    }

    private int dialLeft() { return left + 64; }
    private int dialTop() { return top + 40; }

    private boolean overDial(double mx, double my) {
        return mx >= dialLeft() && mx < dialLeft() + 48 && my >= dialTop() && my < dialTop() + 62;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        int x = left, y = top;
        graphics.fill(x, y, x + W, y + H, 0xF2161616);
        graphics.fill(x, y, x + W, y + 1, 0xFF353535);
        graphics.fill(x, y + H - 1, x + W, y + H, 0xFF353535);
        graphics.fill(x, y, x + 1, y + H, 0xFF353535);
        graphics.fill(x + W - 1, y, x + W, y + H, 0xFF353535);
        graphics.drawString(font, title, x + 8, y + 6, 0xFFC0C0C0, false);

        int lcdX = x + 52, lcdY = y + 18;
        graphics.fill(lcdX, lcdY, lcdX + 72, lcdY + 18, 0xFF0A1A0A);
        graphics.fill(lcdX, lcdY, lcdX + 72, lcdY + 1, 0xFF1B3A1B);
        String freqStr = String.format("%04d", freq);
        graphics.drawString(font, freqStr, lcdX + (72 - font.width(freqStr)) / 2, lcdY + 5, SCREEN_GREEN, false);

        RadioScreen.drawDial(graphics, dialLeft(), dialTop(), freq, RadioModes.FREQ_MIN, RadioModes.FREQ_MAX, 0xFF4CAF50);
        graphics.drawCenteredString(font, "MHz", dialLeft() + 24, dialTop() + 50, 0xFF808080);

        // The name is dropped once the lock has drained, so without it the kept bearing is stale.
        CompoundTag t = StackNbt.get(held());
        int cx = x + W / 2;
        if (t.contains(DirectionFinder.TAG_NAME)) {
            graphics.drawCenteredString(font, t.getString(DirectionFinder.TAG_NAME), cx, y + 104, SCREEN_GREEN);
            graphics.drawCenteredString(font, Component.translatable("gui.sbw_ew_addon.df.bearing",
                    Math.round(t.getFloat(DirectionFinder.TAG_BEARING)), t.getInt(DirectionFinder.TAG_LOCK)), cx, y + 116, 0xFFA0A0A0);
        } else {
            graphics.drawCenteredString(font, Component.translatable("gui.sbw_ew_addon.df.no_contact"), cx, y + 104, 0xFF707070);
        }
        if (t.contains(DirectionFinder.TAG_SOLVED_X)) {
            graphics.drawCenteredString(font, Component.translatable("gui.sbw_ew_addon.df.solved",
                    Mth.floor(t.getDouble(DirectionFinder.TAG_SOLVED_X)), Mth.floor(t.getDouble(DirectionFinder.TAG_SOLVED_Z))), cx, y + 128, 0xFF4CAF50);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && overDial(mouseX, mouseY)) {
            dragging = true;
            dragAccum = 0.0;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!dragging || button != 0) return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        // A step per 2 pixels of horizontal drag, the remainder kept, as on the radio's dial.
        dragAccum += dragX;
        int steps = (int) (dragAccum / 2.0);
        dragAccum -= steps * 2.0;
        syncFreq(freq + steps);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!dragging) return super.mouseReleased(mouseX, mouseY, button);
        dragging = false;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // One step per notch, ten with Shift.
        if (!overDial(mouseX, mouseY)) return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        syncFreq(freq + (deltaY > 0 ? 1 : -1) * (hasShiftDown() ? 10 : 1));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
