// Stand-in for NeoForge: net.neoforged.neoforge.client.event.EntityRenderersEvent, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.function.BiConsumer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    /** Posted on the mod bus: each entity type gets the provider of its renderer. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final BiConsumer<EntityType<?>, EntityRendererProvider<?>> sink;

        public RegisterRenderers(BiConsumer<EntityType<?>, EntityRendererProvider<?>> sink) {
            this.sink = sink;
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            sink.accept(entityType, provider);
        }
    }
}
