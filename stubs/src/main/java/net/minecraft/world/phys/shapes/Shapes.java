// Stand-in for the game (Minecraft): net.minecraft.world.phys.shapes.Shapes, a plain replacement written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {}

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        AABB b = new AABB(x1, y1, z1, x2, y2, z2);
        // The game also gives an empty shape for sides thinner than 1.0E-7, and throws
        // IllegalArgumentException when a minimum exceeds its maximum.
        return b.getXsize() <= 0 || b.getYsize() <= 0 || b.getZsize() <= 0 ? EMPTY : new VoxelShape(List.of(b));
    }
}
