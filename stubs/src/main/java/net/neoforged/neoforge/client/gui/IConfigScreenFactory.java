// Stand-in for NeoForge: net.neoforged.neoforge.client.gui.IConfigScreenFactory, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** A mod's config screen, as the mods list's Config button opens it over the mods list. */
@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
