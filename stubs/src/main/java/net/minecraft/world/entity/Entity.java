// Stand-in for the game (Minecraft): net.minecraft.world.entity.Entity, a plain replacement written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = uuid.toString();
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();

    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;

    public int tickCount;
    public boolean noPhysics;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noCulling;
    public float fallDistance;
    public int invulnerableTime;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    protected boolean onGround;
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    @Nullable private RemovalReason removalReason;
    @Nullable private Entity vehicle;
    private boolean invisible, noGravity, silent, invulnerable, glowing, shiftKeyDown, sprinting, swimming;
    private CompoundTag persistentData;
    @Nullable private Component customName;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        this.bb = dimensions.makeBoundingBox(0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);
    protected abstract void readAdditionalSaveData(CompoundTag tag);
    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    public SynchedEntityData getEntityData() { return entityData; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; this.stringUUID = uuid.toString(); }
    public String getStringUUID() { return stringUUID; }
    public RandomSource getRandom() { return random; }
    /**
     * Every entity shares the same static set of sources, while the game takes them from the
     * entity's level.
     */
    public DamageSources damageSources() { return DAMAGE_SOURCES; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }

    // position
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getEyeY() { return position.y + eyeHeight; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return blockPosition; }
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    /**
     * Keeps xo, yo and zo as they were, while the game resets them here just as the three-argument
     * form does.
     */
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(Mth.clamp(xRot, -90.0F, 90.0F) % 360.0F);
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void absMoveTo(double x, double y, double z) { setPos(x, y, z); xo = xOld = x; yo = yOld = y; zo = zOld = z; }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = xOld = x; yo = yOld = y; zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z, getYRot(), getXRot()); }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }

    // rotation
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { if (Float.isFinite(v)) yRot = v; }
    public void setXRot(float v) { if (Float.isFinite(v)) xRot = v; }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float v) {}
    public void setYBodyRot(float v) {}
    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot); }
    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot); }

    public void turn(double yaw, double pitch) {
        float dx = (float) pitch * 0.15F;
        float dy = (float) yaw * 0.15F;
        setXRot(getXRot() + dx);
        setYRot(getYRot() + dy);
        setXRot(Mth.clamp(getXRot(), -90.0F, 90.0F));
        xRotO += dx;
        yRotO += dy;
        xRotO = Mth.clamp(xRotO, -90.0F, 90.0F);
    }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }


    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F);
        float f1 = -yRot * ((float) Math.PI / 180F);
        float f2 = Mth.cos(f1);
        float f3 = Mth.sin(f1);
        float f4 = Mth.cos(f);
        float f5 = Mth.sin(f);
        return new Vec3(f3 * f4, -f5, f2 * f4);
    }

    public Direction getDirection() {
        float r = getYRot() * ((float) Math.PI / 180F);
        return Direction.getNearest(-Mth.sin(r), 0.0, Mth.cos(r));
    }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, getX());
        double y = Mth.lerp(partialTick, yo, getY()) + eyeHeight;
        double z = Mth.lerp(partialTick, zo, getZ());
        return new Vec3(x, y, z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    // motion
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); }

    public boolean onGround() { return onGround; }

    public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
        this.fallDistance = 0.0F;
        this.stuckSpeedMultiplier = motionMultiplier;
    }

    // Moves by the given offset; unless noPhysics, each axis stops at blocks that block motion.
    public void move(MoverType type, Vec3 movement) {
        if (stuckSpeedMultiplier.lengthSqr() > 1.0E-7) {
            movement = new Vec3(movement.x * stuckSpeedMultiplier.x, movement.y * stuckSpeedMultiplier.y, movement.z * stuckSpeedMultiplier.z);
            stuckSpeedMultiplier = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
        }
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        AABB box = getBoundingBox();
        double dy = collideAxis(box, 0, movement.y, 0) ? clipY(box, movement.y) : movement.y;
        box = box.move(0, dy, 0);
        // A blocked horizontal axis drops to zero outright, while the game moves the box up to the
        // obstacle and can step up onto it.
        double dx = collideAxis(box, movement.x, 0, 0) ? 0.0 : movement.x;
        box = box.move(dx, 0, 0);
        double dz = collideAxis(box, 0, 0, movement.z) ? 0.0 : movement.z;
        horizontalCollision = dx != movement.x || dz != movement.z;
        verticalCollision = dy != movement.y;
        // Resting (no vertical motion) on a blocking block keeps the entity on the ground.
        onGround = verticalCollision && movement.y < 0.0
                || movement.y == 0.0 && onGround && collideAxis(box.move(0, 0, dz), 0, -1.0E-3, 0);
        if (onGround) fallDistance = 0.0F;
        else if (dy < 0.0) fallDistance -= (float) dy;
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(dx != movement.x ? 0.0 : v.x, dy != movement.y ? 0.0 : v.y, dz != movement.z ? 0.0 : v.z);
    }

    /** Falling (or rising) into a blocking block: the box goes on up to the block's face. */
    private double clipY(AABB box, double dy) {
        double step = Math.signum(dy);
        double edge = dy < 0 ? Math.floor(box.minY) - box.minY : Math.ceil(box.maxY) - box.maxY;
        while (Math.abs(edge) < Math.abs(dy) && !collideAxis(box, 0, edge + step, 0)) edge += step;
        return Math.abs(edge) < Math.abs(dy) && !collideAxis(box, 0, edge, 0) ? edge : 0.0;
    }

    /**
     * Tests whole block cells for blocksMotion only, while the game collides against each block's
     * actual shape and against other entities.
     */
    private boolean collideAxis(AABB box, double dx, double dy, double dz) {
        if (dx == 0 && dy == 0 && dz == 0) return false;
        AABB moved = box.move(dx, dy, dz);
        int x0 = Mth.floor(moved.minX), x1 = Mth.floor(moved.maxX - 1.0E-7);
        int y0 = Mth.floor(moved.minY), y1 = Mth.floor(moved.maxY - 1.0E-7);
        int z0 = Mth.floor(moved.minZ), z1 = Mth.floor(moved.maxZ - 1.0E-7);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (level.getBlockState(new BlockPos(x, y, z)).blocksMotion()) return true;
        return false;
    }

    // box and size
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return eyeHeight; }
    public final float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }

    public void refreshDimensions() {
        EntityDimensions d = getDimensions(getPose());
        this.dimensions = d;
        this.eyeHeight = d.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { if (this.pose != pose) { this.pose = pose; refreshDimensions(); } }
    public boolean hasPose(Pose pose) { return this.pose == pose; }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // flags
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { invisible = v; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { noGravity = v; }
    public void setSilent(boolean v) { silent = v; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { invulnerable = v; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { shiftKeyDown = v; }
    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }
    public void setSprinting(boolean v) { sprinting = v; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean v) { swimming = v; }
    public boolean isSpectator() { return false; }
    public boolean fireImmune() { return type.fireImmune(); }

    /**
     * Looks at the fluid in the single block at the feet, while the game reads a flag it updates
     * each tick from fluid contact with the bounding box.
     */
    public boolean isInWater() { return !level.getBlockState(blockPosition).getFluidState().isEmpty(); }

    public boolean isInWall() {
        if (noPhysics) return false;
        // Tests only the block at the eye position, while the game checks a thin box at eye height
        // against suffocating block shapes.
        return level.getBlockState(BlockPos.containing(getX(), getEyeY(), getZ())).blocksMotion();
    }

    // collision and interaction hooks
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }
    public boolean isAttackable() { return true; }
    // The host has no scoreboard teams, so no entity is allied to another.
    public boolean isAlliedTo(Entity other) { return false; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public boolean isIgnoringBlockTriggers() { return false; }
    /**
     * Ignores passengers and vehicles, which the game also weighs before saving.
     */
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Omits the game's view-distance scale, so the cutoff is always 64 times the box size.
        double d = getBoundingBox().getSize();
        if (Double.isNaN(d)) d = 1.0;
        d *= 64.0;
        return distance < d * d;
    }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        this.hurtMarked = true;
        return false;
    }

    /**
     * Lacks the game's check for damage tagged to bypass invulnerability, so only a creative
     * player gets through.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable && !source.isCreativePlayer(); }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Nullable
    public ItemStack getPickResult() { return null; }

    // vehicles
    @Nullable public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public boolean isPassengerOfSameVehicle(Entity other) { return vehicle != null && vehicle == other.vehicle; }

    // ticking
    public void tick() { baseTick(); }

    /**
     * Only records previous position and rotation and advances the two counters, while the game's
     * baseTick also handles fire, fluids, portals and falling out of the world.
     */
    public void baseTick() {
        xOld = xo = getX();
        yOld = yo = getY();
        zOld = zo = getZ();
        xRotO = getXRot();
        yRotO = getYRot();
        if (invulnerableTime > 0) invulnerableTime--;
        tickCount++;
    }

    public void onAddedToLevel() {}
    public void onRemovedFromLevel() {}

    // removal
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void unsetRemoved() { removalReason = null; }

    // items
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // names and messages
    public Component getName() { return customName != null ? customName : type.getDescription(); }
    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { this.customName = name; }
    public Component getDisplayName() { return getName(); }
    public void sendSystemMessage(Component message) {}

    // save data
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Writes position, motion and rotation as separate numbers, while the game stores them as
        // the lists Pos, Motion and Rotation, so saved tags don't match the game's format.
        tag.putDouble("PosX", getX());
        tag.putDouble("PosY", getY());
        tag.putDouble("PosZ", getZ());
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("YRot", getYRot());
        tag.putFloat("XRot", getXRot());
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (silent) tag.putBoolean("Silent", true);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public boolean save(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        ResourceLocation id = EntityType.getKey(type);
        if (id == null || !type.canSerialize()) return false;
        tag.putString("id", id.toString());
        saveWithoutId(tag);
        return true;
    }

    public void load(CompoundTag tag) {
        setDeltaMovement(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        moveTo(tag.getDouble("PosX"), tag.getDouble("PosY"), tag.getDouble("PosZ"), tag.getFloat("YRot"), tag.getFloat("XRot"));
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        noGravity = tag.getBoolean("NoGravity");
        silent = tag.getBoolean("Silent");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "](" + String.format("%.2f, %.2f, %.2f", getX(), getY(), getZ()) + ")";
    }

    public enum RemovalReason {
        KILLED(false), DISCARDED(false), UNLOADED_TO_CHUNK(true), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean save;

        RemovalReason(boolean save) { this.save = save; }

        public boolean shouldSave() { return save; }
    }
}
