/*
 * Builds the staff-only /ms and /messagespy command trees and turns each subcommand into a change
 * to the caller's spy flags in MessageSpyManager, followed by a chat line stating the new state.
 * Every handler except help requires a player source: getPlayerOrException throws when run from
 * the console. PM spying is keyed by player UUID, while party spying is keyed by party name.
 */
package com.belrilia.jakesessentials.feature.messagespy;

import com.belrilia.jakesessentials.feature.party.Party;
import com.belrilia.jakesessentials.feature.party.PartyManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.CommandUtil;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class MessageSpyCommand {

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Removing both literals first means each tree is rebuilt from this definition, rather
		// than merged with a node already registered under the same name.
		CommandUtil.unregisterCommands(dispatcher, "ms", "messagespy");
		dispatcher.register(buildSpyNode("ms"));
		dispatcher.register(buildSpyNode("messagespy"));
	}

	/**
	 * Produces the same tree for either alias. Bare "spy" and "spy all" run the same toggle. Bare
	 * "partychat" toggles, while its "on" and "off" literals set the flag to a fixed value. Access
	 * is checked through Permissions.check with the messagespy node and the value 2.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> buildSpyNode(String literal) {
		return Commands.literal(literal)
				.requires(src -> Permissions.check(src, "jakesessentials.staffhelper.messagespy", 2))
				.executes(MessageSpyCommand::executeHelp)
				.then(Commands.literal("spy")
						.executes(MessageSpyCommand::executeToggleAll)
						.then(Commands.literal("all").executes(MessageSpyCommand::executeToggleAll))
						.then(Commands.literal("off").executes(MessageSpyCommand::executeSpyOff))
						.then(Commands.literal("partychat")
								.executes(MessageSpyCommand::executePartyToggleAll)
								.then(Commands.literal("on").executes(MessageSpyCommand::executePartyOn))
								.then(Commands.literal("off").executes(MessageSpyCommand::executePartyOff))
								.then(Commands.argument("partyOrPlayer", StringArgumentType.word())
										.executes(MessageSpyCommand::executePartyTarget)))
						.then(Commands.argument("player", EntityArgument.player())
								.executes(MessageSpyCommand::executePlayerTarget)));
	}

	private static int executeHelp(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack src = ctx.getSource();
		src.sendSuccess(() -> Component.literal("§6=== Message Spy Commands ==="), false);
		src.sendSuccess(() -> Component.literal("§e/ms spy all §7- Toggle spying on all private messages"), false);
		src.sendSuccess(() -> Component.literal("§e/ms spy <player> §7- Toggle spying on a specific player's PMs"), false);
		src.sendSuccess(() -> Component.literal("§e/ms spy off §7- Disable all message spying"), false);
		src.sendSuccess(() -> Component.literal("§e/ms spy partychat on/off §7- Toggle spying on all party chats"), false);
		src.sendSuccess(() -> Component.literal("§e/ms spy partychat <PartyName|Player> §7- Toggle spying on a specific party chat"), false);
		return 1;
	}

	/**
	 * The manager returns the state after the flip, so the message always reports the new value.
	 */
	private static int executeToggleAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer staff = ctx.getSource().getPlayerOrException();
		boolean enabled = MessageSpyManager.toggleSpyAll(staff.getUUID());
		ctx.getSource().sendSuccess(() -> Component.literal(enabled ? "§aMessage Spy (All PMs): §eEnabled" : "§cMessage Spy (All PMs): §cDisabled"), false);
		return 1;
	}

	/**
	 * Clears all four per-staff collections: all-PM spying, per-player PM targets, all-party
	 * spying and per-party targets.
	 */
	private static int executeSpyOff(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer staff = ctx.getSource().getPlayerOrException();
		MessageSpyManager.disableAllSpy(staff.getUUID());
		ctx.getSource().sendSuccess(() -> Component.literal("§cMessage Spy toggled off for all PMs and Party chats."), false);
		return 1;
	}

	/**
	 * EntityArgument.player only resolves an online player. The toggle stores the target's UUID,
	 * so spying follows that player regardless of later name changes.
	 */
	private static int executePlayerTarget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer staff = ctx.getSource().getPlayerOrException();
		ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
		boolean enabled = MessageSpyManager.toggleTargetSpy(staff.getUUID(), target.getUUID());
		String targetName = target.getName().getString();
		ctx.getSource().sendSuccess(() -> Component.literal(enabled ? "§aMessage Spy for §e" + targetName + "§a: §eEnabled" : "§cMessage Spy for §e" + targetName + "§c: §cDisabled"), false);
		return 1;
	}

	private static int executePartyToggleAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer staff = ctx.getSource().getPlayerOrException();
		boolean enabled = MessageSpyManager.toggleSpyAllParties(staff.getUUID());
		ctx.getSource().sendSuccess(() -> Component.literal(enabled ? "§aParty Chat Spy (All Parties): §eEnabled" : "§cParty Chat Spy (All Parties): §cDisabled"), false);
		return 1;
	}

	/**
	 * Only adds the all-parties flag and leaves any per-party targets in place. A later "off"
	 * clears both.
	 */
	private static int executePartyOn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer staff = ctx.getSource().getPlayerOrException();
		MessageSpyManager.setSpyAllParties(staff.getUUID(), true);
		ctx.getSource().sendSuccess(() -> Component.literal("§aParty Chat Spy (All Parties): §eEnabled"), false);
		return 1;
	}

	/**
	 * setSpyAllParties(false) also drops every per-party target, so this message covers specific
	 * parties too.
	 */
	private static int executePartyOff(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer staff = ctx.getSource().getPlayerOrException();
		MessageSpyManager.setSpyAllParties(staff.getUUID(), false);
		ctx.getSource().sendSuccess(() -> Component.literal("§cParty Chat Spy: §cDisabled"), false);
		return 1;
	}

	/**
	 * Resolves the word to a party and toggles spying on that party's name. A party name is tried
	 * first; if that fails, the word is used as an online player's name. For example, with a party
	 * called "Sam" and a player Sam in a party called "Blue", "Sam" selects the party "Sam".
	 */
	private static int executePartyTarget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer staff = ctx.getSource().getPlayerOrException();
		MinecraftServer server = staff.getServer();
		String query = StringArgumentType.getString(ctx, "partyOrPlayer");

		// Brigadier literals match case-sensitively, so "ON" or "Off" reach this argument instead
		// of the literals and are redirected here.
		if ("on".equalsIgnoreCase(query)) return executePartyOn(ctx);
		if ("off".equalsIgnoreCase(query)) return executePartyOff(ctx);

		// Evaluate as Party Name or Party Member Player
		Party party = PartyManager.getPartyByName(server, query);
		if (party == null) {
			// Only online players are found, so an offline member's name fails to resolve.
			ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(query);
			if (targetPlayer != null) {
				party = PartyManager.getPartyByPlayer(server, targetPlayer.getUUID());
			}
		}

		if (party == null) {
			ctx.getSource().sendFailure(Component.literal("§cNo party or party member found matching '" + query + "'."));
			// Returning 0 marks the command as unsuccessful without throwing.
			return 0;
		}

		// The manager lowercases this name, so parties named "Red" and "red" share a single
		// toggle.
		final String partyName = party.getName();
		boolean enabled = MessageSpyManager.toggleTargetPartySpy(staff.getUUID(), partyName);
		ctx.getSource().sendSuccess(() -> Component.literal(enabled ? "§aParty Chat Spy for party §e" + partyName + "§a: §eEnabled" : "§cParty Chat Spy for party §e" + partyName + "§c: §cDisabled"), false);
		return 1;
	}
}
