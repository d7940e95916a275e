// Stand-in for the game (Minecraft): com.mojang.blaze3d.shaders.Uniform, a plain replacement written from the mod's calls.
package com.mojang.blaze3d.shaders;

/** A named shader uniform holding its float values; nothing is sent to a GPU. */
public class Uniform {
    private final String name;
    private final float[] values;

    public Uniform(String name, int count) {
        this.name = name;
        this.values = new float[Math.max(1, count)];
    }

    public String getName() {
        return name;
    }

    public void set(float x) {
        values[0] = x;
    }

    public float[] getValues() {
        return values.clone();
    }
}
