// Stand-in for the game (Minecraft): net.minecraft.world.damagesource.DamageType, a plain replacement written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.TagKey;

// A damage kind: its message id, exhaustion and the damage-type tags it belongs to.
public record DamageType(String msgId, float exhaustion, Set<TagKey<DamageType>> tags) {
    public DamageType(String msgId, float exhaustion) { this(msgId, exhaustion, Set.of()); }
}
