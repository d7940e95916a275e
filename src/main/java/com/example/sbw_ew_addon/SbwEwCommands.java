/*
 * Registers the mod's server commands on the game event bus. These are /ew, /ew panel, /sbw-ew
 * panel and /sbw-ew help, all requiring permission level 2. The panel variants send
 * OpenConfigPanelPacket to the executing player, and help only replies with a translated message.
 */
package com.example.sbw_ew_addon;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "sbw_ew_addon", bus = EventBusSubscriber.Bus.GAME)
public final class SbwEwCommands {
	private SbwEwCommands() {
	}

	private static int openPanel(CommandSourceStack source) throws CommandSyntaxException {
		// Throws when the source is not a player, such as the console, which Brigadier reports as
		// a command failure.
		ServerPlayer player = source.getPlayerOrException();
		PacketDistributor.sendToPlayer(player, new OpenConfigPanelPacket());
		// false keeps this confirmation out of the admin broadcast to other operators.
		source.sendSuccess(() -> Component.translatable("commands.sbw_ew_addon.panel.opened"), false);
		return 1;
	}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
		// Bare /ew and /ew panel do the same thing.
		d.register(Commands.literal("ew")
				.requires(source -> source.hasPermission(2))
				.executes(ctx -> openPanel(ctx.getSource()))
				.then(Commands.literal("panel")
						.executes(ctx -> openPanel(ctx.getSource())))
		);
		// /sbw-ew on its own has no executes, so only its subcommands run.
		d.register(Commands.literal("sbw-ew")
				.requires(source -> source.hasPermission(2))
				.then(Commands.literal("panel")
						.executes(ctx -> {
							ServerPlayer player = ctx.getSource().getPlayerOrException();
							PacketDistributor.sendToPlayer(player, new OpenConfigPanelPacket());
							// Unlike /ew, true here also broadcasts the confirmation to other
							// operators.
							ctx.getSource().sendSuccess(() -> Component.translatable("commands.sbw_ew_addon.panel.opened"), true);
							return 1;
						}))
				.then(Commands.literal("help")
						.executes(ctx -> {
							ctx.getSource().sendSuccess(() -> Component.translatable("commands.sbw_ew_addon.help"), false);
							return 1;
						}))
		);
	}
}
