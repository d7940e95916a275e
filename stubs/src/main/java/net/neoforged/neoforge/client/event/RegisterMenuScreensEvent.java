// Stand-in for NeoForge: net.neoforged.neoforge.client.event.RegisterMenuScreensEvent, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.function.BiConsumer;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus: each menu type gets the constructor of its screen. */
public class RegisterMenuScreensEvent extends Event {
    private final BiConsumer<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> sink;

    public RegisterMenuScreensEvent(BiConsumer<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> sink) {
        this.sink = sink;
    }

    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> menuType,
            MenuScreens.ScreenConstructor<M, U> screenConstructor) {
        sink.accept(menuType, screenConstructor);
    }
}
