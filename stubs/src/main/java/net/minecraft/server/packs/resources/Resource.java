// Stand-in for the game (Minecraft): net.minecraft.server.packs.resources.Resource, a plain replacement written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One resource file, opened on demand. */
public class Resource {
    public interface IoSupplier<T> { T get() throws IOException; }

    private final IoSupplier<InputStream> streamSupplier;

    public Resource(IoSupplier<InputStream> streamSupplier) { this.streamSupplier = streamSupplier; }

    public InputStream open() throws IOException { return streamSupplier.get(); }
}
