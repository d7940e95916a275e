// Stand-in for the game (Minecraft): net.minecraft.client.multiplayer.MultiPlayerGameMode, a plain replacement written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;

/** The client's side of player actions; a menu button click is handed to the server through the given link. */
public class MultiPlayerGameMode {
    private final BiConsumer<Integer, Integer> buttonClickToServer;

    public MultiPlayerGameMode(BiConsumer<Integer, Integer> buttonClickToServer) {
        this.buttonClickToServer = buttonClickToServer;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        buttonClickToServer.accept(containerId, buttonId);
    }
}
