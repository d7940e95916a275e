// Stand-in for the game (Minecraft): net.minecraft.server.level.ServerPlayer, a plain replacement written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import org.jetbrains.annotations.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** The server's player: its connection, camera, section position, and the messages it was sent. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private Entity camera;
    private SectionPos lastSectionPos = SectionPos.of(0, 0, 0);
    private boolean disconnected;
    private final List<Message> messages = new ArrayList<>();

    public record Message(Component text, boolean actionBar) {}

    /** Host side: what the game sends this player's client when a menu opens or closes here; the host sets it. */
    public static volatile MenuLink menuLink;

    public interface MenuLink {
        void opened(ServerPlayer player, AbstractContainerMenu menu, Component title, Consumer<RegistryFriendlyByteBuf> extraData);

        void closed(ServerPlayer player);
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0f, profile);
        this.server = server;
        this.camera = this;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public MinecraftServer getServer() { return server; }

    public Entity getCamera() { return camera == null ? this : camera; }

    public void setCamera(Entity entity) { this.camera = entity == null ? this : entity; }

    public void setLastSectionPos(SectionPos pos) { this.lastSectionPos = pos; }

    public boolean hasDisconnected() { return disconnected; }

    public void disconnect() { this.disconnected = true; }

    @Override
    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    /** Recorded, and shown on the client when this is the client's player. */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        synchronized (messages) { messages.add(new Message(message, actionBar)); }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getUUID().equals(getUUID())) mc.showMessage(message, actionBar);
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) { return openMenu(provider, buf -> {}); }

    /** Opens the menu here; the client builds its own from the extra data and opens its screen. */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        OptionalInt id = super.openMenu(provider);
        MenuLink link = menuLink;
        if (id.isPresent() && link != null) link.opened(this, containerMenu, provider.getDisplayName(), extraDataWriter);
        return id;
    }

    @Override
    public void closeContainer() {
        boolean open = containerMenu != inventoryMenu;
        super.closeContainer();
        MenuLink link = menuLink;
        if (open && link != null) link.closed(this);
    }

    /** Every chat and action-bar message this player was sent, oldest first. */
    public List<Message> receivedMessages() {
        synchronized (messages) { return List.copyOf(messages); }
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), position(), this,
                server.getProfilePermissions(getGameProfile()), getGameProfile().getName());
    }
}
