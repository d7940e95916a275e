// Stand-in for the game (Minecraft): net.minecraft.core.SectionPos, a plain replacement written from the mod's calls.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) { return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }
    public static int blockToSectionCoord(int c) { return c >> 4; }
    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
}
