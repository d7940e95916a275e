// Stand-in for NeoForge: net.neoforged.neoforge.capabilities.ICapabilityProvider, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
