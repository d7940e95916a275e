// Stand-in for the game (Minecraft): net.minecraft.world.level.block.Blocks, a plain replacement written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The game's own blocks that the mod and the stand-in world name. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().noCollission().air().replaceable()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5f, 6.0f).requiresCorrectToolForDrops()));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0f, 3600000.0f)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0f, 1200.0f).requiresCorrectToolForDrops()));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Properties.of().strength(50.0f, 1200.0f).requiresCorrectToolForDrops()));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(0.3f).noOcclusion()));
    public static final Block TINTED_GLASS = register("tinted_glass", new Block(Properties.of().strength(0.3f).noOcclusion()));
    /**
     * Panes and bars here keep one fixed centre-post shape, while in the game they are
     * cross-collision blocks whose shape grows arms toward connected neighbours.
     */
    public static final Block GLASS_PANE = register("glass_pane", post(Properties.of().strength(0.3f).noOcclusion()));
    public static final Block IRON_BARS = register("iron_bars", post(Properties.of().strength(5.0f, 6.0f).requiresCorrectToolForDrops().noOcclusion()));
    /**
     * Ice is a plain block with default friction here, while the game's ice is slippery.
     */
    public static final Block ICE = register("ice", new Block(Properties.of().strength(0.5f).noOcclusion()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().strength(0.5f)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().strength(2.8f)));
    /**
     * Cobweb is a plain block here, so it does not slow entities inside it as the game's web block
     * does.
     */
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().noCollission().requiresCorrectToolForDrops().strength(4.0f)));
    public static final Block COMMAND_BLOCK = register("command_block", new Block(Properties.of().strength(-1.0f, 3600000.0f)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0f, 3600001.0f).noOcclusion()));
    public static final Block END_PORTAL = register("end_portal", new Block(Properties.of().noCollission().strength(-1.0f, 3600000.0f)));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new Block(Properties.of().strength(-1.0f, 3600000.0f)));

    static {
        Block.tag(BlockTags.REPLACEABLE, AIR);
        Block.tag(BlockTags.IMPERMEABLE, GLASS);
        Block.tag(BlockTags.IMPERMEABLE, TINTED_GLASS);
    }

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }

    /** A thin centre post, as an unconnected pane or bar stands. */
    private static Block post(Properties properties) {
        return new Block(properties) {
            private final VoxelShape shape = Block.box(7.0, 0.0, 7.0, 9.0, 16.0, 9.0);

            @Override
            protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
                return shape;
            }
        };
    }
}
