package com.example.sbw_ew_addon.mixins;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * ChunkMap.TrackedEntity is not public, so the target is named by its binary name.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public interface TrackedEntityInvoker {

    /**
     * Re-checks whether the player should see the tracked entity, starting or stopping its
     * tracking for that player. Mixin supplies the body.
     */
    @Invoker("updatePlayer")
    void sbwEw$updatePlayer(ServerPlayer player);
}
