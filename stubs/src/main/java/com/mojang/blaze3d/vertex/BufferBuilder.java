// Stand-in for the game (Minecraft): com.mojang.blaze3d.vertex.BufferBuilder, a plain replacement written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects vertices: each vertex is {x, y, z, u, v, r, g, b, a} (colour 0..255). Building hands the
 * vertices over as {@link MeshData}; building an empty buffer throws, as the game does.
 */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<float[]> vertices = new ArrayList<>();
    private float[] current;
    private boolean building = true;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    private float[] current() {
        if (current == null) throw new IllegalStateException("Not building a vertex");
        return current;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building");
        current = new float[] {x, y, z, 0f, 0f, 255f, 255f, 255f, 255f};
        vertices.add(current);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        float[] v = current();
        v[5] = r;
        v[6] = g;
        v[7] = b;
        v[8] = a;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        float[] c = current();
        c[3] = u;
        c[4] = v;
        return this;
    }

    public MeshData build() {
        building = false;
        return vertices.isEmpty() ? null : new MeshData(format, mode, vertices);
    }

    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) throw new IllegalStateException("BufferBuilder was empty");
        return data;
    }
}
