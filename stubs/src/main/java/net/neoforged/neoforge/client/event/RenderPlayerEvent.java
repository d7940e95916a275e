// Stand-in for NeoForge: net.neoforged.neoforge.client.event.RenderPlayerEvent, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class RenderPlayerEvent extends PlayerEvent {
    protected RenderPlayerEvent(Player player) {
        super(player);
    }

    /** Before a player is drawn; cancelling hides it. */
    public static class Pre extends RenderPlayerEvent implements net.neoforged.bus.api.ICancellableEvent {
        public Pre(Player player) { super(player); }
    }
}
