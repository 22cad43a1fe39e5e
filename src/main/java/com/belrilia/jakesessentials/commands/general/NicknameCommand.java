/*
 * Registers /nickname and /nick as identical command trees that let a player view, set or clear
 * their own nickname, and let holders of the others permission set or clear another player's.
 * Every change loads a PlayerData record through PlayerDataManager, replaces its nickname field
 * and saves it. For an online player it then refreshes the display and tab-list names and
 * broadcasts a player-info update so every client redraws the name. An offline target only has its
 * saved record changed. The words off, clear and reset, in any letter case, clear the nickname
 * instead of setting it.
 */
package com.belrilia.jakesessentials.commands.general;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.CommandUtil;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class NicknameCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // When nicknames are disabled the method returns before the unregister call, so nothing
        // under these two literals is touched.
        if (StaffHelperConfig.COMMON.nicknameDisabled.get()) return;
        // Both literals go through CommandUtil before the new trees are added for them.
        CommandUtil.unregisterCommands(dispatcher, "nickname", "nick");
        dispatcher.register(buildNode("nickname"));
        dispatcher.register(buildNode("nick"));
    }

    /**
     * The root requirement admits anyone holding either permission, so each executor checks again
     * for the exact permission it needs. The nickname argument is a Brigadier string, so a
     * nickname with spaces must be quoted, while the player argument is a single word.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode(String literal) {
        return Commands.literal(literal)
                .requires(src -> Permissions.hasNicknamePermission(src) || Permissions.hasNicknameOthersPermission(src))
                .executes(NicknameCommand::executeSelfInfo)
                .then(Commands.argument("nickname", StringArgumentType.string())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(new String[]{"off", "clear", "reset"}, builder))
                        .executes(NicknameCommand::executeSetSelf)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .suggests(com.belrilia.jakesessentials.util.PlayerLookupHelper.ALL_PLAYERS_SUGGESTION)
                                .executes(NicknameCommand::executeSetOthers)));
    }

    /**
     * A player with only the others permission passes the tree requirement but is refused here,
     * since viewing your own nickname needs the self permission.
     */
    private static int executeSelfInfo(CommandContext<CommandSourceStack> ctx) {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            ctx.getSource().sendFailure(Component.literal("§cConsole usage: /nickname <nickname|off> <player>"));
            return 0;
        }
        if (!Permissions.hasNicknamePermission(ctx.getSource())) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have permission to use /nickname."));
            return 0;
        }
        MinecraftServer server = ctx.getSource().getServer();
        PlayerData data = PlayerDataManager.loadOrCreate(server, player.getUUID(), player.getName().getString());
        // A stored nickname that is null or empty both count as having no nickname.
        if (data.nickname == null || data.nickname.isEmpty()) {
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.nicknameNoNickSelf), false);
        } else {
            // '&' becomes '§' only in the message text; the stored nickname keeps its '&' codes.
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.nicknameCurrentSelf, "%nickname%", data.nickname.replace('&', '§')), false);
        }
        return 1;
    }

    /**
     * Also reached from executeSetOthers when the named player is the caller, so that form is
     * checked against the self permission too.
     */
    private static int executeSetSelf(CommandContext<CommandSourceStack> ctx) {
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            ctx.getSource().sendFailure(Component.literal("§cConsole must specify a player: /nickname <nickname|off> <player>"));
            return 0;
        }
        if (!Permissions.hasNicknamePermission(ctx.getSource())) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have permission to change your nickname!"));
            return 0;
        }
        MinecraftServer server = ctx.getSource().getServer();
        String nickArg = StringArgumentType.getString(ctx, "nickname");

        PlayerData data = PlayerDataManager.loadOrCreate(server, player.getUUID(), player.getName().getString());
        // Because of this check a player can never store "off", "Clear" or "RESET" as a nickname;
        // those always clear it.
        if (isClearArg(nickArg)) {
            data.nickname = null;
            // Save first, then refresh display and tab names, broadcast UPDATE_DISPLAY_NAME so every
            // client's player list shows the change.
            PlayerDataManager.save(server, data);
            player.refreshDisplayName();
            player.refreshTabListName();
            server.getPlayerList().broadcastAll(new net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket(net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, player));
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.nicknameClearedSelf), false);
        } else {
            // The raw argument is stored as typed, with no length or character check in this
            // method.
            data.nickname = nickArg;
            PlayerDataManager.save(server, data);
            player.refreshDisplayName();
            player.refreshTabListName();
            server.getPlayerList().broadcastAll(new net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket(net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, player));
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.nicknameSetSelf, "%nickname%", nickArg.replace('&', '§')), false);
        }
        return 1;
    }

    /**
     * Order matters: the self case is routed away before the others permission is checked, so a
     * player with only the self permission can still use the two-argument form on their own name.
     */
    private static int executeSetOthers(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        String nickArg = StringArgumentType.getString(ctx, "nickname");
        String targetName = StringArgumentType.getString(ctx, "player");

        // Null when the console or a non-player entity runs the command, so such a source never
        // counts as self.
        ServerPlayer srcPlayer = ctx.getSource().getEntity() instanceof ServerPlayer p ? p : null;
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);

        // Either test marks the call as self: matching UUIDs when the target is online, or a
        // case-insensitive name match. For example, "steve" typed by the player Steve matches.
        boolean isSelf = (srcPlayer != null && targetPlayer != null && srcPlayer.getUUID().equals(targetPlayer.getUUID()))
                || (srcPlayer != null && targetName.equalsIgnoreCase(srcPlayer.getName().getString()));

        if (isSelf) {
            return executeSetSelf(ctx);
        }

        if (!Permissions.hasNicknameOthersPermission(ctx.getSource())) {
            ctx.getSource().sendFailure(Component.literal("§cYou do not have permission to set nicknames for other players!"));
            return 0;
        }

        if (targetPlayer != null) {
            // Online path: the record is keyed by the live player's UUID and current name, not by
            // the typed argument.
            PlayerData data = PlayerDataManager.loadOrCreate(server, targetPlayer.getUUID(), targetPlayer.getName().getString());
            if (isClearArg(nickArg)) {
                data.nickname = null;
                PlayerDataManager.save(server, data);
                targetPlayer.refreshDisplayName();
                targetPlayer.refreshTabListName();
                server.getPlayerList().broadcastAll(new net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket(net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, targetPlayer));
                // Passing true also sends the feedback to other operators. The target gets its own
                // message on the next line, since self calls never reach this branch.
                ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.nicknameClearedOthers, "%target%", targetPlayer.getName().getString()), true);
                targetPlayer.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.nicknameClearedSelf));
            } else {
                data.nickname = nickArg;
                PlayerDataManager.save(server, data);
                targetPlayer.refreshDisplayName();
                targetPlayer.refreshTabListName();
                server.getPlayerList().broadcastAll(new net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket(net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, targetPlayer));
                ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.nicknameSetOthers, "%target%", targetPlayer.getName().getString(), "%nickname%", nickArg.replace('&', '§')), true);
                targetPlayer.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.nicknameSetSelf, "%nickname%", nickArg.replace('&', '§')));
            }
        } else {
            // Offline path: the typed name is passed to PlayerDataManager as it stands, and a null
            // result ends the command with a failure.
            PlayerData data = PlayerDataManager.loadByUuidOrName(server, targetName);
            if (data == null) {
                ctx.getSource().sendFailure(Component.literal("§cNo player data found for: " + targetName));
                return 0;
            }
            if (isClearArg(nickArg)) {
                data.nickname = null;
                PlayerDataManager.save(server, data);
                // The stored playerName from the record fills %target%, not the typed argument, so
                // the message shows the saved name.
                ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.nicknameClearedOthers, "%target%", data.playerName), true);
            } else {
                data.nickname = nickArg;
                PlayerDataManager.save(server, data);
                ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.nicknameSetOthers, "%target%", data.playerName, "%nickname%", nickArg.replace('&', '§')), true);
            }
        }
        return 1;
    }

    /**
     * Case-insensitive match against the same three words that the nickname argument suggests.
     */
    private static boolean isClearArg(String arg) {
        return "off".equalsIgnoreCase(arg) || "clear".equalsIgnoreCase(arg) || "reset".equalsIgnoreCase(arg);
    }
}
