/*
 * Builds the /freeze and /unfreeze command trees, both gated on the freeze permission. A freeze
 * issued by a player first gets a clickable prompt whose command re-enters this tree through a
 * confirm or confirm-reason branch. A freeze from any other source, or through a confirm branch,
 * is applied at once. Applying a freeze sets PlayerData.frozenUntil (-1 for infinite, otherwise an
 * epoch-millisecond expiry), appends a punishment record, saves the data, calls FreezeManager and
 * announces the freeze. Unfreeze accepts online or stored players, resets frozenUntil to 0 as the
 * not-frozen value, saves and clears the position in FreezeManager.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.feature.freeze.FreezeManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.PlayerLookupHelper;
import com.belrilia.jakesessentials.util.TimeHelper;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class FreezeCommand {

    /**
     * The time argument is a single word or a quoted string, and a greedy reason may follow it. A
     * reason typed without "confirm-reason" leads to the prompt, and the prompt's command then
     * uses confirm-reason.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildFreezeNode() {
        return Commands.literal("freeze")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.freeze"))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> executePrompt(ctx, null, null))
                        .then(Commands.literal("confirm")
                                .executes(ctx -> executeConfirm(ctx, null, null))
                        )
                        .then(Commands.argument("time", StringArgumentType.string())
                                .executes(ctx -> executePrompt(ctx, StringArgumentType.getString(ctx, "time"), null))
                                .then(Commands.literal("confirm")
                                        .executes(ctx -> executeConfirm(ctx, StringArgumentType.getString(ctx, "time"), null))
                                )
                                .then(Commands.literal("confirm-reason")
                                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                                .executes(ctx -> executeConfirm(ctx, StringArgumentType.getString(ctx, "time"), StringArgumentType.getString(ctx, "reason")))
                                        )
                                )
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> executePrompt(ctx, StringArgumentType.getString(ctx, "time"), StringArgumentType.getString(ctx, "reason")))
                                )
                        )
                );
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildUnfreezeNode() {
        return Commands.literal("unfreeze")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.freeze"))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(PlayerLookupHelper.ALL_PLAYERS_SUGGESTION)
                        .executes(FreezeCommand::executeUnfreeze)
                );
    }

    /**
     * A missing or empty time uses the configured default hours, unless that default is -1;
     * "infinite" or "inf" gives -1; any other text goes to TimeHelper. For example, a default of 2
     * hours gives 2 × 60 × 60 × 1000 = 7,200,000 ms.
     */
    private static long resolveDurationMs(String timeStr) {
        if (timeStr == null || timeStr.isEmpty() || "infinite".equalsIgnoreCase(timeStr) || "inf".equalsIgnoreCase(timeStr)) {
            int configHours = StaffHelperConfig.COMMON.defaultFreezeDurationHours.get();
            // The inner inf checks make an explicit "infinite" ignore the config default. The long
            // literals keep the product from overflowing int: 1000 hours is 3.6 billion ms.
            if (configHours != -1 && !"infinite".equalsIgnoreCase(timeStr) && !"inf".equalsIgnoreCase(timeStr)) {
                return configHours * 60L * 60L * 1000L;
            }
            return -1L;
        }
        return TimeHelper.parseTimeToMs(timeStr);
    }

    private static int executePrompt(CommandContext<CommandSourceStack> ctx, String timeStr, String reason) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        long durationMs = resolveDurationMs(timeStr);

        // Only an explicit, non-infinite time can be rejected, and a parsed value of zero or less
        // counts as invalid. A missing time whose default is -1 is treated as infinite.
        if (timeStr != null && !"infinite".equalsIgnoreCase(timeStr) && !"inf".equalsIgnoreCase(timeStr) && durationMs <= 0) {
            ctx.getSource().sendFailure(net.minecraft.network.chat.Component.literal("§cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y, or infinite"));
            return 0;
        }

        // Only player sources get the confirmation prompt; the console and other sources fall
        // through to an immediate freeze.
        if (ctx.getSource().getEntity() instanceof ServerPlayer) {
            String targetName = target.getName().getString();
            String timeFormatted = durationMs == -1 ? "infinite" : TimeHelper.formatRemainingTime(durationMs);
            
            String confirmCmd;
            if (reason != null && !reason.isEmpty()) {
                // With a reason, the time always appears, as "infinite" if absent, because
                // confirm-reason sits under the time argument; for example "/jakesessentials
                // staffhelper freeze <name> 1h confirm-reason spam".
                confirmCmd = "/jakesessentials staffhelper freeze " + targetName + " " + (timeStr != null ? timeStr : "infinite") + " confirm-reason " + reason;
            } else {
                confirmCmd = "/jakesessentials staffhelper freeze " + targetName + (timeStr != null ? " " + timeStr : "") + " confirm";
            }
            
            String displayReason = (reason != null && !reason.isEmpty()) ? " for §e" + reason : "";
            String rawMsg = "§6[StaffHelper] §aAre you sure you want to freeze §e" + targetName + " §afor §e" + timeFormatted + displayReason + "§a? §e§n[Click to Confirm]";
            
            net.minecraft.network.chat.Component prompt = com.belrilia.jakesessentials.util.TextHelper.clickableButton(
                    rawMsg,
                    "Click to confirm freezing " + targetName,
                    confirmCmd
            );
            // The false flag keeps the prompt from being echoed to other operators.
            ctx.getSource().sendSuccess(() -> prompt, false);
            return 1;
        }

        return executeFreezeDirectly(ctx, target, timeStr, durationMs, reason);
    }

    private static int executeConfirm(CommandContext<CommandSourceStack> ctx, String timeStr, String reason) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        // The duration is resolved again from the text, so the config default is read at confirm
        // time rather than at prompt time.
        long durationMs = resolveDurationMs(timeStr);

        if (timeStr != null && !"infinite".equalsIgnoreCase(timeStr) && !"inf".equalsIgnoreCase(timeStr) && durationMs <= 0) {
            ctx.getSource().sendFailure(net.minecraft.network.chat.Component.literal("§cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y, or infinite"));
            return 0;
        }

        return executeFreezeDirectly(ctx, target, timeStr, durationMs, reason);
    }

    private static int executeFreezeDirectly(CommandContext<CommandSourceStack> ctx, ServerPlayer target, String timeStr, long durationMs, String reason) {
        MinecraftServer server = ctx.getSource().getServer();
        String targetName = target.getName().getString();

        PlayerData targetData = PlayerDataManager.loadOrCreate(server, target.getUUID(), targetName);
        // For example, "1h" parsed to 3,600,000 ms stores the current time plus 3,600,000.
        targetData.frozenUntil = (durationMs == -1) ? -1L : System.currentTimeMillis() + durationMs;

        String staffName = ctx.getSource().getTextName();
        // The raw time text is shown when one was given. Otherwise the value is "infinite" for -1,
        // or whole hours by integer division, so 7,200,000 ms is shown as "2h".
        String displayTime = timeStr != null ? timeStr : (durationMs == -1 ? "infinite" : (durationMs / 3600000L) + "h");
        String displayReason = (reason != null && !reason.isEmpty()) ? reason : "No reason specified";
        targetData.addPunishment("Freeze", displayTime, displayReason, staffName);

        // The data is saved before FreezeManager is called and any message is sent.
        PlayerDataManager.save(server, targetData);

        // The call is made only for its effect on FreezeManager's stored position; its return
        // value is not used.
        FreezeManager.getOrCreateFrozenPosition(target);

        String timeFormatted = (durationMs == -1) ? "infinite" : TimeHelper.formatRemainingTime(durationMs);
        // When broadcasting is on, every player sees the message. When it is off, only the source
        // gets it as feedback, also relayed to operators.
        if (StaffHelperConfig.COMMON.broadcastFreezes.get()) {
            server.getPlayerList().broadcastSystemMessage(MessageConfig.format(MessageConfig.COMMON.freezeBroadcast,
                    "%target%", targetName, "%time%", timeFormatted, "%reason%", displayReason, "%staff%", staffName), false);
        } else {
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.freezeBroadcast,
                    "%target%", targetName, "%time%", timeFormatted, "%reason%", displayReason, "%staff%", staffName), true);
        }

        // The target is notified whichever announcement path was taken.
        target.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.freezeNotice,
                "%time%", timeFormatted, "%reason%", displayReason));

        return 1;
    }

    private static int executeUnfreeze(CommandContext<CommandSourceStack> ctx) {
        MinecraftServer server = ctx.getSource().getServer();
        String targetName = StringArgumentType.getString(ctx, "player");
        // An online player is matched by exact name; otherwise this is null and stored data is
        // searched.
        ServerPlayer targetPlayer = server.getPlayerList().getPlayerByName(targetName);

        PlayerData targetData = targetPlayer != null
                ? PlayerDataManager.loadOrCreate(server, targetPlayer.getUUID(), targetPlayer.getName().getString())
                : PlayerDataManager.loadByUuidOrName(server, targetName);

        // A null result means no data was found under that uuid or name, so nothing is changed.
        if (targetData == null) {
            ctx.getSource().sendFailure(net.minecraft.network.chat.Component.literal("§cNo data found for player: " + targetName));
            return 0;
        }

        // Only 0 is rejected. Any other value, including -1 or a past expiry, goes on to be
        // cleared.
        if (targetData.frozenUntil == 0) {
            ctx.getSource().sendFailure(net.minecraft.network.chat.Component.literal("§e" + targetData.playerName + " §cis not frozen!"));
            return 0;
        }

        targetData.frozenUntil = 0L;
        PlayerDataManager.save(server, targetData);

        if (targetPlayer != null) {
            FreezeManager.clearFrozenPosition(targetPlayer.getUUID());
            targetPlayer.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.unfreezeNotice));
        } else {
            try {
                // A stored uuid that does not parse throws, and the error is ignored, so the saved
                // unfreeze still stands.
                FreezeManager.clearFrozenPosition(java.util.UUID.fromString(targetData.uuid));
            } catch (Exception ignored) {}
        }

        // The unfreeze is announced in the same way as the freeze, using the stored player name.
        if (StaffHelperConfig.COMMON.broadcastFreezes.get()) {
            server.getPlayerList().broadcastSystemMessage(MessageConfig.format(MessageConfig.COMMON.unfreezeBroadcast,
                    "%target%", targetData.playerName), false);
        } else {
            ctx.getSource().sendSuccess(() -> MessageConfig.format(MessageConfig.COMMON.unfreezeBroadcast,
                    "%target%", targetData.playerName), true);
        }

        return 1;
    }
}
