// Stand-in for the war mod: com.atsuishio.superbwarfare.entity.vehicle.DroneEntity, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.entity.vehicle;

import java.util.ArrayList;
import java.util.List;

import com.atsuishio.superbwarfare.data.CustomData;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.item.misc.MonitorItem;
import com.atsuishio.superbwarfare.tools.EntityFindUtil;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * A remote-controlled drone: six movement inputs (synced as bits), a synced power level, the
 * controller's UUID string ("none" when free) and whether a monitor is linked, plus loaded
 * attachment ammo shown by DISPLAY_ENTITY / DISPLAY_DATA.
 */
public class DroneEntity extends VehicleEntity {
    public static final EntityDataSerializer<List<Float>> FLOAT_LIST = EntityDataSerializer.copying(list -> new ArrayList<>(list));

    public static final EntityDataAccessor<String> CONTROLLER = SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.STRING);
    public static final EntityDataAccessor<Boolean> LINKED = SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Float> DELTA_X_ROT = SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<String> DISPLAY_ENTITY = SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.STRING);
    public static final EntityDataAccessor<CompoundTag> DISPLAY_ENTITY_TAG = SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.COMPOUND_TAG);
    public static final EntityDataAccessor<List<Float>> DISPLAY_DATA = SynchedEntityData.defineId(DroneEntity.class, FLOAT_LIST);
    public static final EntityDataAccessor<Integer> MAX_AMMO = SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> AMMO = SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Boolean> IS_KAMIKAZE = SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Float> POWER = SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Integer> INPUTS = SynchedEntityData.defineId(DroneEntity.class, EntityDataSerializers.INT);

    private static final int LEFT = 1, RIGHT = 1 << 1, FORWARD = 1 << 2, BACK = 1 << 3, UP = 1 << 4, DOWN = 1 << 5;
    private static final int FIRE = 1 << 6;

    /** Ticks the current vertical input has been held. */
    protected int holdTickY;
    /** Set by the fire bit of the last input; cleared after each tick. */
    protected boolean fire;
    /** The loaded attachment item (one per ammo). */
    protected ItemStack currentItem = ItemStack.EMPTY;
    private double mouseX;
    private double mouseY;

    public DroneEntity(EntityType<? extends DroneEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CONTROLLER, "none");
        builder.define(LINKED, false);
        builder.define(DELTA_X_ROT, 0.0F);
        builder.define(DISPLAY_ENTITY, "");
        builder.define(DISPLAY_ENTITY_TAG, new CompoundTag());
        builder.define(DISPLAY_DATA, List.of());
        builder.define(MAX_AMMO, 1);
        builder.define(AMMO, 0);
        builder.define(IS_KAMIKAZE, false);
        builder.define(POWER, 0.0F);
        builder.define(INPUTS, 0);
    }

    @Override
    public float getMaxHealth() {
        return 5.0F;
    }

    // ---- inputs ----

    /** Sets the six movement inputs (bits 0-5: left, right, forward, back, up, down) and fire (bit 6). */
    public void processInput(short keys) {
        this.entityData.set(INPUTS, keys & (LEFT | RIGHT | FORWARD | BACK | UP | DOWN));
        this.fire = (keys & FIRE) != 0;
    }

    public void mouseInput(double speedX, double speedY) {
        this.mouseX = speedX;
        this.mouseY = speedY;
    }

    private boolean input(int bit) {
        return (this.entityData.get(INPUTS) & bit) != 0;
    }

    private void setInput(int bit, boolean down) {
        int v = this.entityData.get(INPUTS);
        this.entityData.set(INPUTS, down ? v | bit : v & ~bit);
    }

    public boolean leftInputDown() { return input(LEFT); }
    public boolean rightInputDown() { return input(RIGHT); }
    public boolean forwardInputDown() { return input(FORWARD); }
    public boolean backInputDown() { return input(BACK); }
    public boolean upInputDown() { return input(UP); }
    public boolean downInputDown() { return input(DOWN); }
    public void setLeftInputDown(boolean down) { setInput(LEFT, down); }
    public void setRightInputDown(boolean down) { setInput(RIGHT, down); }
    public void setForwardInputDown(boolean down) { setInput(FORWARD, down); }
    public void setBackInputDown(boolean down) { setInput(BACK, down); }
    public void setUpInputDown(boolean down) { setInput(UP, down); }
    public void setDownInputDown(boolean down) { setInput(DOWN, down); }

    public float getPower() {
        return this.entityData.get(POWER);
    }

    public void setPower(float power) {
        this.entityData.set(POWER, power);
    }

    public int getAmmo() {
        return this.entityData.get(AMMO);
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        this.fire = false;
    }

    /** Mouse turns the drone; held inputs drive power (up/down), tilt and thrust along the nose and the side. */
    @Override
    public void travel() {
        setYRot(getYRot() + (float) this.mouseX);
        setXRot(Mth.clamp(getXRot() + (float) this.mouseY, -90.0F, 90.0F));
        this.mouseX = 0.0;
        this.mouseY = 0.0;

        boolean up = upInputDown();
        boolean down = downInputDown();
        this.holdTickY = up || down ? this.holdTickY + 1 : 0;
        double gravity = computed().getGravity();
        float power = getPower();
        if (up) {
            power = Math.min(1.0F, power + 0.02F);
        } else if (down) {
            power = Math.max(0.0F, power - 0.02F);
        } else if (!onGround()) {
            power += ((float) (gravity / 0.6) - power) * 0.1F;
        }
        setPower(power);

        float tilt = this.entityData.get(DELTA_X_ROT);
        if (forwardInputDown()) {
            tilt += 0.5F;
        } else if (backInputDown()) {
            tilt -= 0.5F;
        }
        this.entityData.set(DELTA_X_ROT, Mth.clamp(tilt * 0.9F, -10.0F, 10.0F));
        float bank = rightInputDown() ? 3.0F : leftInputDown() ? -3.0F : 0.0F;
        this.roll = Mth.clamp((this.roll + bank) * 0.8F, -20.0F, 20.0F);

        Vec3 fwd = Vec3.directionFromRotation(0.0F, getYRot());
        Vec3 right = Vec3.directionFromRotation(0.0F, getYRot() + 90.0F);
        Vec3 motion = getDeltaMovement();
        double accel = 0.04;
        if (forwardInputDown()) motion = motion.add(fwd.scale(accel));
        if (backInputDown()) motion = motion.subtract(fwd.scale(accel));
        if (rightInputDown()) motion = motion.add(right.scale(accel));
        if (leftInputDown()) motion = motion.subtract(right.scale(accel));
        // Lift only: the vehicle's tick takes gravity off afterwards.
        double vy = motion.y * 0.9 + getPower() * 0.6;
        if (onGround() && vy < 0.0) {
            vy = 0.0;
        }
        setDeltaMovement(motion.x * 0.95, vy, motion.z * 0.95);
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (level().isClientSide()) {
            return;
        }
        Vec3 motion = getDeltaMovement();
        if (motion.lengthSqr() > 0.01) {
            Player controller = EntityFindUtil.findPlayer(level(), this.entityData.get(CONTROLLER));
            AABB box = getBoundingBox().inflate(motion.length());
            for (Entity other : level().getEntities(this, box)) {
                if (other.isAlive() && other.isPickable() && other != controller) {
                    hitEntityCrash(controller, other);
                }
            }
        }
    }

    /** A crash into an entity hurts it by the drone's speed and costs the drone the same. */
    public void hitEntityCrash(Player player, Entity entity) {
        float amount = (float) (getDeltaMovement().length() * 10.0);
        entity.hurt(damageSources().generic(), amount);
        hurt(damageSources().generic(), amount);
    }

    // ---- camera ----

    public Vec2 getCameraRotation(float partialTicks, Player player, boolean zoom, boolean isFirstPerson) {
        if (!isController(player)) {
            return null;
        }
        return new Vec2(getYaw(partialTicks), getPitch(partialTicks));
    }

    public Vec3 getCameraPosition(float partialTicks, Player player, boolean zoom, boolean isFirstPerson) {
        if (!isController(player)) {
            return null;
        }
        return getPosition(partialTicks).add(0.0, getBbHeight() * 0.5, 0.0);
    }

    private boolean isController(Player player) {
        return player != null && player.getStringUUID().equals(this.entityData.get(CONTROLLER));
    }

    // ---- interaction ----

    /** Links a held monitor to this drone, or loads a held attachment item as one more ammo. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.getItem() instanceof MonitorItem) {
            if (!level().isClientSide()) {
                CompoundTag monitorTag = MonitorItem.tagOf(stack);
                MonitorItem.link(monitorTag, getStringUUID());
                MonitorItem.saveTag(stack, monitorTag);
                this.entityData.set(CONTROLLER, player.getStringUUID());
                this.entityData.set(LINKED, true);
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        if (!stack.isEmpty() && getAmmo() < this.entityData.get(MAX_AMMO)) {
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            CustomData.DroneAttachment attachment = CustomData.DRONE_ATTACHMENT.get(id);
            if (attachment != null) {
                if (!level().isClientSide()) {
                    this.currentItem = stack.copy();
                    this.currentItem.setCount(1);
                    this.entityData.set(AMMO, getAmmo() + 1);
                    this.entityData.set(MAX_AMMO, attachment.count);
                    this.entityData.set(DISPLAY_ENTITY, attachment.displayEntity);
                    this.entityData.set(IS_KAMIKAZE, attachment.isKamikaze);
                    if (!player.getAbilities().instabuild) {
                        stack.shrink(1);
                    }
                }
                return InteractionResult.sidedSuccess(level().isClientSide());
            }
        }
        return InteractionResult.PASS;
    }

    // ---- saving ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Controller", this.entityData.get(CONTROLLER));
        tag.putBoolean("Linked", this.entityData.get(LINKED));
        tag.putFloat("Power", getPower());
        tag.putInt("Ammo", getAmmo());
        tag.putInt("MaxAmmo", this.entityData.get(MAX_AMMO));
        tag.putBoolean("IsKamikaze", this.entityData.get(IS_KAMIKAZE));
        tag.putString("DisplayEntity", this.entityData.get(DISPLAY_ENTITY));
        tag.put("DisplayEntityTag", this.entityData.get(DISPLAY_ENTITY_TAG));
        if (!this.currentItem.isEmpty()) {
            tag.put("CurrentItem", this.currentItem.save(level().registryAccess()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Controller")) this.entityData.set(CONTROLLER, tag.getString("Controller"));
        this.entityData.set(LINKED, tag.getBoolean("Linked"));
        this.entityData.set(POWER, tag.getFloat("Power"));
        this.entityData.set(AMMO, tag.getInt("Ammo"));
        if (tag.contains("MaxAmmo")) this.entityData.set(MAX_AMMO, tag.getInt("MaxAmmo"));
        this.entityData.set(IS_KAMIKAZE, tag.getBoolean("IsKamikaze"));
        this.entityData.set(DISPLAY_ENTITY, tag.getString("DisplayEntity"));
        this.entityData.set(DISPLAY_ENTITY_TAG, tag.getCompound("DisplayEntityTag"));
        this.currentItem = tag.contains("CurrentItem")
                ? ItemStack.parse(level().registryAccess(), tag.getCompound("CurrentItem")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
    }
}
