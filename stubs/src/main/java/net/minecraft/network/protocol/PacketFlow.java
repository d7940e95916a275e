// Stand-in for the game (Minecraft): net.minecraft.network.protocol.PacketFlow, a plain replacement written from the mod's calls.
package net.minecraft.network.protocol;

import net.neoforged.fml.LogicalSide;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public PacketFlow getOpposite() { return this == CLIENTBOUND ? SERVERBOUND : CLIENTBOUND; }

    /** The side that receives packets going this way. */
    public LogicalSide getReceptionSide() { return this == SERVERBOUND ? LogicalSide.SERVER : LogicalSide.CLIENT; }
}
