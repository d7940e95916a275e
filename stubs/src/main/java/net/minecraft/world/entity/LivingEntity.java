// Stand-in for the game (Minecraft): net.minecraft.world.entity.LivingEntity, a plain replacement written from the mod's calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /**
     * Health is a plain field here, not synched entity data as in the game, and getMaxHealth is
     * fixed at 20 rather than read from the max health attribute.
     */
    private float health;
    protected boolean dead;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable private InteractionHand usedHand;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add("max_health", 20.0).add("movement_speed", 0.7).add("armor", 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
    }

    // health
    public float getHealth() { return health; }
    public void setHealth(float v) { health = Math.max(0.0F, Math.min(v, getMaxHealth())); }
    public float getMaxHealth() { return 20.0F; }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || dead || isDeadOrDying()) return false;
        // While invulnerableTime is over 10, this stub refuses every hit, where the game still
        // applies the part of a bigger hit that exceeds the last damage taken.
        if (invulnerableTime > 10) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount)).isCanceled()) return false;
        setHealth(getHealth() - amount);
        hurtTime = hurtDuration = 10;
        invulnerableTime = 20;
        hurtMarked = true;
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * Only the dead flag is set here; the game's death also fires its death event and drops loot.
     */
    public void die(DamageSource source) { dead = true; }

    public void kill() { setHealth(0.0F); die(damageSources().generic()); }

    // equipment and hands
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public void swing(InteractionHand hand) { swinging = true; swingingArm = hand; }

    // item use: start, tick, release, finish
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usedHand = hand;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, getUseItemRemainingTicks());
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        usedHand = null;
    }

    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        ItemStack held = getItemInHand(getUsedItemHand());
        // A stack of the same item put in the hand (as a client's copy synced from its server) carries the use on.
        if (held != useItem && held.getItem() != useItem.getItem()) { stopUsingItem(); return; }
        useItem = held;
        useItem.getItem().onUseTick(level(), this, useItem, getUseItemRemainingTicks());
        if (!isUsingItem()) return;
        // The game skips this completion for items that are used on release; this stub completes
        // any item whose count reaches zero.
        if (--useItemRemaining == 0 && !level().isClientSide()) completeUsingItem();
    }

    protected void completeUsingItem() {
        InteractionHand hand = getUsedItemHand();
        ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
        if (result != useItem) setItemInHand(hand, result);
        stopUsingItem();
    }

    // ticking
    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        if (hurtTime > 0) hurtTime--;
        aiStep();
        if (isDeadOrDying()) tickDeath();
    }

    @Override
    public void baseTick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.baseTick();
    }

    protected void tickDeath() {
        if (++deathTime >= 20 && !level().isClientSide() && !isRemoved()) remove(RemovalReason.KILLED);
    }

    public void aiStep() { travel(getDeltaMovement()); }

    // Plain motion: gravity, move, air drag and ground friction.
    public void travel(Vec3 input) {
        // The input argument is ignored; motion comes only from the current velocity, with no
        // walking input, fluids or block friction (ground friction is fixed at the plain-block
        // 0.546).
        Vec3 v = getDeltaMovement();
        if (!isNoGravity()) v = v.add(0.0, -0.08, 0.0);
        setDeltaMovement(v);
        if (v.lengthSqr() > 1.0E-12) move(MoverType.SELF, v);
        Vec3 after = getDeltaMovement();
        double f = onGround() ? 0.546 : 0.91;
        setDeltaMovement(after.x * f, after.y * 0.98, after.z * f);
    }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator(); }

    @Override
    public boolean canBeCollidedWith() { return false; }

    @Override
    public boolean isInWall() { return super.isInWall(); }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float v) { yHeadRot = v; }

    @Override
    public void setYBodyRot(float v) { yBodyRot = v; }
}
