// Stand-in for the game (Minecraft): net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket, a plain replacement written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundTeleportEntityPacket(int id, double x, double y, double z, float yRot, float xRot, boolean onGround)
        implements Packet<Object> {
    public ClientboundTeleportEntityPacket(Entity e) {
        this(e.getId(), e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot(), e.onGround());
    }
}
