// Stand-in for the game (Minecraft): com.mojang.blaze3d.platform.InputConstants, a plain replacement written from the mod's calls.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Key codes and key state; no real window: the host presses and releases keys with {@link #setKeyDown}. */
public class InputConstants {
    public static final int KEY_R = 82;
    public static final int KEY_Y = 89;
    public static final int KEY_LALT = 342;
    public static final int KEY_RALT = 346;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_SPACE = 32;
    public static final int KEY_ENTER = 257;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;
    public static final int PRESS = 1;
    public static final int MOUSE_BUTTON_RIGHT = 1;

    private static final Map<Long, Set<Integer>> DOWN = new ConcurrentHashMap<>();

    /**
     * Unlike the game, which reads the key's state from GLFW for that window, this reads only what
     * setKeyDown recorded, so a key never set is up.
     */
    public static boolean isKeyDown(long window, int key) {
        Set<Integer> keys = DOWN.get(window);
        return keys != null && keys.contains(key);
    }

    public static void setKeyDown(long window, int key, boolean down) {
        Set<Integer> keys = DOWN.computeIfAbsent(window, w -> ConcurrentHashMap.newKeySet());
        if (down) keys.add(key); else keys.remove(key);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v, prefix + "." + suffix(this, v)));
        }

        private static String suffix(Type type, int v) {
            if (type == MOUSE) return v == 0 ? "left" : v == 1 ? "right" : v == 2 ? "middle" : String.valueOf(v + 1);
            if (type == KEYSYM) {
                if (v >= 65 && v <= 90) return String.valueOf((char) ('a' + (v - 65)));
                if (v >= 48 && v <= 57) return String.valueOf((char) ('0' + (v - 48)));
                switch (v) {
                    case KEY_SPACE: return "space";
                    case KEY_LALT: return "left.alt";
                    case KEY_RALT: return "right.alt";
                    case KEY_LSHIFT: return "left.shift";
                    case KEY_RSHIFT: return "right.shift";
                    case 341: return "left.control";
                    case 258: return "tab";
                    case KEY_ENTER: return "enter";
                    case KEY_ESCAPE: return "escape";
                    // Unlike the game, which also names keys such as backspace, delete, the
                    // arrows, home and end, any key not listed here is named by its number, as in
                    // key.keyboard.259.
                    default: return String.valueOf(v);
                }
            }
            return String.valueOf(v);
        }
    }

    public static final class Key {
        private final int value;
        private final String name;

        Key(Type type, int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
