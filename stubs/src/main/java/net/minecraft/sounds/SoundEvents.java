// Stand-in for the game (Minecraft): net.minecraft.sounds.SoundEvents, a plain replacement written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent CONDUIT_AMBIENT = register("block.conduit.ambient");

    private static SoundEvent register(String name) {
        ResourceLocation loc = ResourceLocation.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, loc, SoundEvent.createVariableRangeEvent(loc));
    }
}
