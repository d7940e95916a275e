// Stand-in for the war mod: com.atsuishio.superbwarfare.tools.VectorToolKt, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Screen projection through the main camera (perspective with the options' field of view). */
public final class VectorToolKt {
    private VectorToolKt() {
    }

    /** True when the point is in front of the camera. */
    public static boolean canSee(Vec3 pos) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f look = camera.getLookVector();
        Vec3 to = pos.subtract(camera.getPosition());
        return to.x * look.x + to.y * look.y + to.z * look.z > 0.0;
    }

    /** Gui-scaled screen coordinates of the point (z is the depth), or null behind the camera. */
    public static Vec3 worldToScreen(Vec3 pos) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vector3f forward = new Vector3f(camera.getLookVector());
        Vector3f up = new Vector3f(camera.getUpVector());
        Vector3f right = new Vector3f(forward).cross(up);
        Vec3 to = pos.subtract(camera.getPosition());
        double z = to.x * forward.x + to.y * forward.y + to.z * forward.z;
        if (z <= 1.0E-4) {
            return null;
        }
        double x = to.x * right.x + to.y * right.y + to.z * right.z;
        double y = to.x * up.x + to.y * up.y + to.z * up.z;
        double width = mc.getWindow().getGuiScaledWidth();
        double height = mc.getWindow().getGuiScaledHeight();
        double f = 1.0 / Math.tan(Math.toRadians(mc.options.fov().get()) / 2.0);
        double half = height / 2.0;
        return new Vec3(width / 2.0 + x / z * f * half, half - y / z * f * half, z);
    }
}
