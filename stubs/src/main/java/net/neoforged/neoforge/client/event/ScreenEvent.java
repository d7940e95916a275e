// Stand-in for NeoForge: net.neoforged.neoforge.client.event.ScreenEvent, a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() { return screen; }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;
        private final float partialTick;

        /**
         * Unlike this stub, NeoForge's render events also carry the mouse x and y and have getters
         * for them.
         */
        protected Render(Screen screen, GuiGraphics guiGraphics, float partialTick) {
            super(screen);
            this.guiGraphics = guiGraphics;
            this.partialTick = partialTick;
        }

        public GuiGraphics getGuiGraphics() { return guiGraphics; }

        public float getPartialTick() { return partialTick; }

        /** After the screen has drawn itself. */
        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics guiGraphics, float partialTick) { super(screen, guiGraphics, partialTick); }
        }
    }
}
