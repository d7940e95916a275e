// Stand-in for the game (Minecraft): net.minecraft.world.entity.ai.attributes.AttributeSupplier, a plain replacement written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

// Base attribute values by attribute name.
public class AttributeSupplier {
    private final Map<String, Double> values;

    AttributeSupplier(Map<String, Double> values) { this.values = Map.copyOf(values); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<String, Double> values = new LinkedHashMap<>();

        public Builder add(String attribute, double base) { values.put(attribute, base); return this; }

        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
