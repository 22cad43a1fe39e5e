/*
 * Builds the "punishment-history" staff command, which lists a player's recorded punishments or
 * deletes entries by age for one player or for every stored player file. buildNode wires the bare
 * player argument to execute and four clear paths into executeClear: global or per-player, each
 * taking either "all" or a duration followed by "before" or "after". executeClear validates the
 * duration, resolves the data, lets clearData do the removal and saves the result. clearData
 * changes the list returned by getPunishmentHistory in place and returns how many entries it
 * removed. Clearing needs its own narrower permission on top of the one for viewing.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.PlayerLookupHelper;
import com.belrilia.jakesessentials.util.TimeHelper;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PunishmentHistoryCommand {

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        // The global clear branches pass a null player name, which executeClear uses to choose the
        // all-files path; "all" passes a null relation, while timed branches pass the literal
        // "before" or "after" along with the typed duration string.
        return Commands.literal("punishment-history").requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.punishment-history")).then(Commands.literal("clear").requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.punishment-history.clear")).then(Commands.literal("all").executes(ctx -> executeClear(ctx, null, "all", null))).then(Commands.argument("time", StringArgumentType.word()).then(Commands.literal("before").executes(ctx -> executeClear(ctx, null, StringArgumentType.getString(ctx, "time"), "before"))).then(Commands.literal("after").executes(ctx -> executeClear(ctx, null, StringArgumentType.getString(ctx, "time"), "after"))))).then(Commands.argument("player", StringArgumentType.word()).suggests(PlayerLookupHelper.ALL_PLAYERS_SUGGESTION).executes(PunishmentHistoryCommand::execute).then(Commands.literal("clear").requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.punishment-history.clear")).then(Commands.literal("all").executes(ctx -> executeClear(ctx, StringArgumentType.getString(ctx, "player"), "all", null))).then(Commands.argument("time", StringArgumentType.word()).then(Commands.literal("before").executes(ctx -> executeClear(ctx, StringArgumentType.getString(ctx, "player"), StringArgumentType.getString(ctx, "time"), "before"))).then(Commands.literal("after").executes(ctx -> executeClear(ctx, StringArgumentType.getString(ctx, "player"), StringArgumentType.getString(ctx, "time"), "after"))))));
    }

    /**
     * Returns 0 only when no stored data is found; an empty history still counts as success and
     * gets its own message.
     */
    private static int execute(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        String targetName = StringArgumentType.getString(ctx, "player");

        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);

        PlayerData targetData = targetPlayer != null ? PlayerDataManager.loadOrCreate(server, targetPlayer.getUUID(), targetPlayer.getName().getString()) : PlayerDataManager.loadByUuidOrName(server, targetName);

        if (targetData == null) {
            ctx.getSource().sendFailure(Component.literal("§cNo data found for player: " + targetName));
            return 0;
        }

        List<PlayerData.PunishmentEntry> history = targetData.getPunishmentHistory();
        if (history.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("§aNo punishments recorded for §e" + targetData.playerName), false);
            return 1;
        }

        ctx.getSource().sendSuccess(() -> Component.literal("§6=== Punishment History for §e" + targetData.playerName + " §6==="), false);

        // Send individual lines for each punishment
        for (PlayerData.PunishmentEntry entry : history) {
            StringBuilder sb = new StringBuilder();
            // Each entry becomes one line of date, action, duration and staff member, in the order
            // the history list holds them.
            sb.append(String.format("§e%s §7| §c%s §7| §6%s §7| §e%s", entry.dateTime, entry.action, entry.duration, entry.staffMember));

            // The reason column is added only when a reason is present and non-empty, so entries
            // without one have four columns instead of five.
            if (entry.reason != null && !entry.reason.isEmpty()) {
                sb.append(" §7| §d").append(entry.reason);
            }

            String line = sb.toString();
            ctx.getSource().sendSuccess(() -> Component.literal(line), false);
        }

        return 1;
    }

    /**
     * mode is either "all" or a duration string such as 30d; relation is "before", "after" or
     * null, and targetPlayerName null means every stored player.
     */
    private static int executeClear(CommandContext<CommandSourceStack> ctx, String targetPlayerName, String mode, String relation) {
        MinecraftServer server = ctx.getSource().getServer();

        // The duration is checked before any file is loaded or saved, so a bad string such as
        // "abc" fails with nothing changed; parseTimeToMs signals a bad string with a negative
        // result.
        if (!"all".equalsIgnoreCase(mode)) {
            long durationMs = TimeHelper.parseTimeToMs(mode);
            if (durationMs < 0) {
                ctx.getSource().sendFailure(Component.literal("§cInvalid duration format. Use e.g. 30d, 12h, 45m."));
                return 0;
            }
        }

        if (targetPlayerName != null) {
            ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetPlayerName);

            PlayerData targetData = targetPlayer != null ? PlayerDataManager.loadOrCreate(server, targetPlayer.getUUID(), targetPlayer.getName().getString()) : PlayerDataManager.loadByUuidOrName(server, targetPlayerName);

            if (targetData == null) {
                ctx.getSource().sendFailure(Component.literal("§cNo data found for player: " + targetPlayerName));
                return 0;
            }

            int cleared = clearData(targetData, mode, relation);
            // The per-player path saves even when nothing was removed, whereas the global path
            // below saves only changed records.
            PlayerDataManager.save(server, targetData);

            // Passing true marks this feedback for broadcast to other operators, unlike the
            // read-only history output, which is sent only to the caller.
            ctx.getSource().sendSuccess(() -> Component.literal("§aCleared " + cleared + " punishment history entries for §e" + targetData.playerName), true);
            return 1;
        } else {
            // Global clear
            int totalCleared = 0;
            int totalPlayersAffected = 0;

            try {
                java.nio.file.Path dir = PlayerDataManager.getPlayerDataDir(server);
                if (java.nio.file.Files.exists(dir)) {
                    List<java.nio.file.Path> jsonFiles;

                    try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(dir)) {
                        // The listing is collected into a list inside try-with-resources, so the
                        // directory stream is closed before the loop starts saving files.
                        jsonFiles = files.filter(p -> p.toString().endsWith(".json")).toList();
                    }

                    for (java.nio.file.Path path : jsonFiles) {
                        // The file name minus its extension is passed as the lookup key for
                        // loadByUuidOrName.
                        String uuidStr = path.getFileName().toString().replace(".json", "");
                        PlayerData data = PlayerDataManager.loadByUuidOrName(server, uuidStr);
                        if (data != null) {
                            int cleared = clearData(data, mode, relation);
                            // Only records that actually lost entries are saved and counted, so
                            // the player total reflects affected players rather than files
                            // scanned.
                            if (cleared > 0) {
                                PlayerDataManager.save(server, data);
                                totalCleared += cleared;
                                totalPlayersAffected++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while listing, loading or saving ends the command with a failure;
                // records saved before the error keep their changes.
                ctx.getSource().sendFailure(Component.literal("§cFailed to clear global punishment history: " + e.getMessage()));
                return 0;
            }

            int finalCleared = totalCleared;
            int finalAffected = totalPlayersAffected;
            ctx.getSource().sendSuccess(() -> Component.literal("§aGlobally cleared " + finalCleared + " punishment history entries across " + finalAffected + " players."), true);
            return 1;
        }
    }

    private static int clearData(PlayerData data, String mode, String relation) {
        if ("all".equalsIgnoreCase(mode)) {
            int size = data.getPunishmentHistory().size();
            data.getPunishmentHistory().clear();
            return size;
        }

        long durationMs = TimeHelper.parseTimeToMs(mode);
        if (durationMs < 0) return 0;

        // cutoff is now minus the duration, e.g. "30d" gives a point 30 days ago; "before" removes
        // entries older than that point, "after" removes entries at or since it.
        long cutoff = System.currentTimeMillis() - durationMs;

        int initialSize = data.getPunishmentHistory().size();
        if ("before".equalsIgnoreCase(relation)) {
            data.getPunishmentHistory().removeIf(entry -> entry.timestamp < cutoff);
        } else if ("after".equalsIgnoreCase(relation)) {
            data.getPunishmentHistory().removeIf(entry -> entry.timestamp >= cutoff);
        }

        // If relation is neither "before" nor "after", nothing is removed and the difference is 0.
        return initialSize - data.getPunishmentHistory().size();
    }
}
