// Stand-in for the game (Minecraft): com.mojang.blaze3d.vertex.BufferUploader, a plain replacement written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** Nothing is uploaded; it counts the meshes and vertices it was handed, so a run can be read. */
public class BufferUploader {
    private static long meshes;
    private static long vertices;

    public static void drawWithShader(MeshData mesh) {
        meshes++;
        vertices += mesh.vertexCount();
        mesh.close();
    }

    public static long meshesDrawn() {
        return meshes;
    }

    public static long verticesDrawn() {
        return vertices;
    }
}
