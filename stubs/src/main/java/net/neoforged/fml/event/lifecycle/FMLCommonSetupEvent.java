// Stand-in for NeoForge/FML: net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent, a plain replacement written from the mod's calls.
package net.neoforged.fml.event.lifecycle;

/** Fired by the host on the mod bus after registration, before client setup. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
