// Stand-in for the game (Minecraft): net.minecraft.client.KeyMapping, a plain replacement written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A named key binding with its down state and a queue of clicks; presses come through {@link #click} and {@link #set}. */
public class KeyMapping {
    private static final List<KeyMapping> ORDERED = new CopyOnWriteArrayList<>();

    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ORDERED.add(this);
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ORDERED) {
            if (mapping.key.equals(key)) mapping.clickCount++;
        }
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : ORDERED) {
            if (mapping.key.equals(key)) mapping.setDown(down);
        }
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
