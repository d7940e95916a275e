// Stand-in for the game (Minecraft): net.minecraft.client.renderer.entity.LivingEntityRenderer, a plain replacement written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** A renderer for living entities over a model; draws nothing. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected M model;

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    /** Visible players other than the local one show their name. */
    protected boolean shouldShowName(T entity) {
        return !entity.isInvisible() && entity.getType() == EntityType.PLAYER && entity != Minecraft.getInstance().player;
    }
}
