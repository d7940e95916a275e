// Stand-in for NeoForge/FML: net.neoforged.fml.event.lifecycle.FMLClientSetupEvent, a plain replacement written from the mod's calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
