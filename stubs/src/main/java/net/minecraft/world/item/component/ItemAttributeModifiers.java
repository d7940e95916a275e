// Stand-in for the game (Minecraft): net.minecraft.world.item.component.ItemAttributeModifiers, a plain replacement written from the mod's calls.
package net.minecraft.world.item.component;

// The mod only hands back EMPTY (no attribute modifiers).
public final class ItemAttributeModifiers {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers();

    private ItemAttributeModifiers() {}
}
