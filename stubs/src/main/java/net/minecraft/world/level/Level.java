// Stand-in for the game (Minecraft): net.minecraft.world.level.Level, a plain replacement written from the mod's calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import org.jetbrains.annotations.Nullable;

/**
 * A world: blocks by position over flat ground (bedrock at the bottom, stone up to y = 63, air above),
 * block entities, entities by id and UUID, and game time. ServerLevel and ClientLevel extend it.
 */
public class Level implements LevelReader {
    /**
     * The build range is fixed at -64 to 320 here, while the game takes it from the dimension
     * type, so other dimensions do not get their own heights.
     */
    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int MAX_BUILD_HEIGHT = 320;
    /** The ground's top solid layer is y = GROUND_TOP - 1. */
    public static final int GROUND_TOP = 64;
    private static final int SOUND_LOG_LIMIT = 512;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<BlockEntity> blockEntities = new Long2ObjectLinkedOpenHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final List<PlayedSound> playedSounds = new ArrayList<>();
    private long gameTime;
    @Nullable private DimensionDataStorage dataStorage;
    @Nullable private RegistryAccess registryAccess;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    public RegistryAccess registryAccess() {
        if (registryAccess == null) registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        return registryAccess;
    }

    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) dataStorage = new DimensionDataStorage(this::registryAccess);
        return dataStorage;
    }

    // ----- blocks -------------------------------------------------------------------------------

    public int getMinBuildHeight() { return MIN_BUILD_HEIGHT; }

    public int getMaxBuildHeight() { return MAX_BUILD_HEIGHT; }

    public boolean isOutsideBuildHeight(int y) { return y < MIN_BUILD_HEIGHT || y >= MAX_BUILD_HEIGHT; }

    /**
     * Only the build height is checked here: every column counts as loaded, where the game also
     * asks its chunk source whether the chunk is present.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos.getY()); }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    private static long key(BlockPos pos) { return key(pos.getX(), pos.getY(), pos.getZ()); }

    /** The flat ground a position holds until something is set there. */
    protected BlockState generatedState(int y) {
        // Positions never set read as flat ground generated here by height alone, unlike the game,
        // whose terrain comes from its chunk generator.
        if (isOutsideBuildHeight(y) || y >= GROUND_TOP) return Blocks.AIR.defaultBlockState();
        return y == MIN_BUILD_HEIGHT ? Blocks.BEDROCK.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s;
        synchronized (blocks) {
            s = blocks.get(key(pos));
        }
        return s != null ? s : generatedState(pos.getY());
    }

    /** Host side: every position whose state was set, with that state (what the server sends its clients). */
    public void forEachSetBlock(java.util.function.BiConsumer<BlockPos, BlockState> action) {
        List<Long> keys;
        synchronized (blocks) {
            keys = new ArrayList<>(blocks.keySet());
        }
        for (long k : keys) {
            BlockPos pos = new BlockPos((int) (k >> 38), (int) (k << 52 >> 52), (int) (k << 26 >> 38));
            action.accept(pos, getBlockState(pos));
        }
    }

    /**
     * Each call builds a new LevelChunk view over this level, unlike the game, which hands back
     * the chunk object it has loaded.
     */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    /**
     * Sets the state at pos; returns false when outside the build height or nothing changed. On the
     * server the old block's onRemove and the new block's onPlace run; a block entity is created
     * for an entity block, or its cached state updated.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored here: no neighbour updates, shape updates or client syncing follow
        // a change, as they would in the game.
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        synchronized (blocks) {
            blocks.put(key(at), state);
        }
        if (!isClientSide) old.onRemove(this, at, state, false);
        if (state.hasBlockEntity()) {
            BlockEntity be = getBlockEntity(at);
            if (be == null || !be.getType().isValid(state)) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(at, state);
                if (be != null) setBlockEntity(be);
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, at, old, false);
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    /** Turns the block at pos into air; false when it already was air. A drop is the block's own item, if it has one. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        levelEvent(2001, pos, Block.getId(state));
        if (dropBlock && !isClientSide) {
            // The drop is a single stack of the block's own item, not the result of the block's
            // loot table as in the game.
            ItemStack drop = new ItemStack(state.getBlock());
            if (!drop.isEmpty()) {
                ItemEntity item = new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop);
                item.setDefaultPickUpDelay();
                addFreshEntity(item);
            }
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Empty here, so nothing is sent to clients, unlike the game's server level.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * Empty here, so the event's sound and particles (such as block breaking) never happen.
     */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    /** SKY: 15 where nothing that occludes stands above pos, else 0. BLOCK: 0, as no block gives light. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // The game reads both layers from its light engine, with values anywhere from 0 to 15;
        // here sky light is only 0 or 15 and block light is always 0.
        if (layer == LightLayer.BLOCK) return 0;
        for (int y = pos.getY() + 1; y < MAX_BUILD_HEIGHT; y++) {
            BlockState s = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!s.isAir() && s.canOcclude()) return 0;
        }
        return 15;
    }

    // ----- block entities -----------------------------------------------------------------------

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        synchronized (blockEntities) {
            BlockEntity be = blockEntities.get(key(pos));
            return be == null || be.isRemoved() ? null : be;
        }
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity old;
        synchronized (blockEntities) {
            old = blockEntities.put(key(blockEntity.getBlockPos()), blockEntity);
        }
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be;
        synchronized (blockEntities) {
            be = blockEntities.remove(key(pos));
        }
        if (be != null) be.setRemoved();
    }

    /** Host side: the level's chunks unload (the server stops): every block entity is marked removed. */
    public void unloadBlockEntities() {
        List<BlockEntity> list;
        synchronized (blockEntities) {
            list = new ArrayList<>(blockEntities.values());
        }
        for (BlockEntity be : list) if (!be.isRemoved()) be.setRemoved();
    }

    /** Runs the ticker each live block entity's block gives for it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        List<BlockEntity> list;
        synchronized (blockEntities) {
            list = new ArrayList<>(blockEntities.values());
        }
        for (BlockEntity be : list) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock eb) || !be.getType().isValid(state)) continue;
            BlockEntityTicker ticker = eb.getTicker(this, state, (BlockEntityType) be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    // ----- entities -----------------------------------------------------------------------------

    /**
     * Adds the entity; false when it was removed already, one with its UUID is present, or a
     * listener of EntityJoinLevelEvent cancelled it.
     */
    public boolean addFreshEntity(Entity entity) {
        synchronized (entitiesByUuid) {
            if (entity.isRemoved()) return false;
            Entity present = entitiesByUuid.get(entity.getUUID());
            if (present != null && !present.isRemoved()) return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        synchronized (entitiesByUuid) {
            entitiesByUuid.put(entity.getUUID(), entity);
            entitiesById.put(entity.getId(), entity);
        }
        entity.onAddedToLevel();
        return true;
    }

    /** Live entities in insertion order; removed ones are dropped here (and told so). */
    private List<Entity> liveEntities() {
        List<Entity> live = new ArrayList<>();
        List<Entity> dead = new ArrayList<>();
        synchronized (entitiesByUuid) {
            for (Entity e : entitiesByUuid.values()) (e.isRemoved() ? dead : live).add(e);
            for (Entity e : dead) {
                entitiesByUuid.remove(e.getUUID());
                entitiesById.remove(e.getId());
            }
        }
        for (Entity e : dead) {
            e.onRemovedFromLevel();
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        }
        return live;
    }

    public Iterable<Entity> getAllEntities() { return liveEntities(); }

    public Iterable<Entity> entitiesForRendering() { return liveEntities(); }

    @Nullable
    public Entity getEntity(int id) {
        synchronized (entitiesByUuid) {
            Entity e = entitiesById.get(id);
            return e == null || e.isRemoved() ? null : e;
        }
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        synchronized (entitiesByUuid) {
            Entity e = entitiesByUuid.get(uuid);
            return e == null || e.isRemoved() ? null : e;
        }
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        return getEntity(uuid) instanceof Player p ? p : null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e.getType() == type && e.getBoundingBox().intersects(box) && filter.test((T) e)) out.add((T) e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box) { return getEntitiesOfClass(clazz, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (clazz.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = clazz.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    // ----- ray casts ----------------------------------------------------------------------------

    /** Walks the blocks the segment crosses and returns the first face hit on their shapes, or a miss at the end. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        CollisionContext cc = ctx.getEntity() == null ? CollisionContext.empty() : CollisionContext.of(ctx.getEntity());
        int x = floor(from.x), y = floor(from.y), z = floor(from.z);
        int ex = floor(to.x), ey = floor(to.y), ez = floor(to.z);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1.0 - frac(from.x) : frac(from.x));
        double ty = tdy * (sy > 0 ? 1.0 - frac(from.y) : frac(from.y));
        double tz = tdz * (sz > 0 ? 1.0 - frac(from.z) : frac(from.z));
        int steps = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z) + 1;
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            // The context's fluid mode is never read here, so fluids never stop the ray, even with
            // ClipContext.Fluid.ANY, which does stop it in the game.
            BlockHitResult hit = clipBlock(pos, from, to, ctx.block() == ClipContext.Block.COLLIDER
                    ? getBlockState(pos).getCollisionShape(this, pos, cc) : getBlockState(pos).getShape(this, pos, cc));
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx < ty && tx < tz) { x += sx; tx += tdx; }
            else if (ty < tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, nearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    @Nullable
    private static BlockHitResult clipBlock(BlockPos pos, Vec3 from, Vec3 to, VoxelShape shape) {
        Vec3 best = null;
        AABB bestBox = null;
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos);
            if (box.contains(from)) {
                Vec3 d = from.subtract(to);
                return new BlockHitResult(from, nearest(d.x, d.y, d.z), pos, true);
            }
            Vec3 at = box.clip(from, to).orElse(null);
            if (at != null && (best == null || at.distanceToSqr(from) < best.distanceToSqr(from))) {
                best = at;
                bestBox = box;
            }
        }
        if (best == null) return null;
        double e = 1.0E-7;
        Direction face;
        if (Math.abs(best.x - bestBox.minX) < e && to.x > from.x) face = Direction.WEST;
        else if (Math.abs(best.x - bestBox.maxX) < e && to.x < from.x) face = Direction.EAST;
        else if (Math.abs(best.y - bestBox.minY) < e && to.y > from.y) face = Direction.DOWN;
        else if (Math.abs(best.y - bestBox.maxY) < e && to.y < from.y) face = Direction.UP;
        else if (Math.abs(best.z - bestBox.minZ) < e && to.z > from.z) face = Direction.NORTH;
        else face = Direction.SOUTH;
        return new BlockHitResult(best, face, pos, false);
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y > 0 ? Direction.UP : Direction.DOWN;
        return z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    private static double frac(double v) { return v - Math.floor(v); }

    // ----- sounds (recorded, not played) ---------------------------------------------------------

    public record PlayedSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** The sounds asked for so far (the latest ones, up to a bound). */
    public List<PlayedSound> playedSounds() {
        synchronized (playedSounds) {
            return List.copyOf(playedSounds);
        }
    }

    private void record(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        synchronized (playedSounds) {
            if (playedSounds.size() >= SOUND_LOG_LIMIT) playedSounds.remove(0);
            playedSounds.add(new PlayedSound(x, y, z, sound, source, volume, pitch));
        }
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // The excluded player is ignored and nothing is sent or heard; the call is only appended
        // to the bounded log read by playedSounds.
        record(x, y, z, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        // The distance delay flag is ignored here; the sound is only recorded.
        record(x, y, z, sound, source, volume, pitch);
    }
}
