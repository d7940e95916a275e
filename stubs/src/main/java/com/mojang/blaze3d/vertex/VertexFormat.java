// Stand-in for the game (Minecraft): com.mojang.blaze3d.vertex.VertexFormat, a plain replacement written from the mod's calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A vertex layout: the ordered element names. */
public class VertexFormat {
    private final String name;

    public VertexFormat(String name, List<String> elements) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES(2), TRIANGLES(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
