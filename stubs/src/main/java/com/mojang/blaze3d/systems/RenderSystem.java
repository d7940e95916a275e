// Stand-in for the game (Minecraft): com.mojang.blaze3d.systems.RenderSystem, a plain replacement written from the mod's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** Render state kept as plain fields; nothing is drawn. */
public final class RenderSystem {
    /**
     * Each method only stores or returns plain static fields here, whereas the game's RenderSystem
     * also changes OpenGL state through GlStateManager and checks that it runs on the render
     * thread.
     */
    private static boolean blend;
    private static boolean cull = true;
    private static boolean depthTest = true;
    private static boolean depthMask = true;
    private static GlStateManager.SourceFactor srcFactor = GlStateManager.SourceFactor.ONE;
    private static GlStateManager.DestFactor dstFactor = GlStateManager.DestFactor.ZERO;
    private static Supplier<ShaderInstance> shader;
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static float fogStart = 0f;
    private static float fogEnd = 192f;

    private RenderSystem() {
    }

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
        srcFactor = src;
        dstFactor = dst;
    }

    public static void defaultBlendFunc() {
        blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }

    public static void depthMask(boolean flag) { depthMask = flag; }

    public static void enableCull() { cull = true; }

    public static void disableCull() { cull = false; }

    public static void enableDepthTest() { depthTest = true; }

    public static void disableDepthTest() { depthTest = false; }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier; }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) SHADER_TEXTURES[unit] = texture;
    }

    public static float getShaderFogStart() { return fogStart; }

    public static float getShaderFogEnd() { return fogEnd; }
}
