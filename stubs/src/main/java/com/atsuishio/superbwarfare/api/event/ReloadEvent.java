// Stand-in for the war mod: com.atsuishio.superbwarfare.api.event.ReloadEvent, a plain replacement written from the mod's calls.
package com.atsuishio.superbwarfare.api.event;

import com.atsuishio.superbwarfare.data.gun.GunData;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted on the game bus around a gun reload. */
public abstract class ReloadEvent extends Event {
    private final Entity entity;
    private final GunData data;

    protected ReloadEvent(Entity entity, GunData data) {
        this.entity = entity;
        this.data = data;
    }

    public Entity getEntity() {
        return entity;
    }

    public GunData getData() {
        return data;
    }

    /** Before the reload reads the selected ammo; cancelling it stops the reload. */
    public static class Pre extends ReloadEvent implements ICancellableEvent {
        public Pre(Entity entity, GunData data) {
            super(entity, data);
        }
    }
}
