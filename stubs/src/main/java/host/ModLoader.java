// Stand-in for NeoForge/FML: the host's own loading part (what the game's mod loader does), a plain replacement written from the mod's calls.
package host;

import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Loads the mods found on the class path, as the game's loader does: builds the mod buses and the
 * game bus, constructs each @Mod class, registers its @EventBusSubscriber classes, loads the
 * configs, fires the registry events and the setup and registration events, and keeps what was
 * registered in plain maps. load() runs once per JVM; later calls return the same result.
 */
public final class ModLoader {
    /** Mods the host itself is: the game and the loader (stand-ins of other mods carry their own @Mod). */
    public static final List<String> BUILT_IN_MODS = List.of("minecraft", "neoforge");

    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    /** Scan data: annotation descriptor to the classes carrying it. */
    private static final Map<String, Set<String>> ANNOTATED = new HashMap<>();
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private static Loaded loaded;

    private ModLoader() {}

    /** What loading produced. Maps keep registration order. */
    public static final class Loaded {
        public final Map<String, ModContainer> mods = new LinkedHashMap<>();
        public final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
        public final Map<String, Object> modInstances = new LinkedHashMap<>();
        /** Subscriber class name to the bus it was registered on ("MOD" or "GAME"). */
        public final Map<String, String> subscribers = new LinkedHashMap<>();
        /** Registry id (e.g. minecraft:item) to its entries, id to value, in registration order. */
        public final Map<ResourceLocation, Map<ResourceLocation, Object>> registries = new LinkedHashMap<>();
        public final Map<ModConfig, Path> configs = new LinkedHashMap<>();
        public final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
        public final List<KeyMapping> keyMappings = new ArrayList<>();
        /** Client item extensions (arm pose, first-person hand transform) by item. */
        public final Map<net.minecraft.world.item.Item, IClientItemExtensions> itemExtensions = new LinkedHashMap<>();
        public final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> menuScreens = new LinkedHashMap<>();
        public final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
        public final List<ShaderInstance> shaders = new ArrayList<>();
        /** Why shader registration stopped, or null when every shader loaded. */
        public Throwable shaderError;
        public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

        private final Map<Object, ResourceLocation> idsByValue = new IdentityHashMap<>();

        /** The registry id of a registered value, or null. */
        public ResourceLocation idOf(Object value) { return idsByValue.get(value); }

        public Map<ResourceLocation, Object> registry(ResourceKey<? extends Registry<?>> key) {
            return registries.getOrDefault(key.location(), Collections.emptyMap());
        }
    }

    public static synchronized Loaded get() { return loaded; }

    public static synchronized Loaded load() {
        if (loaded != null) return loaded;
        Loaded result = new Loaded();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = ModLoader.class.getClassLoader();
        BUILT_IN_MODS.forEach(ModList.get()::markLoaded);
        for (String extra : System.getProperty("host.extraMods", "").split(",")) {
            if (!extra.isBlank()) ModList.get().markLoaded(extra.trim());
        }
        Dist dist = FMLEnvironment.dist;

        // Find the mods' classes: every class path root that holds a mods.toml (or the mod package).
        for (String root : modRoots(cl)) scanRoot(root);
        Set<String> modClasses = classesAnnotatedWith(MOD_DESC);
        Set<String> subscriberClasses = classesAnnotatedWith(SUBSCRIBER_DESC);

        // Construct each @Mod class with its own mod bus and container.
        for (String name : modClasses) {
            Class<?> c = loadClass(cl, name);
            String modId = c.getAnnotation(Mod.class).value();
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(modId);
            ModList.get().addContainer(container);
            result.mods.put(modId, container);
            result.modBuses.put(modId, modBus);
            result.modInstances.put(modId, construct(c, modBus, container, dist));
        }

        // Register the @EventBusSubscriber classes meant for this side on the bus they name.
        for (String name : subscriberClasses) {
            Class<?> c = loadClass(cl, name);
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            boolean forThisSide = false;
            for (Dist d : sub.value()) forThisSide |= d == dist;
            if (!forThisSide) continue;
            String modId = sub.modid().isEmpty() ? result.mods.keySet().stream().findFirst().orElse("") : sub.modid();
            IEventBus bus;
            if (sub.bus() == EventBusSubscriber.Bus.MOD) {
                bus = result.modBuses.get(modId);
                if (bus == null) throw new IllegalStateException(name + " subscribes to the bus of unknown mod " + modId);
            } else {
                bus = NeoForge.EVENT_BUS;
            }
            bus.register(c);
            result.subscribers.put(name, sub.bus().name());
        }

        // Configs registered during construction load now: config/<file>, defaults written when absent.
        for (ModContainer container : result.mods.values()) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() == ModConfig.Type.CLIENT && dist != Dist.CLIENT) continue;
                Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
                config.getSpec().load(file);
                result.configs.put(config, file);
            }
        }

        // Registry events, one registry at a time: what items and block entities are built from
        // (sounds, blocks, entity types) first, then items, then the rest in the order attached.
        Set<ResourceKey<? extends Registry<?>>> keys = new LinkedHashSet<>(List.<ResourceKey<? extends Registry<?>>>of(Registries.SOUND_EVENT, Registries.BLOCK,
                Registries.ENTITY_TYPE, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.CREATIVE_MODE_TAB));
        keys.addAll(DeferredRegister.attachedRegistryKeys());
        for (ResourceKey<? extends Registry<?>> key : keys) {
            Map<ResourceLocation, Object> entries = result.registries.computeIfAbsent(key.location(), k -> new LinkedHashMap<>());
            postToMods(result, new RegisterEvent(key, (id, value) -> {
                if (entries.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
                entries.put(id, value);
                result.idsByValue.put(value, id);
                addToBuiltIn(key, id, value);
            }));
            if (entries.isEmpty()) result.registries.remove(key.location());
        }

        postToMods(result, new RegisterPayloadHandlersEvent());
        postToMods(result, new EntityAttributeCreationEvent(result.attributes));
        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        postToMods(result, common);
        common.runEnqueuedWork();

        if (dist == Dist.CLIENT) {
            FMLClientSetupEvent client = new FMLClientSetupEvent();
            postToMods(result, client);
            client.runEnqueuedWork();
            postToMods(result, new RegisterKeyMappingsEvent(result.keyMappings::add));
            postToMods(result, new RegisterClientExtensionsEvent(result.itemExtensions::put));
            postToMods(result, new RegisterMenuScreensEvent((type, screen) -> {
                if (result.menuScreens.putIfAbsent(type, screen) != null) throw new IllegalStateException("Duplicate screen for menu " + result.idOf(type));
            }));
            postToMods(result, new EntityRenderersEvent.RegisterRenderers(result.entityRenderers::put));
            try {
                postToMods(result, new RegisterShadersEvent(ResourceProvider.fromClassPath(cl), (shader, onLoaded) -> {
                    result.shaders.add(shader);
                    onLoaded.accept(shader);
                }));
            } catch (Throwable t) {
                // The game reports a failed shader load and goes on without the shader.
                result.shaderError = t;
            }
        }

        // Commands are registered on the game bus, as when the server starts.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(result.commands));

        loaded = result;
        VoiceMods.load(cl);
        return result;
    }

    private static void postToMods(Loaded result, Event event) {
        for (IEventBus bus : result.modBuses.values()) bus.post(event);
    }

    @SuppressWarnings("unchecked")
    private static void addToBuiltIn(ResourceKey<? extends Registry<?>> key, ResourceLocation id, Object value) {
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.location());
        if (registry != null) Registry.register((Registry<Object>) registry, id, value);
    }

    /** Calls the constructor, handing it the mod bus, the container and the side by parameter type. */
    private static Object construct(Class<?> c, IEventBus modBus, ModContainer container, Dist dist) {
        Constructor<?>[] ctors = c.getConstructors();
        if (ctors.length != 1) throw new IllegalStateException(c.getName() + " must have exactly one public constructor");
        Constructor<?> ctor = ctors[0];
        Class<?>[] types = ctor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = modBus;
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = dist;
            else throw new IllegalStateException(c.getName() + " constructor takes unsupported " + types[i].getName());
        }
        try {
            return ctor.newInstance(args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException("Constructing " + c.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Constructing " + c.getName() + " failed", e);
        }
    }

    private static Class<?> loadClass(ClassLoader cl, String name) {
        try {
            return Class.forName(name, false, cl);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host's own root first (its stand-ins of other mods, e.g. the war mod, are loaded before
     * the mods that depend on them), then the class path roots holding a mods.toml; when none
     * does, the roots holding the packages named by -Dhost.modPackages (default com.example.sbw_ew_addon).
     */
    static List<String> modRoots(ClassLoader cl) {
        Set<String> roots = new LinkedHashSet<>();
        String own = ModLoader.class.getProtectionDomain().getCodeSource().getLocation().toString();
        roots.add(own.endsWith(".jar") ? "jar:" + own + "!/" : own);
        int before = roots.size();
        try {
            for (Enumeration<URL> e = cl.getResources(MODS_TOML); e.hasMoreElements(); ) {
                String url = e.nextElement().toString();
                roots.add(url.substring(0, url.length() - MODS_TOML.length()));
            }
            if (roots.size() == before) {
                for (String pkg : System.getProperty("host.modPackages", "com.example.sbw_ew_addon").split(",")) {
                    String path = pkg.trim().replace('.', '/');
                    for (Enumeration<URL> e = cl.getResources(path); e.hasMoreElements(); ) {
                        String url = e.nextElement().toString();
                        roots.add(url.substring(0, url.length() - path.length()));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot list the class path", e);
        }
        return new ArrayList<>(roots);
    }

    /** Reads every class file under the root (a folder or a jar) and notes the annotated ones. */
    private static void scanRoot(String root) {
        try {
            if (root.startsWith("jar:")) {
                URL url = new URL(root);
                JarURLConnection conn = (JarURLConnection) url.openConnection();
                conn.setUseCaches(false);
                try (JarFile jar = conn.getJarFile()) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry entry = e.nextElement();
                        if (!entry.getName().endsWith(".class")) continue;
                        try (InputStream in = jar.getInputStream(entry)) {
                            inspect(in.readAllBytes());
                        }
                    }
                }
            } else {
                Path dir = Paths.get(URI.create(root));
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class")).sorted()::iterator) {
                        inspect(Files.readAllBytes(p));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot scan " + root, e);
        }
    }

    /** Notes the class under each annotation it carries (the loader's scan data). */
    private static void inspect(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                ANNOTATED.computeIfAbsent(descriptor, d -> new LinkedHashSet<>()).add(name);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** The scanned classes of the mods' roots that carry the annotation (by descriptor), in scan order. */
    static Set<String> classesAnnotatedWith(String descriptor) {
        return ANNOTATED.getOrDefault(descriptor, Collections.emptySet());
    }
}
