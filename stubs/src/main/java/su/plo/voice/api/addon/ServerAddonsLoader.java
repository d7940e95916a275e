// Stand-in for the Plasmo Voice API: su.plo.voice.api.addon.ServerAddonsLoader, a plain stand-in written from the mod's calls.
package su.plo.voice.api.addon;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.server.PlasmoVoiceServer;

/**
 * Addons loaded before the voice server starts wait for it; once it is there each addon gets the
 * server in its {@link InjectPlasmoVoice} fields and then {@link AddonInitializer#onAddonInitialize()}.
 */
public final class ServerAddonsLoader {
    public static final ServerAddonsLoader INSTANCE = new ServerAddonsLoader();

    private final List<Object> addons = new ArrayList<>();
    @Nullable
    private PlasmoVoiceServer server;

    private ServerAddonsLoader() {
    }

    public synchronized void load(Object addon) {
        if (!addon.getClass().isAnnotationPresent(Addon.class)) {
            throw new IllegalArgumentException(addon.getClass().getName() + " is not annotated with @Addon");
        }
        addons.add(addon);
        if (server != null) initialize(addon, server);
    }

    /** The voice server started (non-null), or stopped (null), which unloads every addon. */
    public synchronized void setServer(@Nullable PlasmoVoiceServer server) {
        this.server = server;
        if (server == null) addons.clear();
        else for (Object addon : addons) initialize(addon, server);
    }

    private static void initialize(Object addon, PlasmoVoiceServer server) {
        for (Class<?> c = addon.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(InjectPlasmoVoice.class) && f.getType().isInstance(server)) {
                    try {
                        f.setAccessible(true);
                        f.set(addon, server);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Cannot inject the voice server into " + f, e);
                    }
                }
            }
        }
        if (addon instanceof AddonInitializer init) init.onAddonInitialize();
    }
}
