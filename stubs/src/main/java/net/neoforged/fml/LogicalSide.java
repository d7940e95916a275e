// Stand-in for NeoForge/FML: net.neoforged.fml.LogicalSide, a plain replacement written from the mod's calls.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() { return this == CLIENT; }
}
