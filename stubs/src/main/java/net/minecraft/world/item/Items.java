// Stand-in for the game (Minecraft): net.minecraft.world.item.Items, a plain replacement written from the mod's calls.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ITEM,
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("air"), new Item(new Item.Properties()));

    private Items() {}
}
