// Stand-in for NeoForge: net.neoforged.neoforge.capabilities.ItemCapability, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A capability of item stacks: providers are registered per item; ItemStack.getCapability asks
 * getCapability(stack, context), which answers from the provider of the stack's item (or null).
 */
public final class ItemCapability<T, C> {
    private final ResourceLocation name;
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new ConcurrentHashMap<>();

    private ItemCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T, C> ItemCapability<T, C> create(ResourceLocation name) {
        return new ItemCapability<>(name);
    }

    public ResourceLocation name() { return name; }

    public void registerProvider(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.put(item, provider);
    }

    public T getCapability(ItemStack stack, C context) {
        if (stack == null || stack.isEmpty()) return null;
        ICapabilityProvider<ItemStack, C, T> p = providers.get(stack.getItem());
        return p == null ? null : p.getCapability(stack, context);
    }
}
