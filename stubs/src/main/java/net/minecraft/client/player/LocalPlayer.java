// Stand-in for the game (Minecraft): net.minecraft.client.player.LocalPlayer, a plain replacement written from the mod's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** The player of this client, in the client's level, with its movement input. */
public class LocalPlayer extends Player {
    public Input input = new Input();

    /** Host side: tells the server that this client closed its menu; the host sets it. */
    public static volatile Consumer<LocalPlayer> closeLink;

    public LocalPlayer(ClientLevel level, BlockPos pos, float yRot, GameProfile profile) {
        super(level, pos, yRot, profile);
    }

    @Override
    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    /** Shown in the client's chat or action bar. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) { Minecraft.getInstance().showMessage(message, actionBar); }

    @Override
    public void closeContainer() {
        boolean open = containerMenu != inventoryMenu;
        super.closeContainer();
        Consumer<LocalPlayer> link = closeLink;
        if (open && link != null) link.accept(this);
    }
}
