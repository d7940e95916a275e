package com.example.sbw_ew_addon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.mojang.brigadier.tree.CommandNode;

import host.ModLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Loading the mod through the host registers its content. */
class ModLoadTest {
    @Test
    void loadingRegistersTabItemsPayloadsAndCommands() {
        ModLoader.Loaded loaded = ModLoader.load();

        CreativeModeTab tab = SbwEwAddon.TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
        List<String> items = tab.getDisplayItems().stream()
                .map(ItemStack::getItem).map(i -> BuiltInRegistries.ITEM.getKey(i).getPath()).toList();
        assertEquals(List.of("jammer", "portable_jammer", "phased_array_module", "radio", "advanced_monitor",
                "advanced_drone", "guided_rocket", "drone_net", "electromagnetic_gun", "drone_interceptor",
                "direction_finder", "fiber_optic_cable", "ew_igla", "ew_javelin", "maneuvering_aa_missile",
                "destructive_rocket"), items);

        Map<String, Long> directions = NetworkRegistry.entries().stream()
                .filter(e -> e.type().id().getNamespace().equals(SbwEwAddon.MODID))
                .collect(Collectors.groupingBy(e -> NetworkRegistry.directionName(e.flow()), Collectors.counting()));
        assertEquals(Map.of("to_server", 11L, "to_client", 13L), directions);

        List<String> roots = loaded.commands.getRoot().getChildren().stream().map(CommandNode::getName).sorted().toList();
        assertEquals(List.of("ew", "sbw-ew"), roots);
    }
}
