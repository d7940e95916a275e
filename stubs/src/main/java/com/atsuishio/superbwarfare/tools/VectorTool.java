// Stand-in for the war mod: com.atsuishio.superbwarfare.tools.VectorTool, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.tools;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class VectorTool {
    private VectorTool() {
    }

    /** The centre of the entity's box at the interpolated position of this frame. */
    public static Vec3 lerpGetEntityBoundingBoxCenter(Entity entity, float partialTick) {
        return entity.getPosition(partialTick).add(0.0, entity.getBbHeight() * 0.5, 0.0);
    }
}
