// Stand-in for the war mod: com.atsuishio.superbwarfare.init.ModItems, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.item.gun.launcher.IglaItem;
import com.atsuishio.superbwarfare.item.gun.launcher.JavelinItem;
import com.atsuishio.superbwarfare.item.material.BatteryItem;
import com.atsuishio.superbwarfare.item.misc.MonitorItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(Registries.ITEM, "superbwarfare");

    public static final DeferredHolder<Item, Item> IGLA_9K38 = REGISTRY.register("igla_9k38", IglaItem::new);
    public static final DeferredHolder<Item, Item> JAVELIN = REGISTRY.register("javelin", JavelinItem::new);
    public static final DeferredHolder<Item, Item> IGLA_MISSILE = REGISTRY.register("igla_missile", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> JAVELIN_MISSILE = REGISTRY.register("javelin_missile", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> PROPELLER = REGISTRY.register("propeller", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> LARGE_PROPELLER = REGISTRY.register("large_propeller", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> MONITOR = REGISTRY.register("monitor", MonitorItem::new);
    public static final DeferredHolder<Item, Item> BATTERY = REGISTRY.register("battery", () -> new BatteryItem(new Item.Properties().stacksTo(1), 1_000_000));
    /** The crowbar, tagged as the common crowbar tool. */
    public static final DeferredHolder<Item, Item> CROWBAR = REGISTRY.register("crowbar", () -> {
        Item crowbar = new Item(new Item.Properties().stacksTo(1));
        Item.tag(ModTags.Items.TOOLS_CROWBAR, crowbar);
        return crowbar;
    });

    private ModItems() {
    }
}
