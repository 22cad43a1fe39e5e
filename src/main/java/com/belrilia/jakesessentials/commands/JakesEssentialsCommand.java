/*
 * Registers the mod's /jakesessentials command tree and a separate /jakesdebug shortcut with a
 * Brigadier dispatcher, and holds the handlers for the top-level subcommands. register wires
 * literals to handlers in this class and attaches subtrees built elsewhere: the staff helper node
 * and the general node assembled by buildGeneralNode. Each handler reads the command source from
 * the context and replies through sendSuccess or sendFailure. When a handler completes it returns
 * 1, except a refused version request, which returns 0. The help handler walks the fixed
 * HELP_ENTRIES table, filters it per source through permission checks, and turns each visible line
 * into a clickable chat suggestion.
 */
package com.belrilia.jakesessentials.commands;

import com.belrilia.jakesessentials.JakesEssentials;
import com.belrilia.jakesessentials.commands.general.FeedCommand;
import com.belrilia.jakesessentials.commands.general.FlyCommand;
import com.belrilia.jakesessentials.commands.general.HealCommand;
import com.belrilia.jakesessentials.commands.general.HomeCommand;
import com.belrilia.jakesessentials.commands.general.NicknameCommand;
import com.belrilia.jakesessentials.commands.general.RtpCommand;
import com.belrilia.jakesessentials.commands.general.SpawnCommand;
import com.belrilia.jakesessentials.commands.general.TpaCommand;
import com.belrilia.jakesessentials.commands.general.WarpCommand;
import com.belrilia.jakesessentials.commands.staff.StaffHelperCommand;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.feature.party.PartyCommand;
import com.belrilia.jakesessentials.feature.playerwarps.PlayerWarpCommand;
import com.belrilia.jakesessentials.feature.playerwarps.PlayerWarpManager;
import com.belrilia.jakesessentials.feature.warp.WarpManager;
import com.belrilia.jakesessentials.feature.xray.XRayManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.UpdateChecker;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Only static members: the registration entry point, the handlers it links, and the help table
 * those handlers read.
 */
public class JakesEssentialsCommand {

    /**
     * Each dispatcher.register call adds one root literal. A requires gate on a node also hides
     * every child below it, so the Test subcommands inherit the debug gate.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Nodes without requires, such as wiki and help, can be run by any source; any gating on
        // the staffhelper and general subtrees comes from the builders that create them. The bare
        // debug literal and debug version both run executeVersion. Test has no handler of its own,
        // so one of its three children must follow, typed with the capitalisation shown.
        dispatcher.register(
            Commands.literal("jakesessentials")
                .then(Commands.literal("reload")
                    .requires(src -> Permissions.admin(src, "jakesessentials.reload"))
                    .executes(JakesEssentialsCommand::executeReload))
                .then(Commands.literal("wiki")
                    .executes(JakesEssentialsCommand::executeWiki))
                .then(Commands.literal("help")
                    .executes(JakesEssentialsCommand::executeHelp))
                .then(Commands.literal("debug")
                    .requires(src -> Permissions.isDeveloperOrOwner(src) || Permissions.admin(src, "jakesessentials.debug"))
                    .executes(JakesEssentialsCommand::executeVersion)
                    .then(Commands.literal("version")
                        .executes(JakesEssentialsCommand::executeVersion)
                    )
                    .then(Commands.literal("Test")
                        .then(Commands.literal("FirstJoinMessage")
                            .executes(JakesEssentialsCommand::executeTestFirstJoinMessage)
                        )
                        .then(Commands.literal("JoinMessage")
                            .executes(JakesEssentialsCommand::executeTestJoinMessage)
                        )
                        .then(Commands.literal("LeaveMessage")
                            .executes(JakesEssentialsCommand::executeTestLeaveMessage)
                        )
                    )
                )
                .then(StaffHelperCommand.buildStaffHelperNode())
                .then(buildGeneralNode())
        );

        // Second root that reaches the version handler directly. It is gated only by the
        // developer/owner check, without the admin permission alternative used on the debug node,
        // so an admin without that status can use only /jakesessentials debug.
        dispatcher.register(
            Commands.literal("jakesdebug")
                .requires(Permissions::isDeveloperOrOwner)
                .executes(JakesEssentialsCommand::executeVersion)
        );
    }

    /**
     * Reloads the COMMON config type from the config directory, then clears the rules, warp and
     * player warp caches and reloads X-Ray settings for the running server. All steps share one
     * try, so an exception from any of them skips the later steps and the success message, while
     * earlier steps stay applied. Returns 1 on both outcomes, so only the chat reply tells success
     * from failure.
     */
    private static int executeReload(CommandContext<CommandSourceStack> ctx) {
        try {
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
            RulesCommand.clearCache();
            WarpManager.clearCache();
            PlayerWarpManager.clearCache();
            XRayManager.reloadConfig(ctx.getSource().getServer());
            JakesEssentials.LOGGER.info("[JakesEssentials] Config, messages, rules, player warps, and X-Ray settings reloaded via admin command.");
            // Passing true allows this success to be broadcast to other operators and logged,
            // unlike the other replies in this class, which pass false.
            ctx.getSource().sendSuccess(() -> Component.literal("§6[JakesEssentials] §aConfiguration, messages, and rules reloaded successfully from disk."), true);
        } catch (Exception e) {
            // Only the exception message is logged, without a stack trace, and the same text is
            // echoed to the sender.
            JakesEssentials.LOGGER.error("[JakesEssentials] Config reload failed: {}", e.getMessage());
            ctx.getSource().sendFailure(Component.literal("§c[JakesEssentials] Config reload failed: " + e.getMessage()));
        }
        return 1;
    }

    /**
     * Builds one chat line whose underlined link part opens the wiki page on click and shows a
     * hint on hover. The prefix text is not clickable, because the style is applied only to the
     * appended component.
     */
    private static int executeWiki(CommandContext<CommandSourceStack> ctx) {
        Component wikiMsg = Component.literal("§6[JakesEssentials] §aClick here to view the wiki: ")
                .append(Component.literal("§e§nhttps://modwiki.example/essentials")
                        .withStyle(style -> style
                                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://modwiki.example/essentials"))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§eClick to open URL")))
                        ));
        // The message is built once and the supplier just returns it; false means it is not
        // broadcast to other operators.
        ctx.getSource().sendSuccess(() -> wikiMsg, false);
        return 1;
    }

    /**
     * The three test handlers differ only in the config string and label they pass to
     * executeTestMessage, and each reads its config value on every call rather than caching it
     * here.
     */
    private static int executeTestFirstJoinMessage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return executeTestMessage(ctx, StaffHelperConfig.COMMON.firstJoinMessage.get(), "First join");
    }

    /**
     * Uses the joinMessage setting with the label Join, which gives replies such as "Join message
     * tested successfully."
     */
    private static int executeTestJoinMessage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return executeTestMessage(ctx, StaffHelperConfig.COMMON.joinMessage.get(), "Join");
    }

    /**
     * Same pattern for the leave message; the label also names the setting in the empty/disabled
     * failure text.
     */
    private static int executeTestLeaveMessage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return executeTestMessage(ctx, StaffHelperConfig.COMMON.leaveMessage.get(), "Leave");
    }

    /**
     * Broadcasts a configured message with the sender as the named player. It needs a player
     * source: getPlayerOrException throws CommandSyntaxException for the console or a command
     * block, and the dispatcher reports that error instead of running the broadcast.
     */
    private static int executeTestMessage(CommandContext<CommandSourceStack> ctx, String rawMsg, String label) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        String playerName = player.getName().getString();
        // Null and empty both count as disabled and produce the failure reply; a message made only
        // of spaces is not empty and is still broadcast.
        if (rawMsg != null && !rawMsg.isEmpty()) {
            // %player% is replaced first and & becomes the § formatting prefix afterwards, so an &
            // inside the substituted name would also turn into a code. Example: "&eWelcome
            // %player%!" for Alex gives "§eWelcome Alex!".
            String formatted = rawMsg.replace("%player%", playerName).replace('&', '§');
            // Sent to every online player as a system message; false puts it in chat rather than
            // the action bar overlay.
            ctx.getSource().getServer().getPlayerList().broadcastSystemMessage(Component.literal(formatted), false);
            ctx.getSource().sendSuccess(() -> Component.literal("§a" + label + " message tested successfully."), false);
        } else {
            ctx.getSource().sendFailure(Component.literal("§c" + label + " message is empty/disabled."));
        }
        // Returns 1 on both branches; only a non-player source ends the command without a result,
        // through the thrown exception.
        return 1;
    }

    /**
     * Reached from /jakesessentials debug, /jakesessentials debug version and /jakesdebug. It
     * repeats the debug node's permission test, so on any route it replies with a failure and
     * returns 0 unless the source has developer/owner status or the debug admin permission.
     */
    private static int executeVersion(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (!Permissions.isDeveloperOrOwner(src) && !Permissions.admin(src, "jakesessentials.debug")) {
            src.sendFailure(Component.literal("§cYou do not have permission to use this command."));
            return 0;
        }

        // Read before the check starts; it appears in both reply branches.
        String version = UpdateChecker.getCurrentVersion();

        // Trigger asynchronous version check
        UpdateChecker.checkAsync();

        // Nothing here waits for the check just started, so this test and the latest version and
        // download values read below reflect whatever state UpdateChecker holds at this moment.
        if (UpdateChecker.isUpdateAvailable()) {
            String latest = UpdateChecker.getLatestVersion();
            String download = UpdateChecker.getDownloadUrl();

            // Three lines in one component: the current version marked outdated, the latest
            // version, and a download link whose URL serves as both the shown text and the click
            // target.
            MutableComponent msg = Component.literal("§6[JakesEssentials] §aMod Version: §e" + version + " §7(Outdated)\n")
                    .append(Component.literal("§c[UPDATE AVAILABLE] §aLatest Version: §e" + latest + "\n"))
                    .append(Component.literal("§aDownload: ")
                            .append(Component.literal("§e§n" + download)
                                    .withStyle(style -> style
                                            .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, download))
                                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to open download page")))
                                    )
                            )
                    );
            // msg is effectively final, which lets the supplier lambda capture it.
            ctx.getSource().sendSuccess(() -> msg, false);
        } else {
            // This branch is taken whenever isUpdateAvailable returns false; the text calls the
            // version up to date without any further test.
            ctx.getSource().sendSuccess(() -> Component.literal("§6[JakesEssentials] §aMod Version: §e" + version + " §7(Latest / Up to date!)"), false);
        }

        return 1;
    }

    /**
     * Assembles the general literal that register attaches under /jakesessentials. Aliases come
     * from calling the same builder with another name, such as reply and r, or pw, pwarp and
     * playerwarp. Builders called without a name argument choose their literal themselves.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildGeneralNode() {
        LiteralArgumentBuilder<CommandSourceStack> builder = Commands.literal("general");
        
        // Add general admin and user commands under the general node
        builder.then(FlyCommand.buildNode());
        // Each then call adds an independent sibling under general, so every command here is typed
        // directly after the general literal.
        builder.then(FeedCommand.buildNode());
        builder.then(HealCommand.buildNode());
        // Spawn contributes two sibling nodes from separate builders rather than one nested node.
        builder.then(SpawnCommand.buildSpawnNode());
        builder.then(SpawnCommand.buildSetSpawnNode());
        // The four Tpa builders likewise produce four siblings, each reachable on its own after
        // general.
        builder.then(TpaCommand.buildTpaNode());
        builder.then(TpaCommand.buildTpAcceptNode());
        builder.then(TpaCommand.buildTpRejectNode());
        builder.then(TpaCommand.buildTpaHereNode());
        builder.then(RtpCommand.buildNode());
        // RulesCommand is the same class whose cache executeReload clears.
        builder.then(RulesCommand.buildNode());
        builder.then(MsgCommand.buildMsgNode("msg"));
        builder.then(MsgCommand.buildReplyNode("reply"));
        builder.then(MsgCommand.buildReplyNode("r"));
        builder.then(WarpCommand.buildWarpNode("warp"));
        builder.then(WarpCommand.buildSetWarpNode("setwarp"));
        builder.then(WarpCommand.buildDelWarpNode("delwarp"));
        builder.then(WarpCommand.buildWarpsNode("warps"));
        builder.then(WarpCommand.buildWarpsNode("listwarps"));
        builder.then(HomeCommand.buildHomeNode("home"));
        builder.then(HomeCommand.buildSetHomeNode("sethome"));
        builder.then(HomeCommand.buildDelHomeNode("delhome"));
        builder.then(HomeCommand.buildHomesNode("homes"));
        builder.then(HomeCommand.buildHomesNode("listhomes"));
        // Three literals for the player warp builder; the help table lists only the pw form.
        builder.then(PlayerWarpCommand.buildNode("pw"));
        builder.then(PlayerWarpCommand.buildNode("pwarp"));
        builder.then(PlayerWarpCommand.buildNode("playerwarp"));
        builder.then(PartyCommand.buildPartyNode("pc"));
        builder.then(PartyCommand.buildPartyNode("partychat"));
        builder.then(NicknameCommand.buildNode("nickname"));
        builder.then(NicknameCommand.buildNode("nick"));

        // The builder is returned unregistered and becomes reachable only once attached under a
        // root, as register does.
        return builder;
    }

    /**
     * One help line: the command text shown, the permission node to test, the level used as the
     * permission fallback or as the plain level check when permission is null, and the hover
     * description.
     */
    private record HelpEntry(String command, String permission, int fallbackLevel, String description) {}

    /**
     * Static table read by executeHelp in declaration order, so the order here is the display
     * order. User commands use level 0, while admin and staff commands use level 2. The table is
     * kept by hand apart from the registered tree, so a new command needs its own entry here to
     * appear in help, and its command text is also the source of the click suggestion.
     */
    private static final HelpEntry[] HELP_ENTRIES = {
        new HelpEntry("/jakesessentials wiki", null, 0, "Opens a link to the JakesEssentials wiki."),
        new HelpEntry("/jakesessentials general rules", "jakesessentials.rules", 0, "Views the server rules."),
        new HelpEntry("/jakesessentials general spawn", "jakesessentials.spawn", 0, "Teleports you to the spawn point."),
        new HelpEntry("/jakesessentials general home [name]", "jakesessentials.home", 0, "Teleports to your default home or specified home."),
        new HelpEntry("/jakesessentials general sethome [name]", "jakesessentials.sethome", 0, "Sets your default home or a named home."),
        new HelpEntry("/jakesessentials general delhome [name]", "jakesessentials.sethome", 0, "Deletes your default home or specified home."),
        new HelpEntry("/jakesessentials general homes", "jakesessentials.home", 0, "Lists all your saved homes."),
        new HelpEntry("/jakesessentials general pw", "jakesessentials.playerwarp", 0, "Opens the Player Warps GUI menu."),
        new HelpEntry("/jakesessentials general pw set <name>", "jakesessentials.playerwarp", 0, "Sets a new player warp at your location."),
        new HelpEntry("/jakesessentials general pw del <name>", "jakesessentials.playerwarp", 0, "Deletes one of your player warps."),
        new HelpEntry("/jakesessentials general pw tp <name>", "jakesessentials.playerwarp", 0, "Teleports to a player warp."),
        new HelpEntry("/jakesessentials general pw search <query>", "jakesessentials.playerwarp", 0, "Searches player warps by name or owner."),
        new HelpEntry("/jakesessentials general tpa <player>", "jakesessentials.tpa", 0, "Sends a teleport request to a player."),
        new HelpEntry("/jakesessentials general tpaccept", "jakesessentials.tpa", 0, "Accepts a pending teleport request."),
        new HelpEntry("/jakesessentials general tpreject", "jakesessentials.tpa", 0, "Rejects a pending teleport request."),
        new HelpEntry("/jakesessentials general tpahere <player>", "jakesessentials.tpahere", 0, "Asks a player to teleport to you."),
        new HelpEntry("/jakesessentials general rtp", "jakesessentials.rtp", 0, "Teleports to a random location in the world."),
        new HelpEntry("/jakesessentials general msg <player> <message>", "jakesessentials.msg", 0, "Sends a private message to a player."),
        new HelpEntry("/jakesessentials general reply <message>", "jakesessentials.msg", 0, "Replies to the last player who messaged you."),
        new HelpEntry("/jakesessentials general warp <name>", "jakesessentials.warp", 0, "Teleports you to the specified warp."),
        new HelpEntry("/jakesessentials general warps", "jakesessentials.warps", 0, "Lists all available warps."),
        new HelpEntry("/jakesessentials general listwarps", "jakesessentials.listwarps", 0, "Lists all available warps (alias)."),
        new HelpEntry("/jakesessentials general pc", "jakesessentials.partychat", 0, "Toggles party chat mode for yourself."),
        new HelpEntry("/jakesessentials general pc create <name> [player]", "jakesessentials.partychat", 0, "Creates a new party with an optional player."),
        new HelpEntry("/jakesessentials general pc invite <player>", "jakesessentials.partychat", 0, "Invites a player to your party."),
        new HelpEntry("/jakesessentials general pc accept [party]", "jakesessentials.partychat", 0, "Accepts a pending party invitation."),
        new HelpEntry("/jakesessentials general pc leave", "jakesessentials.partychat", 0, "Leaves your current party."),
        new HelpEntry("/jakesessentials general pc list", "jakesessentials.partychat", 0, "Lists members of your current party."),
        new HelpEntry("/jakesessentials general pc disband", "jakesessentials.partychat", 0, "Disbands your party (Leader only)."),
        new HelpEntry("/jakesessentials general nickname <name|off> [player]", "jakesessentials.nickname", 0, "Sets or clears a custom nickname for yourself or another player."),
        new HelpEntry("/jakesessentials general nick <name|off> [player]", "jakesessentials.nickname", 0, "Sets or clears a custom nickname for yourself or another player (alias)."),

        new HelpEntry("/jakesessentials reload", "jakesessentials.reload", 2, "Reloads the mod config and rules file."),
        new HelpEntry("/jakesessentials debug version", "jakesessentials.debug", 2, "Displays the current mod version."),
        new HelpEntry("/jakesessentials general fly [player]", "jakesessentials.fly", 2, "Toggles flight mode for yourself or others."),
        new HelpEntry("/jakesessentials general feed [player]", "jakesessentials.feed", 2, "Restores food level for yourself or others."),
        new HelpEntry("/jakesessentials general heal [player]", "jakesessentials.heal", 2, "Restores health level for yourself or others."),
        new HelpEntry("/jakesessentials general setspawn", "jakesessentials.setspawn", 2, "Sets the spawn point at your current location."),
        new HelpEntry("/jakesessentials general setwarp <name>", "jakesessentials.setwarp", 2, "Creates a new warp at your current location."),
        new HelpEntry("/jakesessentials general delwarp <name>", "jakesessentials.delwarp", 2, "Deletes the specified warp."),

        new HelpEntry("/jakesessentials staffhelper near [radius]", "jakesessentials.staffhelper.near", 2, "Lists nearby players."),
        new HelpEntry("/jakesessentials staffhelper vanish", "jakesessentials.staffhelper.vanish", 2, "Toggles vanish mode (invisibility to players)."),
        new HelpEntry("/jakesessentials staffhelper freeze <player>", "jakesessentials.staffhelper.freeze", 2, "Freezes or unfreezes a player."),
        new HelpEntry("/jakesessentials staffhelper mute <player> <duration> [reason]", "jakesessentials.staffhelper.mute", 2, "Mutes a player for a duration."),
        new HelpEntry("/jakesessentials staffhelper unmute <player>", "jakesessentials.staffhelper.unmute", 2, "Unmutes a muted player."),
        new HelpEntry("/jakesessentials staffhelper warn <player> [reason]", "jakesessentials.staffhelper.warn", 2, "Warns a player."),
        new HelpEntry("/jakesessentials staffhelper kick <player> [reason]", "jakesessentials.staffhelper.kick", 2, "Kicks a player from the server."),
        new HelpEntry("/jakesessentials staffhelper tempban <player> <duration> [reason]", "jakesessentials.staffhelper.tempban", 2, "Temporarily bans a player."),
        new HelpEntry("/jakesessentials staffhelper ban <player> [reason]", "jakesessentials.staffhelper.ban", 2, "Bans a player from the server."),
        new HelpEntry("/jakesessentials staffhelper unban <player>", "jakesessentials.staffhelper.unban", 2, "Unbans a banned player."),
        new HelpEntry("/jakesessentials staffhelper invsee <player>", "jakesessentials.staffhelper.invsee", 2, "Inspects a player's inventory."),
        new HelpEntry("/jakesessentials staffhelper endersee <player>", "jakesessentials.staffhelper.endersee", 2, "Inspects a player's ender chest."),
        new HelpEntry("/jakesessentials staffhelper player-info <player>", "jakesessentials.staffhelper.player-info", 2, "Displays detailed player statistics."),
        new HelpEntry("/jakesessentials staffhelper punishment-history <player>", "jakesessentials.staffhelper.punishment-history", 2, "Displays a player's moderation history."),
        new HelpEntry("/jakesessentials staffhelper punishment-history [<player>] clear (all|<time> <before|after>)", "jakesessentials.staffhelper.punishment-history.clear", 2, "Clears player or global punishment history."),
        
        new HelpEntry("/jakesessentials staffhelper sequence run <id>", "jakesessentials.sequence.run", 2, "Runs a named command sequence."),
        new HelpEntry("/jakesessentials staffhelper sequence stop [id]", "jakesessentials.sequence.stop", 2, "Halts running command sequence(s)."),
        new HelpEntry("/jakesessentials staffhelper sequence setup <id>", "jakesessentials.sequence.setup", 2, "Launches interactive chat sequence builder."),
        new HelpEntry("/jakesessentials staffhelper sequence delete <id>", "jakesessentials.sequence.delete", 2, "Deletes a sequence JSON definition."),
        new HelpEntry("/jakesessentials staffhelper sequence schedule create <id> <seq> <cron>", "jakesessentials.sequence.schedule", 2, "Creates a cron sequence schedule."),
        new HelpEntry("/jakesessentials staffhelper sequence list", "jakesessentials.sequence.list", 2, "Lists loaded sequences and active instances.")
    };

    /**
     * Prints a header, then one clickable line per entry the source passes, counting them so that
     * an empty result can be explained. Permissions are checked per entry at call time, so two
     * sources can see different lists.
     */
    private static int executeHelp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("§6=== JakesEssentials Command Help ==="), false);

        int count = 0;
        for (HelpEntry entry : HELP_ENTRIES) {
            // Entries with a permission go through Permissions.check with the entry's level as
            // fallback; only the wiki entry has none, and it uses the vanilla level check alone.
            boolean hasPerm = entry.permission() != null
                ? Permissions.check(src, entry.permission(), entry.fallbackLevel())
                : src.hasPermission(entry.fallbackLevel());

            if (hasPerm) {
                // Suggest only the part of the command before its first argument placeholder
                String clickSuggestion = entry.command();
                // Both bracket kinds are searched because both optional and required argument
                // placeholders mark where user input starts.
                int angleBrack = clickSuggestion.indexOf('<');
                int squareBrack = clickSuggestion.indexOf('[');
                int cutIdx = -1;

                // Cuts at whichever placeholder comes first. Example: "/jakesessentials general pc
                // create <name> [player]" has '<' before '[', so the cut keeps "/jakesessentials
                // general pc create " with its trailing space, leaving room for the argument.
                if (angleBrack != -1 && squareBrack != -1) {
                    cutIdx = Math.min(angleBrack, squareBrack);
                } else if (angleBrack != -1) {
                    cutIdx = angleBrack;
                } else if (squareBrack != -1) {
                    cutIdx = squareBrack;
                }

                // With no placeholder the full command is suggested, for example "/jakesessentials
                // general tpaccept". The punishment-history clear line cuts at its first '[',
                // leaving "/jakesessentials staffhelper punishment-history ".
                if (cutIdx != -1) {
                    clickSuggestion = clickSuggestion.substring(0, cutIdx);
                }

                // The copy is needed because the lambda below can capture only effectively final
                // locals.
                final String finalSuggestion = clickSuggestion;

                // The player reads the full command including placeholders; the click only inserts
                // the cut text into the chat box without running it, and the hover shows the
                // description.
                Component cmdComponent = Component.literal("§e" + entry.command())
                        .withStyle(style -> style
                                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, finalSuggestion))
                                .withHoverEvent(new HoverEvent(
                                        HoverEvent.Action.SHOW_TEXT,
                                        Component.literal("§aDescription: §f" + entry.description() + "\n§bClick to auto-fill command")
                                ))
                        );

                // Each entry is sent as its own chat message; the gray dash is plain, and only the
                // command part carries the click and hover style.
                src.sendSuccess(() -> Component.literal("§7- ").append(cmdComponent), false);
                count++;
            }
        }

        // count stays 0 only if every entry failed its check, the level 0 ones included.
        if (count == 0) {
            src.sendSuccess(() -> Component.literal("§cYou do not have permission to use any essentials commands."), false);
        }

        return 1;
    }
}
