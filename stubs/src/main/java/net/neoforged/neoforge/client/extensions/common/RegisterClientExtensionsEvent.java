// Stand-in for NeoForge: net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.function.BiConsumer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus on the client: items hand over their client extensions (arm pose, hand transform). */
public class RegisterClientExtensionsEvent extends Event {
    private final BiConsumer<Item, IClientItemExtensions> sink;

    public RegisterClientExtensionsEvent(BiConsumer<Item, IClientItemExtensions> sink) {
        this.sink = sink;
    }

    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike item : items) sink.accept(item.asItem(), extensions);
    }
}
