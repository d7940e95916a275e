// Stand-in for NeoForge/FML: net.neoforged.fml.loading.FMLEnvironment, a plain replacement written from the mod's calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The host plays a client with its own server; -Dhost.dist=DEDICATED_SERVER makes it a server. */
    public static final Dist dist = Dist.valueOf(System.getProperty("host.dist", "CLIENT"));

    private FMLEnvironment() {}
}
