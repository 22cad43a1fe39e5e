/*
 * Builds the Brigadier trees for the staff tools and registers them twice: once as children of a
 * single staffhelper literal, and again as standalone roots that the config disable flags can
 * leave out. Ban, tempban and unban share one path. resolveTarget finds the player online or in
 * stored data. banAndRecord updates the server ban list, disconnects the player and writes the
 * punishment history. announce sends the configured message either to everyone or to the source
 * and operators. Sudo replays a command line as a chosen online player.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.feature.messagespy.MessageSpyCommand;
import com.belrilia.jakesessentials.feature.sequence.SequenceCommand;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.CommandUtil;
import com.belrilia.jakesessentials.util.PlayerLookupHelper;
import com.belrilia.jakesessentials.util.TimeHelper;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Date;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;

/**
 * Builds the staffhelper subtree (attached under /jakesessentials and registered as /staffhelper)
 * and the standalone staff roots, and holds the ban, tempban, unban and sudo commands.
 */
public class StaffHelperCommand {

    /**
     * The node registers no permission of its own; every child keeps its own gate.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildStaffHelperNode() {
        LiteralArgumentBuilder<CommandSourceStack> builder = Commands.literal("staffhelper");

        // Each child is a fresh builder from the same methods register() uses for the standalone
        // roots, so a subcommand and its root carry the same requires() gate and arguments.
        builder.then(NearCommand.buildNode());
        builder.then(VanishCommand.buildNode());
        builder.then(FreezeCommand.buildFreezeNode());
        builder.then(FreezeCommand.buildUnfreezeNode());
        builder.then(MuteCommand.buildNode());
        builder.then(UnmuteCommand.buildNode());
        builder.then(WarnCommand.buildNode());
        builder.then(KickCommand.buildNode());
        builder.then(InvseeCommand.buildNode());
        builder.then(EnderseeCommand.buildNode());
        builder.then(PlayerInfoCommand.buildNode());
        builder.then(PunishmentHistoryCommand.buildNode());
        builder.then(SpectateCommand.buildNode());
        builder.then(SpectateCommand.buildSpecNode());
        builder.then(EnderchestCommand.buildNode());
        builder.then(BroadcastCommand.buildNode());
        builder.then(XRayCommand.buildNode());
        // The literal name is passed in, so the sequence node can be attached under any name.
        builder.then(SequenceCommand.buildNode("sequence"));
        // Two literals are built from one builder, so both "ms" and "messagespy" reach the same
        // spy command here.
        builder.then(MessageSpyCommand.buildSpyNode("ms"));
        builder.then(MessageSpyCommand.buildSpyNode("messagespy"));
        builder.then(buildBanNode());
        builder.then(buildTempbanNode());
        builder.then(buildUnbanNode());
        builder.then(buildSudoNode());

        return builder;
    }

    /**
     * The disable flags are read only here, so a changed flag takes effect at the next
     * registration. /staffhelper itself is always registered.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // buildStaffHelperNode reads none of the disable flags, so every subcommand stays
        // reachable under /staffhelper even when its standalone root below is switched off.
        dispatcher.register(buildStaffHelperNode());

        if (!StaffHelperConfig.COMMON.muteDisabled.get()) {
            dispatcher.register(MuteCommand.buildNode());
            dispatcher.register(UnmuteCommand.buildNode());
        }
        if (!StaffHelperConfig.COMMON.warnDisabled.get()) dispatcher.register(WarnCommand.buildNode());
        if (!StaffHelperConfig.COMMON.nearDisabled.get()) dispatcher.register(NearCommand.buildNode());
        if (!StaffHelperConfig.COMMON.vanishDisabled.get()) dispatcher.register(VanishCommand.buildNode());

        // Vanilla /spectate would otherwise be merged with this one, so it is removed first. Only
        // done when the root is enabled, so a disabled root leaves the vanilla command in place.
        if (!StaffHelperConfig.COMMON.spectateDisabled.get()) {
            CommandUtil.unregisterCommands(dispatcher, "spectate");
            SpectateCommand.register(dispatcher);
        }

        if (!StaffHelperConfig.COMMON.sudoDisabled.get()) dispatcher.register(buildSudoNode());

        // Both check their own disable flag.
        EnderchestCommand.register(dispatcher);
        BroadcastCommand.register(dispatcher);

        if (!StaffHelperConfig.COMMON.freezeDisabled.get()) {
            dispatcher.register(FreezeCommand.buildFreezeNode());
            dispatcher.register(FreezeCommand.buildUnfreezeNode());
        }

        if (!StaffHelperConfig.COMMON.tempbanDisabled.get()) dispatcher.register(buildTempbanNode());
        if (!StaffHelperConfig.COMMON.unbanDisabled.get()) dispatcher.register(buildUnbanNode());

        if (!StaffHelperConfig.COMMON.banDisabled.get()) {
            // As with spectate, the vanilla /ban literal is removed first; a root with the same
            // name would otherwise merge with it and keep the vanilla children.
            CommandUtil.unregisterCommands(dispatcher, "ban");
            dispatcher.register(buildBanNode());
        }

        if (!StaffHelperConfig.COMMON.kickDisabled.get()) {
            // The vanilla /kick root is replaced the same way, and only when the mod's kick is
            // enabled.
            CommandUtil.unregisterCommands(dispatcher, "kick");
            dispatcher.register(KickCommand.buildNode());
        }

        XRayCommand.register(dispatcher);
    }

    /**
     * The target is a plain word rather than an entity selector, so an offline player can still be
     * named, and suggestions cover all known players; without a reason the ban runs with a null
     * reason.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildBanNode() {
        return Commands.literal("ban")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.ban"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(PlayerLookupHelper.ALL_PLAYERS_SUGGESTION)
                        .executes(ctx -> executeBan(ctx, null))
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(ctx -> executeBan(ctx, StringArgumentType.getString(ctx, "reason")))
                        )
                );
    }

    /**
     * The duration must come right after the player and before the optional reason; string() takes
     * one word or a quoted string, so "1h" needs no quotes.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildTempbanNode() {
        return Commands.literal("tempban")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.tempban"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(PlayerLookupHelper.ALL_PLAYERS_SUGGESTION)
                        .then(Commands.argument("duration", StringArgumentType.string())
                                .executes(ctx -> executeTempban(ctx, null))
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> executeTempban(ctx, StringArgumentType.getString(ctx, "reason")))
                                )
                        )
                );
    }

    /**
     * Uses the same word-style target as ban, so an offline player who has stored data can be
     * unbanned.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildUnbanNode() {
        return Commands.literal("unban")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.unban"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(PlayerLookupHelper.ALL_PLAYERS_SUGGESTION)
                        .executes(StaffHelperCommand::executeUnban)
                );
    }

    /**
     * Unlike the ban commands, the target must be a single online player, since
     * EntityArgument.player() resolves only players in the world; everything after it is taken as
     * the command line.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildSudoNode() {
        return Commands.literal("sudo")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.sudo"))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("command", StringArgumentType.greedyString())
                                .executes(StaffHelperCommand::executeSudo)
                        )
                );
    }

    /**
     * A player named for ban, tempban or unban: online, or known from stored data.
     */
    private record BanTarget(UUID uuid, String name, GameProfile profile, ServerPlayer online) {}

    /**
     * Resolved like unfreeze: an online player first, then stored data by UUID or name. Returns
     * null, after telling the source, when neither knows the name.
     */
    private static BanTarget resolveTarget(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        String targetName = StringArgumentType.getString(ctx, "player");
        // Matches the exact name among online players; an online player wins over stored data, so
        // the live profile and connection are used.
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);

        if (targetPlayer != null) {
            return new BanTarget(targetPlayer.getUUID(), targetPlayer.getName().getString(), targetPlayer.getGameProfile(), targetPlayer);
        }

        PlayerData targetData = PlayerDataManager.loadByUuidOrName(server, targetName);
        if (targetData == null) {
            ctx.getSource().sendFailure(Component.literal("§cNo data found for player: " + targetName));
            return null;
        }

        // The stored string form is parsed back into a UUID, so the profile built from it names
        // the same account as the player's data file.
        UUID uuid = UUID.fromString(targetData.uuid);
        return new BanTarget(uuid, targetData.playerName, new GameProfile(uuid, targetData.playerName), null);
    }

    private static int executeBan(CommandContext<CommandSourceStack> ctx, String reason) {
        BanTarget target = resolveTarget(ctx);
        if (target == null) return 0;

        // Both the short form (null reason) and an empty reason fall back to the default text, so
        // the ban list and history never hold a blank reason.
        String displayReason = reason != null && !reason.isEmpty() ? reason : "No reason specified";
        // The text name of whoever ran the command, a player or the console; it goes into the ban
        // entry, the history and the messages.
        String staffName = ctx.getSource().getTextName();

        // No expiry date makes the ban permanent.
        banAndRecord(ctx, target, null, "Ban", "Permanent", displayReason, staffName,
                Component.literal("§cYou have been permanently banned!\n\n§7Reason: §e" + displayReason + "\n\n§7Banned by: §c" + staffName));

        // The arguments after the template are placeholder and value pairs.
        Component message = MessageConfig.format(MessageConfig.COMMON.banBroadcast,
                "%target%", target.name(), "%reason%", displayReason, "%staff%", staffName);
        announce(ctx, StaffHelperConfig.COMMON.broadcastBan.get(), message);
        return 1;
    }

    private static int executeTempban(CommandContext<CommandSourceStack> ctx, String reason) {
        String timeStr = StringArgumentType.getString(ctx, "duration");

        // A malformed time parses to -1; it is refused before the player is looked up.
        long durationMs = TimeHelper.parseTimeToMs(timeStr);
        // The "<= 0" test refuses a zero length as well as the -1 error value, since a zero-length
        // ban would have its expiry at the moment it was made.
        if (durationMs <= 0) {
            ctx.getSource().sendFailure(Component.literal("§cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y"));
            return 0;
        }

        BanTarget target = resolveTarget(ctx);
        if (target == null) return 0;

        String displayReason = reason != null && !reason.isEmpty() ? reason : "No reason specified";
        String staffName = ctx.getSource().getTextName();
        // The readable form goes into the disconnect screen and the broadcast, while the history
        // gets the raw text.
        String timeFormatted = TimeHelper.formatRemainingTime(durationMs);

        // The history keeps the raw time text as typed, as mute does.
        banAndRecord(ctx, target, new Date(System.currentTimeMillis() + durationMs), "Tempban", timeStr, displayReason, staffName,
                Component.literal("§cYou have been temporarily banned for §e" + timeFormatted + "§c!\n\n§7Reason: §e" + displayReason + "\n\n§7Banned by: §c" + staffName));

        Component message = MessageConfig.format(MessageConfig.COMMON.tempbanBroadcast,
                "%target%", target.name(), "%duration%", timeFormatted, "%reason%", displayReason, "%staff%", staffName);
        announce(ctx, StaffHelperConfig.COMMON.broadcastTempban.get(), message);
        return 1;
    }

    /**
     * Adds the ban entry (a new entry for the same player replaces the old one), disconnects the
     * target when online, then records the history entry. The data is loaded after the disconnect
     * so the logout's own save (play time, last online) is not overwritten.
     */
    private static void banAndRecord(CommandContext<CommandSourceStack> ctx, BanTarget target, Date expires, String action,
                                     String duration, String reason, String staffName, Component disconnectReason) {
        MinecraftServer server = ctx.getSource().getServer();
        UserBanList banList = server.getPlayerList().getBans();
        // The creation date is now and the source column holds the staff name; a null expiry makes
        // the entry permanent, while a set one lets it lapse on its own.
        banList.add(new UserBanListEntry(target.profile(), new Date(), staffName, expires, reason));

        if (target.online() != null) {
            // The component given by the caller is what the player sees on the disconnect screen.
            target.online().connection.disconnect(disconnectReason);
        }

        PlayerData targetData = PlayerDataManager.loadOrCreate(server, target.uuid(), target.name());
        targetData.addPunishment(action, duration, reason, staffName);
        // The punishment is written to disk at once rather than left for a later save.
        PlayerDataManager.save(server, targetData);
    }

    /**
     * With broadcasting off, the same text goes only to the source, and the true flag also sends
     * it to operators.
     */
    private static void announce(CommandContext<CommandSourceStack> ctx, boolean broadcast, Component message) {
        if (broadcast) {
            // The false flag sends it as a chat line rather than to the action bar, and every
            // online player gets it, the source included.
            ctx.getSource().getServer().getPlayerList().broadcastSystemMessage(message, false);
        } else {
            ctx.getSource().sendSuccess(() -> message, true);
        }
    }

    private static int executeUnban(CommandContext<CommandSourceStack> ctx) {
        BanTarget target = resolveTarget(ctx);
        if (target == null) return 0;

        MinecraftServer server = ctx.getSource().getServer();
        UserBanList banList = server.getPlayerList().getBans();
        // Checked first, so unbanning a player who is not banned changes nothing and leaves no
        // history entry.
        if (!banList.isBanned(target.profile())) {
            ctx.getSource().sendFailure(Component.literal("§e" + target.name() + " §cis not banned!"));
            return 0;
        }

        banList.remove(target.profile());

        String staffName = ctx.getSource().getTextName();
        PlayerData targetData = PlayerDataManager.loadOrCreate(server, target.uuid(), target.name());
        // This overload takes no reason; the entry records "N/A" and the staff name.
        targetData.addPunishment("Unban", "N/A", staffName);
        PlayerDataManager.save(server, targetData);

        // There is no separate unban switch; the permanent-ban switch decides, as the freeze and
        // mute switches also cover unfreeze and unmute.
        Component message = MessageConfig.format(MessageConfig.COMMON.unbanBroadcast,
                "%target%", target.name(), "%staff%", staffName);
        announce(ctx, StaffHelperConfig.COMMON.broadcastBan.get(), message);
        return 1;
    }

    /**
     * The command runs with the target's own source, so it gets their permissions and position.
     * A leading '/' is accepted, as performPrefixedCommand drops it.
     */
    private static int executeSudo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws a CommandSyntaxException when the selector matches no online player, and
        // Brigadier reports that to the source.
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        String command = StringArgumentType.getString(ctx, "command");
        MinecraftServer server = ctx.getSource().getServer();

        // The result of the replayed command is not checked, so the confirmation below says the
        // command was run, not that it succeeded.
        server.getCommands().performPrefixedCommand(target.createCommandSourceStack(), command);

        // Read into a local so the message supplier below captures a plain value.
        String targetName = target.getName().getString();
        // The true flag also sends the confirmation to operators.
        ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.sudoExecuted,
                "%target%", targetName, "%command%", command), true);
        return 1;
    }
}
