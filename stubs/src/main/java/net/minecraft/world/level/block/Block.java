// Stand-in for the game (Minecraft): net.minecraft.world.level.block.Block, a plain replacement written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    // Every state of every block gets a number, in construction order (Block.getId).
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    /**
     * Tags here live in static maps filled through Block.tag, unlike the game, which binds them
     * from data packs through registry holders.
     */
    private static final Map<BlockState, Integer> ID_OF = new HashMap<>();
    // Block tags: data that Blocks (or the host) fills; BlockState.is(TagKey) reads it.
    private static final Map<TagKey<Block>, Set<Block>> TAGS = new HashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    @Nullable private String descriptionId;
    @Nullable private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        synchronized (STATE_IDS) {
            for (BlockState s : stateDefinition.getPossibleStates()) {
                ID_OF.put(s, STATE_IDS.size());
                STATE_IDS.add(s);
            }
        }
        registerDefaultState(stateDefinition.any());
    }

    public static int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        synchronized (STATE_IDS) {
            Integer id = ID_OF.get(state);
            return id == null ? -1 : id;
        }
    }

    /** A shape from pixel coordinates (0..16). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static void tag(TagKey<Block> tag, Block block) {
        synchronized (TAGS) {
            TAGS.computeIfAbsent(tag, k -> new HashSet<>()).add(block);
        }
    }

    public boolean isTagged(TagKey<Block> tag) {
        synchronized (TAGS) {
            Set<Block> s = TAGS.get(tag);
            return s != null && s.contains(this);
        }
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    /** The registered block item placing this block, or air when there is none. */
    @Override
    public Item asItem() {
        // This scans the whole item registry for a block item, where the game looks the block up
        // in a map filled when items register. Only a match is cached, so a block with no item
        // rescans the registry on each call and gets air.
        if (item == null) {
            for (Item i : BuiltInRegistries.ITEM) {
                if (i instanceof BlockItem bi && bi.getBlock() == this) return item = i;
            }
            return Items.AIR;
        }
        return item;
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
            descriptionId = id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id.toString()) + "}";
    }
}
