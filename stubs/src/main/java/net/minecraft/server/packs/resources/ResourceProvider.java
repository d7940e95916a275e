// Stand-in for the game (Minecraft): net.minecraft.server.packs.resources.ResourceProvider, a plain replacement written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);

    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    default InputStream open(ResourceLocation location) throws IOException { return getResourceOrThrow(location).open(); }

    /** Resources read from the class path, as assets/NAMESPACE/PATH. */
    static ResourceProvider fromClassPath(ClassLoader loader) {
        return location -> {
            String path = "assets/" + location.getNamespace() + "/" + location.getPath();
            if (loader.getResource(path) == null) return Optional.empty();
            return Optional.of(new Resource(() -> {
                InputStream in = loader.getResourceAsStream(path);
                if (in == null) throw new FileNotFoundException(path);
                return in;
            }));
        };
    }
}
