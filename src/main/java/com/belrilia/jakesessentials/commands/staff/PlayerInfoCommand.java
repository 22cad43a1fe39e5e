/*
 * Builds and runs a staff command that prints a chat report about one player, whether online or
 * offline. buildNode puts the "player-info" literal behind an admin permission check, adds a
 * single-word player argument with suggestions from PlayerLookupHelper, and hands execution to
 * execute. execute resolves the player's stored data. It then sends lines for name, UUID, online
 * state, first join, playtime, vanish and fly flags, ban, mute and freeze state, and any warnings
 * still inside the configured window. It ends with a clickable button that runs the
 * punishment-history command. Durations are rendered by TimeHelper.formatRemainingTime, and times
 * are compared against the system clock in milliseconds.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.PlayerLookupHelper;
import com.belrilia.jakesessentials.util.TimeHelper;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;

public class PlayerInfoCommand {

    /**
     * Returns a builder instead of registering it, so the caller chooses where the node sits in
     * the command tree; only the player argument carries an executor, so the bare literal alone
     * does not run anything.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("player-info")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.player-info"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(PlayerLookupHelper.ALL_PLAYERS_SUGGESTION)
                        .executes(PlayerInfoCommand::execute));
    }

    /**
     * Returns 0 when no stored data can be found and 1 otherwise; every report line is sent with
     * the broadcast flag false, so only the caller sees it.
     */
    private static int execute(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        String targetName = StringArgumentType.getString(ctx, "player");

        // Only connected players match here; an offline name yields null and falls through to the
        // stored-data lookup below.
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);

        // Online targets go through loadOrCreate with their live UUID and current name; offline
        // targets use loadByUuidOrName on the raw argument, which can return null and leads to the
        // failure branch.
        PlayerData targetData = targetPlayer != null ? PlayerDataManager.loadOrCreate(server, targetPlayer.getUUID(), targetPlayer.getName().getString()) : PlayerDataManager.loadByUuidOrName(server, targetName);

        if (targetData == null) {
            ctx.getSource().sendFailure(Component.literal("§cNo data found for player: " + targetName));
            return 0;
        }

        ctx.getSource().sendSuccess(() -> Component.literal("§6=== Player Info: §e" + targetData.playerName + " §6==="), false);

        // IGN Click
        Component ignLine = Component.literal("§6IGN: §e").append(Component.literal(targetData.playerName).withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, targetData.playerName)).withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§eClick to copy IGN")))));
        ctx.getSource().sendSuccess(() -> ignLine, false);

        // UUID Click
        Component uuidLine = Component.literal("§6UUID: §e").append(Component.literal(targetData.uuid).withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, targetData.uuid)).withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§eClick to copy UUID")))));
        ctx.getSource().sendSuccess(() -> uuidLine, false);

        // Online state comes from whether the name matched a connected player, not from any stored
        // field; the same flag decides below whether live session time is added to playtime.
        boolean isOnline = targetPlayer != null;
        if (isOnline) {
            ctx.getSource().sendSuccess(() -> Component.literal("§6IsOnline: §aTrue"), false);
        } else {
            String lastOnlineStr = "Never";
            // A lastOnline of zero or less is treated as no recorded time and is shown as "Never".
            if (targetData.lastOnline > 0) {
                lastOnlineStr = TimeHelper.formatRemainingTime(System.currentTimeMillis() - targetData.lastOnline) + " ago";
            }
            // lastOnlineStr is reassigned above, so a final copy is needed for the lambda passed
            // to sendSuccess to capture it.
            String finalLastOnlineStr = lastOnlineStr;
            ctx.getSource().sendSuccess(() -> Component.literal("§6IsOnline: §cFalse §7(§eLast Online: " + finalLastOnlineStr + "§7)"), false);
        }

        String firstJoinedStr = "N/A";
        if (targetData.firstJoined > 0) {
            // The date is rendered in the server's default time zone, so the same timestamp can
            // read differently on servers in different zones.
            String formattedDate = Instant.ofEpochMilli(targetData.firstJoined).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            long agoMs = System.currentTimeMillis() - targetData.firstJoined;
            firstJoinedStr = formattedDate + " §7(§e" + TimeHelper.formatRemainingTime(agoMs) + " ago§7)";
        }
        String finalFirstJoinedStr = firstJoinedStr;
        ctx.getSource().sendSuccess(() -> Component.literal("§6First Joined: §e" + finalFirstJoinedStr), false);

        // playTime is the stored total; for an online player with a recorded login, the time since
        // that login is added, e.g. 3,600,000 stored plus 600,000 since login gives 4,200,000 ms
        // (70 minutes).
        long currentPlaytime = targetData.playTime;
        if (isOnline && targetData.lastLoginTime > 0) {
            currentPlaytime += (System.currentTimeMillis() - targetData.lastLoginTime);
        }
        String playtimeStr = TimeHelper.formatRemainingTime(currentPlaytime);
        ctx.getSource().sendSuccess(() -> Component.literal("§6Playtime: §e" + playtimeStr), false);

        // Simple True/False properties
        ctx.getSource().sendSuccess(() -> Component.literal("§6IsVanished: " + (targetData.vanished ? "§aTrue" : "§cFalse")), false);
        ctx.getSource().sendSuccess(() -> Component.literal("§6/fly enabled: " + (targetData.flyEnabled ? "§aTrue" : "§cFalse")), false);

        // Check ban status
        GameProfile profile = new GameProfile(UUID.fromString(targetData.uuid), targetData.playerName);
        // The profile built just above, from the stored UUID string and name, is what the server's
        // user ban list is queried with; UUID.fromString throws if the stored uuid is not in
        // standard UUID form.
        UserBanList banList = server.getPlayerList().getBans();

        if (banList.isBanned(profile)) {
            UserBanListEntry entry = banList.get(profile);
            // A listed ban with no entry or no expiry date is reported as permanent.
            if (entry != null && entry.getExpires() != null) {
                long remaining = entry.getExpires().getTime() - System.currentTimeMillis();
                // A timed ban still listed after its expiry has passed is reported as not banned,
                // with "Expired" shown.
                if (remaining > 0) {
                    ctx.getSource().sendSuccess(() -> Component.literal("§6Banned: §cYes §7(§e" + TimeHelper.formatRemainingTime(remaining) + " remaining§7)"), false);
                } else {
                    ctx.getSource().sendSuccess(() -> Component.literal("§6Banned: §aNo §7(§eExpired§7)"), false);
                }
            } else {
                ctx.getSource().sendSuccess(() -> Component.literal("§6Banned: §cYes §7(§ePermanent§7)"), false);
            }
        } else {
            ctx.getSource().sendSuccess(() -> Component.literal("§6Banned: §aNo"), false);
        }

        // Check mute status
        if (targetData.isMuted()) {
            // Whether the player is muted and how long remains both come from PlayerData, not from
            // this command.
            ctx.getSource().sendSuccess(() -> Component.literal("§6Muted: §cYes §7(§e" + TimeHelper.formatRemainingTime(targetData.getMuteTimeRemaining()) + " remaining§7)"), false);
        } else {
            ctx.getSource().sendSuccess(() -> Component.literal("§6Muted: §aNo"), false);
        }

        // Check freeze status
        if (targetData.frozenUntil == -1) {
            // frozenUntil of -1 marks an indefinite freeze; any other value is a deadline in epoch
            // milliseconds, and one at or before now counts as not frozen.
            ctx.getSource().sendSuccess(() -> Component.literal("§6Frozen: §cYes §7(§eInfinite§7)"), false);
        } else if (targetData.frozenUntil > System.currentTimeMillis()) {
            long remaining = targetData.frozenUntil - System.currentTimeMillis();
            ctx.getSource().sendSuccess(() -> Component.literal("§6Frozen: §cYes §7(§e" + TimeHelper.formatRemainingTime(remaining) + " remaining§7)"), false);
        } else {
            ctx.getSource().sendSuccess(() -> Component.literal("§6Frozen: §aNo"), false);
        }

        // Warn expiration checking inside playerinfo
        long warnDurationMs = StaffHelperConfig.COMMON.warningDurationHours.get() * 3600000L;
        // The configured hours become the warning window in milliseconds, e.g. 24 hours is
        // 86,400,000 ms; an entry counts as active when its action equals "Warn" ignoring case and
        // its timestamp is later than now minus that window.
        List<PlayerData.PunishmentEntry> activeWarns = new ArrayList<>();
        long cutoff = System.currentTimeMillis() - warnDurationMs;
        for (PlayerData.PunishmentEntry entry : targetData.getPunishmentHistory()) {
            if ("Warn".equalsIgnoreCase(entry.action) && entry.timestamp > cutoff) {
                activeWarns.add(entry);
            }
        }

        if (!activeWarns.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("§6Active Warnings:"), false);
            for (PlayerData.PunishmentEntry entry : activeWarns) {
                // Time left is the window minus the entry's age, e.g. a 24-hour window and a warn
                // given 10 hours ago leaves 14 hours.
                long remainingMs = warnDurationMs - (System.currentTimeMillis() - entry.timestamp);
                String remainingStr = TimeHelper.formatRemainingTime(remainingMs);
                ctx.getSource().sendSuccess(() -> Component.literal("§7 - §c" + entry.duration + " §7(by §e" + entry.staffMember + "§7, expires in §e" + remainingStr + "§7)"), false);
            }
        }

        // RUN_COMMAND makes the viewer's client send the punishment-history command for the stored
        // name, so that command's own permission checks apply to whoever clicks.
        Component historyBtn = Component.literal("§6Punishments: ").append(Component.literal("§b[Punishment History]").withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jakesessentials staffhelper punishment-history " + targetData.playerName)).withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("§eClick to view punishment history")))));
        ctx.getSource().sendSuccess(() -> historyBtn, false);

        return 1;
    }
}
