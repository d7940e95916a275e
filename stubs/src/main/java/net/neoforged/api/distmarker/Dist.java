// Stand-in for NeoForge/FML: net.neoforged.api.distmarker.Dist, a plain replacement written from the mod's calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
