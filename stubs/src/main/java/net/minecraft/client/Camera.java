// Stand-in for the game (Minecraft): net.minecraft.client.Camera, a plain replacement written from the mod's calls.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The view point: position and rotation, with look and up vectors computed from the rotation. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private Entity entity;
    private boolean detached;

    /** Places the camera at the entity's interpolated eyes, looking where it looks; detached backs it 4 blocks off. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        float yaw = entity.getYRot();
        float pitch = entity.getXRot();
        this.setRotation(mirrored ? yaw + 180.0F : yaw, mirrored ? -pitch : pitch);
        // Eye height is added as it is now; the game blends the old and new eye height by
        // partialTick.
        this.setPosition(
                Mth.lerp((double) partialTick, entity.xo, entity.getX()),
                Mth.lerp((double) partialTick, entity.yo, entity.getY()) + entity.getEyeHeight(),
                Mth.lerp((double) partialTick, entity.zo, entity.getZ()));
        // The game shortens this pull-back when a block is in the way; here the level is ignored
        // and it is always 4 blocks.
        if (detached) {
            this.setPosition(position.x - forwards.x() * 4.0D, position.y - forwards.y() * 4.0D, position.z - forwards.z() * 4.0D);
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        forwards.set((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch)));
        up.set((float) (-Math.sin(yaw) * Math.sin(pitch)), (float) Math.cos(pitch), (float) (Math.cos(yaw) * Math.sin(pitch)));
    }

    protected void setPosition(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Entity getEntity() {
        return entity;
    }
}
