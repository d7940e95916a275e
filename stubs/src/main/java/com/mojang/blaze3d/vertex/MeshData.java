// Stand-in for the game (Minecraft): com.mojang.blaze3d.vertex.MeshData, a plain replacement written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The finished vertices of one buffer: format, mode and the raw per-vertex floats. */
public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<float[]> vertices;

    public MeshData(VertexFormat format, VertexFormat.Mode mode, List<float[]> vertices) {
        this.format = format;
        this.mode = mode;
        this.vertices = List.copyOf(vertices);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public List<float[]> vertices() {
        return vertices;
    }

    public int vertexCount() {
        return vertices.size();
    }

    @Override
    public void close() {
    }
}
