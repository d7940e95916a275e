package com.example.sbw_ew_addon;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws the decoy as its pilot: the player model with the owner's skin, or the default skin for
 * that id while the owner is not in the tab list.
 */
public class PilotDecoyRenderer extends LivingEntityRenderer<PilotDecoyEntity, PlayerModel<PilotDecoyEntity>> {
    public PilotDecoyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(PilotDecoyEntity entity) {
        UUID owner = entity.getOwnerUUID().orElse(entity.getUUID());
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        PlayerInfo info = connection != null ? connection.getPlayerInfo(owner) : null;
        return info != null ? info.getSkin().texture() : DefaultPlayerSkin.get(owner).texture();
    }

    /** The owner's name shows over the body while the pilot talks through it. */
    @Override
    protected boolean shouldShowName(PilotDecoyEntity entity) {
        return entity.isSpeaking() || super.shouldShowName(entity);
    }
}
