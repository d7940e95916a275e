// Stand-in for NeoForge/FML: the host's one start (what launching the game does), a plain replacement written from the mod's calls.
package host;

import com.mojang.brigadier.tree.CommandNode;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Loads the mod through the host's loader, prints what it registered, then plays: one operator, lines from standard input. */
public final class Main {
    private Main() {}

    /**
     * Unlike launching the game with NeoForge, which opens a client window or a dedicated server
     * and takes options such as the game directory, this start reads only --voice and --ticks,
     * ignores every other argument, and runs a windowless world whose one player is driven by
     * lines read from standard input.
     */
    public static void main(String[] args) {
        // --voice=voicechat|plasmovoice|both: the voice chat mod(s) present with the mod.
        for (String a : args) {
            if (a.startsWith("--voice=")) System.setProperty("host.extraMods", a.substring(8).replace("both", "voicechat,plasmovoice"));
        }
        ModLoader.Loaded loaded = ModLoader.load();
        report(loaded, System.out);
        MixinAgent.report(System.out);
        int ticks = 100;
        for (String a : args) if (a.startsWith("--ticks=")) ticks = Integer.parseInt(a.substring(8));
        play(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out, ticks);
    }

    /**
     * Starts a world with one operator ("Player", creative), runs the given ticks, then takes each
     * line read as that player's: a line starting with / is a command, anything else chat. After
     * each line the game runs a few ticks and what the player was shown (chat, action bar) and the
     * open screen are printed.
     */
    public static void play(BufferedReader in, PrintStream out, int ticks) {
        GameHost host = GameHost.start();
        ServerPlayer player = host.join("Player");
        out.println("World started: " + player.getName().getString() + " (operator) at " + player.getX() + ", " + player.getY() + ", " + player.getZ());
        host.tick(ticks);
        int[] seen = {0};
        tell(host, out, seen);
        out.println("Type chat lines or /commands (end of input quits).");
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                out.println("> " + line);
                int result = host.type(player, line.strip());
                host.tick(5);
                if (line.strip().startsWith("/")) out.println("  result: " + result);
                tell(host, out, seen);
            }
        } catch (IOException e) {
            out.println("Input failed: " + e);
        }
        host.stop();
        out.println("World stopped.");
    }

    /** Prints the lines the client showed since the last call, and the open screen. */
    private static void tell(GameHost host, PrintStream out, int[] seen) {
        List<String> shown = host.shown();
        for (int i = seen[0]; i < shown.size(); i++) out.println("  " + shown.get(i));
        seen[0] = shown.size();
        Screen screen = host.screen();
        out.println("  screen: " + (screen == null ? "none" : screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\""));
    }

    public static void report(ModLoader.Loaded loaded, PrintStream out) {
        out.println("Mods: " + String.join(", ", loaded.mods.keySet()) + " (present: " + String.join(", ", ModList.get().getLoaded()) + ")");
        out.println("Event bus subscribers: " + loaded.subscribers.size());
        for (String modId : loaded.mods.keySet()) reportMod(loaded, modId, out);

        out.println("Configs: " + loaded.configs.size());
        for (Map.Entry<ModConfig, Path> c : loaded.configs.entrySet()) {
            out.println("  " + c.getKey().getType() + " " + c.getValue() + ": " + c.getKey().getSpec().getValues().size() + " values");
        }

        List<String> keys = new ArrayList<>();
        for (KeyMapping k : loaded.keyMappings) keys.add(k.getName());
        out.println("Key mappings: " + keys.size() + (keys.isEmpty() ? "" : " (" + String.join(", ", keys) + ")"));

        List<String> extensions = new ArrayList<>();
        for (net.minecraft.world.item.Item item : loaded.itemExtensions.keySet()) extensions.add(String.valueOf(loaded.idOf(item)));
        out.println("Client item extensions: " + extensions.size() + (extensions.isEmpty() ? "" : " (" + String.join(", ", extensions) + ")"));

        List<String> screens = new ArrayList<>();
        for (MenuType<?> m : loaded.menuScreens.keySet()) screens.add(String.valueOf(loaded.idOf(m)));
        out.println("Menu screens: " + screens.size() + (screens.isEmpty() ? "" : " (" + String.join(", ", screens) + ")"));

        List<String> renderers = new ArrayList<>();
        for (EntityType<?> t : loaded.entityRenderers.keySet()) renderers.add(String.valueOf(loaded.idOf(t)));
        out.println("Entity renderers: " + renderers.size() + (renderers.isEmpty() ? "" : " (" + String.join(", ", renderers) + ")"));

        List<String> shaders = new ArrayList<>();
        for (ShaderInstance s : loaded.shaders) shaders.add(s.getName());
        out.println("Shaders: " + shaders.size() + (shaders.isEmpty() ? "" : " (" + String.join(", ", shaders) + ")"));
        if (loaded.shaderError != null) out.println("  shader loading stopped: " + loaded.shaderError);

        List<String> roots = new ArrayList<>();
        for (CommandNode<CommandSourceStack> node : loaded.commands.getRoot().getChildren()) roots.add(node.getName());
        out.println("Command roots: " + roots.size() + (roots.isEmpty() ? "" : " (" + String.join(", ", roots) + ")"));

        out.println("Voice chat integrations: " + voiceReport(loaded));
    }

    /** What one mod registered: the registry entries and payload types in its namespace. */
    private static void reportMod(ModLoader.Loaded loaded, String modId, PrintStream out) {
        out.println("== Mod " + modId);
        printRegistry(out, "Blocks", ofMod(loaded.registry(Registries.BLOCK), modId));
        printRegistry(out, "Items", ofMod(loaded.registry(Registries.ITEM), modId));
        for (Map.Entry<ResourceLocation, Object> tab : ofMod(loaded.registry(Registries.CREATIVE_MODE_TAB), modId).entrySet()) {
            CreativeModeTab t = (CreativeModeTab) tab.getValue();
            t.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
            List<String> items = new ArrayList<>();
            for (ItemStack stack : t.getDisplayItems()) items.add(String.valueOf(loaded.idOf(stack.getItem())));
            out.println("Creative tab " + tab.getKey() + " (" + items.size() + " items, in order): " + String.join(", ", items));
        }
        printRegistry(out, "Block entity types", ofMod(loaded.registry(Registries.BLOCK_ENTITY_TYPE), modId));
        printRegistry(out, "Menu types", ofMod(loaded.registry(Registries.MENU), modId));
        printRegistry(out, "Entity types", ofMod(loaded.registry(Registries.ENTITY_TYPE), modId));
        printRegistry(out, "Sound events", ofMod(loaded.registry(Registries.SOUND_EVENT), modId));

        List<NetworkRegistry.Entry<?>> payloads = new ArrayList<>();
        for (NetworkRegistry.Entry<?> e : NetworkRegistry.entries()) {
            if (e.type().id().getNamespace().equals(modId)) payloads.add(e);
        }
        long toServer = payloads.stream().filter(e -> NetworkRegistry.directionName(e.flow()).equals("to_server")).count();
        out.println("Payload types: " + payloads.size() + " (" + toServer + " to server, " + (payloads.size() - toServer) + " to client)");
        for (NetworkRegistry.Entry<?> e : payloads) {
            out.println("  " + e.type().id() + " " + NetworkRegistry.directionName(e.flow()) + " (protocol " + e.version() + ")");
        }
    }

    private static Map<ResourceLocation, Object> ofMod(Map<ResourceLocation, Object> entries, String modId) {
        Map<ResourceLocation, Object> out = new LinkedHashMap<>();
        entries.forEach((id, v) -> {
            if (id.getNamespace().equals(modId)) out.put(id, v);
        });
        return out;
    }

    private static void printRegistry(PrintStream out, String title, Map<ResourceLocation, Object> entries) {
        List<String> ids = new ArrayList<>();
        for (ResourceLocation id : entries.keySet()) ids.add(id.toString());
        out.println(title + ": " + ids.size() + (ids.isEmpty() ? "" : " (" + String.join(", ", ids) + ")"));
    }

    /** Which voice mod is present, and whether its integration started (the manager's local backend). */
    private static String voiceReport(ModLoader.Loaded loaded) {
        boolean plasmo = ModList.get().isLoaded("plasmovoice");
        boolean svc = ModList.get().isLoaded("voicechat");
        int backend = -1;
        for (Object instance : loaded.modInstances.values()) {
            try {
                Class<?> manager = Class.forName(instance.getClass().getPackageName() + ".VoiceIntegrationManager", true,
                        instance.getClass().getClassLoader());
                Method m = manager.getMethod("localBackend");
                backend = (Integer) m.invoke(null);
            } catch (ReflectiveOperationException | ClassCastException ignored) {
                // A mod without a voice integration manager.
            }
        }
        return "plasmovoice present=" + plasmo + " started=" + (backend == 1)
                + "; voicechat present=" + svc + " started=" + (backend == 2)
                + (backend == 3 ? "; both present, radio disabled" : "");
    }
}
