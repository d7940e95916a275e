// Stand-in for the war mod: com.atsuishio.superbwarfare.init.ModSounds, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(Registries.SOUND_EVENT, "superbwarfare");

    public static final DeferredHolder<SoundEvent, SoundEvent> LOCKING_WARNING = register("locking_warning");
    public static final DeferredHolder<SoundEvent, SoundEvent> LOCKED_WARNING = register("locked_warning");
    public static final DeferredHolder<SoundEvent, SoundEvent> DECOY_RELEASE = register("decoy_release");
    public static final DeferredHolder<SoundEvent, SoundEvent> DECOY_RELEASE_FIRST = register("decoy_release_first");

    private ModSounds() {
    }

    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return REGISTRY.register(name, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("superbwarfare", name)));
    }
}
