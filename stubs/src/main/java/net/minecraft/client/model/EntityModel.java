// Stand-in for the game (Minecraft): net.minecraft.client.model.EntityModel, a plain replacement written from the mod's calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** An entity model; draws nothing. */
public abstract class EntityModel<T extends Entity> {
}
