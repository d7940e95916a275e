/*
 * Applies FPV ghost state on the client. apply records the flag in FpvGhostTracker's client set,
 * then refreshes the entity's dimensions and position so the change takes effect.
 * verifyLocalPlayer is a periodic check that clears a stale ghost flag on the local player once it
 * has neither an FPV session nor an active interceptor.
 */
package com.example.sbw_ew_addon;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class FpvGhostClient {
    private FpvGhostClient() {}

    public static void verifyLocalPlayer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Runs only on every tenth player tick, so a stale flag can last up to ten ticks.
        if (mc.player.tickCount % 10 != 0) return;
        if (!FpvGhostTracker.isGhost(mc.player)) return;
        if (!AdvancedDroneChunkLoader.findActiveFpvSession(mc.player).isEmpty()
                || !DroneInterceptorItem.findActive(mc.player).isEmpty()) return;
        FpvGhostTracker.clearLocal(mc.player.getId());
        // noPhysics is set back to the spectator value, the same rule apply uses when the ghost
        // flag is cleared.
        mc.player.noPhysics = mc.player.isSpectator();
        mc.player.refreshDimensions();
        mc.player.setPos(mc.player.getX(), mc.player.getY(), mc.player.getZ());
    }

    public static void apply(int entityId, boolean ghost) {
        FpvGhostTracker.setLocal(entityId, ghost);
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity entity = mc.level.getEntity(entityId);
        if (entity != null) {
            entity.refreshDimensions();
            entity.setPos(entity.getX(), entity.getY(), entity.getZ());
        }
        // Only the local player's physics flag is reset here; other entities just get the
        // dimension and position refresh above.
        if (!ghost && mc.player != null && mc.player.getId() == entityId) {
            mc.player.noPhysics = mc.player.isSpectator();
        }
    }
}
