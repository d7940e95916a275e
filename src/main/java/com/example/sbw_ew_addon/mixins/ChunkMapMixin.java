/*
 * Lets a player's server-side chunk tracking follow a substitute position. When FpvChunkTracker
 * holds an override for the player's UUID, both the player's section position and chunk distances
 * are taken from that anchor instead of from the player.
 */
package com.example.sbw_ew_addon.mixins;

import com.example.sbw_ew_addon.FpvChunkTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkMap.class)
public class ChunkMapMixin {
    /**
     * Vanilla's update is skipped entirely for overridden players, so the only update is the
     * section position set from the anchor.
     */
    @Inject(method = "updatePlayerPos", at = @At("HEAD"), cancellable = true)
    private void sbwEw$fpvSection(ServerPlayer player, CallbackInfo ci) {
        Vec3 anchor = FpvChunkTracker.getOverride(player.getUUID());
        if (anchor == null) {
            return;
        }
        player.setLastSectionPos(SectionPos.of(BlockPos.containing(anchor)));
        ci.cancel();
    }

    @Inject(method = "euclideanDistanceSquared", at = @At("HEAD"), cancellable = true)
    private static void sbwEw$fpvDistance(ChunkPos chunkPos, Entity entity, CallbackInfoReturnable<Double> cir) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        Vec3 anchor = FpvChunkTracker.getOverride(player.getUUID());
        if (anchor == null) {
            return;
        }
        // Distance is horizontal only, measured from the chunk's middle block to the anchor.
        // Example: chunk x 2 has middle X 40, so with anchor x 30 and dz 0 the result is 100.
        double dx = chunkPos.getMiddleBlockX() - anchor.x;
        double dz = chunkPos.getMiddleBlockZ() - anchor.z;
        cir.setReturnValue(dx * dx + dz * dz);
    }
}
