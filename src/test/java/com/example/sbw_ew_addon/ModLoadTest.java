/*
 * Loading the mod through the host must register everything it declares. The test checks four
 * things in turn: the creative tab's items in display order, the mod's network payload counts per
 * direction, the two root commands, and the sound events. Every registered sound must have a
 * sounds.json entry, and each file that entry names must exist as an .ogg resource.
 */
package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.tree.CommandNode;

import host.ModLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Loading the mod through the host registers its content. */
class ModLoadTest {
    @Test
    void loadingRegistersTabItemsPayloadsCommandsAndSounds() {
        ModLoader.Loaded loaded = ModLoader.load();

        CreativeModeTab tab = SbwEwAddon.TAB.get();
        // The tab's display list is filled only when the contents are built, so buildContents must
        // run before getDisplayItems. The expected list is compared in order.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
        List<String> items = tab.getDisplayItems().stream()
                .map(ItemStack::getItem).map(i -> BuiltInRegistries.ITEM.getKey(i).getPath()).toList();
        assertEquals(List.of("jammer", "portable_jammer", "phased_array_module", "radio", "advanced_monitor",
                "advanced_drone", "guided_rocket", "drone_net", "electromagnetic_gun", "drone_interceptor",
                "direction_finder", "fiber_optic_cable", "ew_igla", "ew_javelin", "maneuvering_aa_missile",
                "destructive_rocket"), items);

        // Only payloads in the mod's namespace are counted. They are grouped by direction and must
        // come to 11 to the server and 13 to the client.
        Map<String, Long> directions = NetworkRegistry.entries().stream()
                .filter(e -> e.type().id().getNamespace().equals(SbwEwAddon.MODID))
                .collect(Collectors.groupingBy(e -> NetworkRegistry.directionName(e.flow()), Collectors.counting()));
        assertEquals(Map.of("to_server", 11L, "to_client", 13L), directions);

        List<String> roots = loaded.commands.getRoot().getChildren().stream().map(CommandNode::getName).sorted().toList();
        assertEquals(List.of("ew", "sbw-ew"), roots);

        // The game plays a sound event only through the sounds.json entry of its name.
        List<String> events = new ArrayList<>();
        // Sound events are filtered by the mod's namespace, and there must be 40. The key set of
        // sounds.json must match them exactly, with none missing and none extra.
        for (SoundEvent e : BuiltInRegistries.SOUND_EVENT)
            if (e.location().getNamespace().equals(SbwEwAddon.MODID)) events.add(e.location().getPath());
        assertEquals(40, events.size());
        JsonObject sounds = JsonParser.parseReader(new InputStreamReader(
                ModLoadTest.class.getResourceAsStream("/assets/sbw_ew_addon/sounds.json"))).getAsJsonObject();
        assertEquals(Set.copyOf(events), sounds.keySet());
        for (String e : events)
            for (JsonElement f : sounds.getAsJsonObject(e).getAsJsonArray("sounds")) {
                // Each entry is parsed as a resource location. It must resolve to
                // assets/<namespace>/sounds/<path>.ogg on the classpath, and the event name is
                // reported if it does not.
                ResourceLocation file = ResourceLocation.parse(f.getAsString());
                assertNotNull(ModLoadTest.class.getResource("/assets/" + file.getNamespace() + "/sounds/" + file.getPath() + ".ogg"), e);
            }
    }
}
