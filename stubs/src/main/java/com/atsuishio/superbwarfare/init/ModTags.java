// Stand-in for the war mod: com.atsuishio.superbwarfare.init.ModTags, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class ModTags {
    private ModTags() {
    }

    public static final class Items {
        public static final TagKey<Item> TOOLS_CROWBAR = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "tools/crowbar"));

        private Items() {
        }
    }
}
