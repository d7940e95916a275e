// Stand-in for the game (Minecraft): net.minecraft.client.renderer.ShaderInstance, a plain replacement written from the mod's calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A core shader program: reads {@code <namespace>:shaders/core/<path>.json} through the resource
 * provider and makes one {@link Uniform} per entry of its "uniforms" list. A missing or broken file
 * throws IOException, as the game does. Nothing is compiled.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "shaders/core/" + location.getPath() + ".json");
        try (Reader reader = new InputStreamReader(provider.open(json), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (!root.has("vertex") || !root.has("fragment")) {
                throw new IOException("Shader " + json + " names no vertex or fragment program");
            }
            JsonArray list = root.has("uniforms") ? root.getAsJsonArray("uniforms") : new JsonArray();
            for (JsonElement e : list) {
                JsonObject u = e.getAsJsonObject();
                String uniformName = u.get("name").getAsString();
                int count = u.has("count") ? u.get("count").getAsInt() : 1;
                Uniform uniform = new Uniform(uniformName, count);
                if (u.has("values")) {
                    JsonArray values = u.getAsJsonArray("values");
                    // Only the first of the listed values is set here; the game fills the uniform
                    // from every entry of "values", up to its count.
                    if (values.size() > 0) uniform.set(values.get(0).getAsFloat());
                }
                uniforms.put(uniformName, uniform);
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException | ClassCastException e) {
            throw new IOException("Invalid shader " + json + ": " + e.getMessage(), e);
        }
    }

    public String getName() {
        return name;
    }

    public Uniform getUniform(String uniformName) {
        return uniforms.get(uniformName);
    }

    /**
     * This does nothing here; the game's close releases the compiled program and its uniforms.
     */
    @Override
    public void close() {
    }
}
