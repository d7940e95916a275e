// Stand-in for the game (Minecraft): net.minecraft.client.gui.components.EditBox, a plain replacement written from the mod's calls.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters go in at the cursor while it is focused and visible. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public String getValue() {
        return value;
    }

    /**
     * Sets the text with no filter check and no change callback, unlike the game's version, which
     * does both.
     */
    public void setValue(String text) {
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursorPos = this.value.length();
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    private void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        int room = maxLength - value.length();
        String add = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        value = value.substring(0, cursorPos) + add + value.substring(cursorPos);
        cursorPos += add.length();
    }

    private static boolean allowed(char c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !allowed(codePoint)) return false;
        insertText(String.valueOf(codePoint));
        return true;
    }

    /**
     * Handles only single-character deletion and cursor moves: there is no selection, clipboard or
     * Ctrl word handling as in the game.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case InputConstants.KEY_BACKSPACE:
                if (cursorPos > 0) {
                    value = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
                    cursorPos--;
                }
                return true;
            case InputConstants.KEY_DELETE:
                if (cursorPos < value.length()) value = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
                return true;
            case InputConstants.KEY_RIGHT:
                cursorPos = Math.min(value.length(), cursorPos + 1);
                return true;
            case InputConstants.KEY_LEFT:
                cursorPos = Math.max(0, cursorPos - 1);
                return true;
            case InputConstants.KEY_HOME:
                cursorPos = 0;
                return true;
            case InputConstants.KEY_END:
                cursorPos = value.length();
                return true;
            default:
                return false;
        }
    }

    /** Puts the cursor at the character under the mouse. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        // Ignores the horizontal scroll offset and Shift selection that the game applies when
        // placing the cursor.
        int rel = (int) mouseX - (getX() + (bordered ? 4 : 0));
        int pos = 0;
        while (pos < value.length() && font.width(value.substring(0, pos + 1)) <= rel) pos++;
        cursorPos = pos;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws the whole value from its first character, with no cursor, selection or scrolling
        // as in the game.
        int textX = getX() + (bordered ? 4 : 0);
        int textY = getY() + (bordered ? (height - 8) / 2 : 0);
        if (bordered) guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        if (value.isEmpty() && hint != null && !isFocused()) {
            guiGraphics.drawString(font, hint, textX, textY, 0xFF707070, false);
        } else {
            guiGraphics.drawString(font, value, textX, textY, textColor, true);
        }
    }
}
