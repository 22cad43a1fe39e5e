/*
 * Replaces the private-message commands msg, w and tell, and adds reply and r, all sharing one
 * static map of reply partners. A message command takes its target from the player argument, while
 * a reply uses the partner stored for the sender. Both check the sender's stored mute flag and
 * then call sendMessage, which prints both sides, records each player as the other's reply partner
 * and passes the text to the message-spy feature. When the config disables messaging, registration
 * does nothing.
 */
package com.belrilia.jakesessentials.commands;

import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.feature.messagespy.MessageSpyManager;
import com.belrilia.jakesessentials.feature.vanish.VanishManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.CommandUtil;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class MsgCommand {

    /**
     * Maps a player's UUID to the UUID of the last player they exchanged a message with, in either
     * direction. The map is synchronized so single get and put calls are serialized. Nothing in
     * this class removes entries, so a partner who has left is only caught by the online check in
     * executeReply.
     */
    private static final Map<UUID, UUID> REPLY_MAP =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Sets sender as the player that recipient will reach with reply, overwriting any earlier
     * partner.
     */
    public static void setReplyTarget(UUID recipient, UUID sender) {
        REPLY_MAP.put(recipient, sender);
    }

    public static UUID getReplyTarget(UUID recipient) {
        return REPLY_MAP.get(recipient);
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (StaffHelperConfig.COMMON.msgDisabled.get()) {
            return;
        }

        // The existing nodes with these names are removed first, because Brigadier merges a
        // registered literal into any node of the same name and the old executors could otherwise
        // remain.
        CommandUtil.unregisterCommands(dispatcher, "msg", "w", "tell", "reply", "r");

        dispatcher.register(buildMsgNode("msg"));
        dispatcher.register(buildMsgNode("w"));
        dispatcher.register(buildMsgNode("tell"));

        dispatcher.register(buildReplyNode("reply"));
        dispatcher.register(buildReplyNode("r"));
    }

    /**
     * The greedy message argument takes the rest of the input, spaces included, so "msg Alex hi
     * there" sends "hi there".
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildMsgNode(String literal) {
        return Commands.literal(literal)
                .requires(src -> Permissions.player(src, "jakesessentials.msg"))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(MsgCommand::executeMsg))
                );
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildReplyNode(String literal) {
        return Commands.literal(literal)
                .requires(src -> Permissions.player(src, "jakesessentials.msg"))
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(MsgCommand::executeReply));
    }

    private static int executeMsg(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        // Throws when the source is not a player, such as the console, so only players can send.
        ServerPlayer sender = src.getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        String message = StringArgumentType.getString(ctx, "message");

        PlayerData data = PlayerDataManager.loadOrCreate(
                sender.getServer(),
                sender.getUUID(),
                sender.getName().getString());

        // Muted players are blocked here in every case, whereas executeReply can let them through
        // by config.
        if (data.isMuted()) {
            src.sendFailure(Component.literal("§cYou are muted and cannot send messages."));
            return 0;
        }
        // A vanished target gets the same wording as a missing player unless the sender passes the
        // cansee check, so the failure does not reveal that the target is online.
        if (VanishManager.isVanished(target.getUUID())
                && !Permissions.check(src, "jakesessentials.staffhelper.vanish.cansee", 2)) {
            src.sendFailure(Component.literal("§cPlayer not found."));
            return 0;
        }

        sendMessage(sender, target, message);
        return 1;
    }

    private static int executeReply(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.getPlayerOrException();
        String message = StringArgumentType.getString(ctx, "message");

        PlayerData data = PlayerDataManager.loadOrCreate(
                sender.getServer(),
                sender.getUUID(),
                sender.getName().getString());
        // With allowReplyWhileMuted on, a muted player can still answer through reply even though
        // executeMsg refuses them.
        if (data.isMuted() && !StaffHelperConfig.COMMON.allowReplyWhileMuted.get()) {
            src.sendFailure(Component.literal("§cYou are muted and cannot use reply."));
            return 0;
        }

        UUID targetUUID = REPLY_MAP.get(sender.getUUID());
        if (targetUUID == null) {
            src.sendFailure(Component.literal("§cYou have no one to reply to."));
            return 0;
        }

        // The stored partner may have logged out since; the player list returns null for a UUID
        // that is not online.
        ServerPlayer target = sender.getServer().getPlayerList().getPlayer(targetUUID);
        if (target == null) {
            src.sendFailure(Component.literal("§cThat player is no longer online."));
            return 0;
        }

        sendMessage(sender, target, message);
        return 1;
    }

    /**
     * Each player gets their own line first, then the pair is stored in both directions, so after
     * A messages B either of them can use reply to reach the other.
     */
    private static void sendMessage(ServerPlayer sender, ServerPlayer target, String message) {
        sender.sendSystemMessage(
                Component.literal("§7[me -> " + target.getName().getString() + "] " + message));

        target.sendSystemMessage(
                Component.literal("§7[" + sender.getName().getString() + " -> me] " + message));

        REPLY_MAP.put(target.getUUID(), sender.getUUID());
        REPLY_MAP.put(sender.getUUID(), target.getUUID());

        MessageSpyManager.onPrivateMessageSent(sender.getServer(), sender, target, message);
    }
}
