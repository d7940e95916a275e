// Stand-in for the game (Minecraft): net.minecraft.commands.CommandSourceStack, a plain replacement written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

/** Who runs a command: permission level, place, entity, and the feedback it was sent. */
public class CommandSourceStack {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;
    /**
     * The game's class keeps no record of feedback. This stub adds every success, failure and
     * system message here, and getFeedback reads them back.
     */
    private final List<Feedback> feedback = new ArrayList<>();

    public record Feedback(Component message, boolean success, boolean broadcastToAdmins) {}

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permissionLevel, String textName) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** Feedback goes to this source; with broadcastToAdmins it is also logged and sent to the other operators. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component c = message.get();
        record(new Feedback(c, true, broadcastToAdmins));
        // The game sends the admin note only when the sendCommandFeedback gamerule is on, and logs
        // it only under logAdminCommands, styled gray and italic, with the source's display name.
        // This stub ignores gamerules: it always logs and always notifies each op other than the
        // source entity, using the plain text name.
        if (broadcastToAdmins) {
            LOGGER.info("[{}: {}]", textName, c.getString());
            if (server != null) {
                Component note = Component.translatable("chat.type.admin", textName, c);
                for (ServerPlayer op : server.getPlayerList().getOps()) if (op != entity) op.sendSystemMessage(note);
            }
        }
    }

    public void sendFailure(Component message) { record(new Feedback(message, false, false)); }

    public void sendSystemMessage(Component message) { record(new Feedback(message, true, false)); }

    private void record(Feedback f) {
        synchronized (feedback) { feedback.add(f); }
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(f.message());
        else if (entity == null) LOGGER.info("{}", f.message().getString());
    }

    public List<Feedback> getFeedback() {
        synchronized (feedback) { return List.copyOf(feedback); }
    }
}
