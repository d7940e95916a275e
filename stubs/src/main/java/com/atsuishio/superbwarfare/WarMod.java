// Stand-in for the war mod: its mod entry point (registers its items, sounds, entities and the shoot payload), a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare;

import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.init.ModSounds;
import com.atsuishio.superbwarfare.network.message.send.ShootMessage;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod("superbwarfare")
public class WarMod {
    public WarMod(IEventBus modEventBus, ModContainer modContainer) {
        ModItems.REGISTRY.register(modEventBus);
        ModSounds.REGISTRY.register(modEventBus);
        ModEntities.REGISTRY.register(modEventBus);
        modEventBus.addListener(WarMod::registerPayloads);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(ShootMessage.TYPE, ShootMessage.STREAM_CODEC, ShootMessage::handle);
    }
}
