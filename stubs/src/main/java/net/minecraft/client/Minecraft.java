// Stand-in for the game (Minecraft): net.minecraft.client.Minecraft, a plain replacement written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.HitResult;

/**
 * The client: its player, level, open screen and options, and the parts that draw and play
 * (which do nothing). The host fills player, level, gameMode and hitResult as it runs.
 */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final Window window = new Window(854, 480);
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ClientPacketListener connection = new ClientPacketListener();

    private final java.util.List<Shown> shown = new java.util.ArrayList<>();

    /** A line the client showed: in the chat, or on the action bar. */
    public record Shown(net.minecraft.network.chat.Component text, boolean actionBar) {}

    public void showMessage(net.minecraft.network.chat.Component text, boolean actionBar) {
        synchronized (shown) { shown.add(new Shown(text, actionBar)); }
    }

    /** Every line shown so far, oldest first. */
    public java.util.List<Shown> shownMessages() {
        synchronized (shown) { return java.util.List.copyOf(shown); }
    }

    public void clearShownMessages() {
        synchronized (shown) { shown.clear(); }
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Closes the open screen (removed) and opens the new one sized to the GUI-scaled window. */
    public void setScreen(Screen newScreen) {
        if (screen != null) screen.removed();
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Single-player pause: a pausing screen is open. */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    /** The connection to the server, while a player is in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : connection;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker.Timer getTimer() {
        return timer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }
}
