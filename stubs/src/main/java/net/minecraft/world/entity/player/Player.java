// Stand-in for the game (Minecraft): net.minecraft.world.entity.player.Player, a plain replacement written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected int containerCounter;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        refreshDimensions();
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }

    public boolean isCreative() { return abilities.instabuild; }

    @Override
    public boolean isSpectator() { return false; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    public void displayClientMessage(Component message, boolean actionBar) {}

    // hands and equipment live in the inventory
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.EMPTY : stack;
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, s);
            case OFFHAND -> inventory.offhand.set(0, s);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), s);
            default -> {}
        }
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    // menus
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        // The game's base Player opens no menu and returns empty; this stub numbers and opens the
        // menu itself, like a server player.
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /**
     * The extra data writer is ignored here, unlike the game, which sends that data with the
     * open-menu packet.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        return openMenu(provider);
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        // Reach is fixed at 4.5 here, where the game reads the block interaction range attribute.
        double reach = 4.5 + extra;
        double cx = Math.max(pos.getX(), Math.min(getX(), pos.getX() + 1.0));
        double cy = Math.max(pos.getY(), Math.min(getEyeY(), pos.getY() + 1.0));
        double cz = Math.max(pos.getZ(), Math.min(getZ(), pos.getZ() + 1.0));
        double dx = getX() - cx, dy = getEyeY() - cy, dz = getZ() - cz;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        // The item gets random motion from the ItemEntity constructor, where the game throws it
        // along the player's look.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    // the pose follows sneaking, as the game updates it each tick
    @Override
    public void tick() {
        // Only the post-tick event is fired; the game also fires the pre-tick event before
        // ticking.
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        Pose want = isSwimming() ? Pose.SWIMMING : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING;
        setPose(want);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    // Players are moved by their client (here, the host), not by server-side physics; what they carry ticks.
    @Override
    public void aiStep() { inventory.tick(); }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return switch (pose) {
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case SLEEPING, DYING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);
            default -> EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
        };
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.isCreativePlayer();
    }

    @Override
    protected void tickDeath() { deathTime++; }

    @Override
    public boolean isPushable() { return !abilities.flying && super.isPushable(); }
}
