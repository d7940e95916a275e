// Stand-in for the game (Minecraft): net.minecraft.network.protocol.game.ClientboundEntityEventPacket, a plain replacement written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ClientboundEntityEventPacket(int entityId, byte eventId) implements Packet<Object> {
    public ClientboundEntityEventPacket(Entity entity, byte eventId) { this(entity.getId(), eventId); }
}
