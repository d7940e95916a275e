// Stand-in for the game (Minecraft): net.minecraft.client.renderer.GameRenderer, a plain replacement written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Holds the main camera and the game's own core shaders (none are loaded by the stand-in, so they are null). */
public class GameRenderer {
    private static ShaderInstance positionColorShader;
    private static ShaderInstance positionTexColorShader;
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public static ShaderInstance getPositionColorShader() {
        return positionColorShader;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return positionTexColorShader;
    }
}
