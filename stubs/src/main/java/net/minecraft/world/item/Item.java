// Stand-in for the game (Minecraft): net.minecraft.world.item.Item, a plain replacement written from the mod's calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    // Item tags: data the host (or a data pack stand-in) fills; ItemStack.is(TagKey) reads it.
    private static final Map<TagKey<Item>, Set<Item>> TAGS = new HashMap<>();

    private final Properties properties;
    @Nullable private String descriptionId;

    public Item(Properties properties) { this.properties = properties; }

    public static void tag(TagKey<Item> tag, Item item) { TAGS.computeIfAbsent(tag, k -> new HashSet<>()).add(item); }
    static boolean isTagged(Item item, TagKey<Item> tag) { Set<Item> s = TAGS.get(tag); return s != null && s.contains(item); }

    @Override
    public Item asItem() { return this; }

    public int getMaxStackSize(ItemStack stack) { return properties.maxStackSize; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {}

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }

    /**
     * This is fixed at 0 here. The game's Item gives an edible item its food component's eating
     * time, and its use and getUseAnimation start and show eating, which this stub never does.
     */
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }

    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    /**
     * A stack never glints here, while the game's Item glints an enchanted stack.
     */
    public boolean isFoil(ItemStack stack) { return false; }

    /**
     * These bar values are fixed. The game's Item shows the bar for a damaged stack and sizes and
     * colours it from the damage left.
     */
    public boolean isBarVisible(ItemStack stack) { return false; }
    public int getBarWidth(ItemStack stack) { return 13; }
    public int getBarColor(ItemStack stack) { return 0xFFFFFF; }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    public ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) { return ItemAttributeModifiers.EMPTY; }

    @Override
    public String toString() { ResourceLocation id = BuiltInRegistries.ITEM.getKey(this); return id == null ? "item" : id.toString(); }

    public static class Properties {
        int maxStackSize = 64;
        Rarity rarity = Rarity.COMMON;

        public Properties stacksTo(int n) { this.maxStackSize = n; return this; }
        public Properties rarity(Rarity r) { this.rarity = r; return this; }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        @Nullable
        default Level level() { return null; }

        static TooltipContext of(@Nullable Level level) {
            return level == null ? EMPTY : new TooltipContext() {
                @Override public Level level() { return level; }
            };
        }
    }
}
