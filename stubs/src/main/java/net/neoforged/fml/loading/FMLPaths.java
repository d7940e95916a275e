// Stand-in for NeoForge/FML: net.neoforged.fml.loading.FMLPaths, a plain replacement written from the mod's calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Game folders; the game folder is -Dhost.gameDir (default ./run). */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path game = Paths.get(System.getProperty("host.gameDir", "run")).toAbsolutePath().normalize();
        return relative.isEmpty() ? game : game.resolve(relative);
    }
}
