// Stand-in for NeoForge: net.neoforged.neoforge.client.event.RegisterShadersEvent, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus when shaders (re)load; each registered shader is handed to its callback. */
public class RegisterShadersEvent extends Event {
    private final ResourceProvider resourceProvider;
    private final BiConsumer<ShaderInstance, Consumer<ShaderInstance>> sink;

    public RegisterShadersEvent(ResourceProvider resourceProvider, BiConsumer<ShaderInstance, Consumer<ShaderInstance>> sink) {
        this.resourceProvider = resourceProvider;
        this.sink = sink;
    }

    public ResourceProvider getResourceProvider() { return resourceProvider; }

    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        sink.accept(shaderInstance, onLoaded);
    }
}
