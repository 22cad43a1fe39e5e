/*
 * Mutes an online player for a parsed duration with an optional reason, using two steps when a
 * player issues it. The prompt entries parse and check the time, then send a clickable message
 * whose command re-enters through the confirm or confirm-reason literal. Non-player sources skip
 * the prompt. The confirm path parses the time again and hands over to executeMuteDirectly, which
 * stores an absolute expiry time, records the punishment, saves the data, and sends the broadcast
 * or feedback and a notice to the target.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.config.MessageConfig;
import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.permission.Permissions;
import com.belrilia.jakesessentials.util.TextHelper;
import com.belrilia.jakesessentials.util.TimeHelper;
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

public class MuteCommand {
    /**
     * Branches after <time>: no further words prompts; "confirm" applies the mute; "confirm-reason
     * <text>" applies it with a reason; and any other trailing text is taken as a reason and
     * prompts. The time is a single string word.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("mute")
            .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.mute"))
            .then(Commands.argument("player", EntityArgument.player())
                .then(Commands.argument("time", StringArgumentType.string())
                    .executes(ctx -> executePrompt(ctx, null))
                    .then(Commands.literal("confirm")
                        .executes(ctx -> executeConfirm(ctx, null))
                    )
                    .then(Commands.literal("confirm-reason")
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                            .executes(ctx -> executeConfirm(ctx, StringArgumentType.getString(ctx, "reason")))
                        )
                    )
                    .then(Commands.argument("reason", StringArgumentType.greedyString())
                        .executes(ctx -> executePrompt(ctx, StringArgumentType.getString(ctx, "reason")))
                    )
                )
            );
    }

    private static int executePrompt(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        String timeStr = StringArgumentType.getString(ctx, "time");
        
        // Any result of zero or below is rejected, so both unparseable input and zero durations
        // fail here.
        long durationMs = TimeHelper.parseTimeToMs(timeStr);
        if (durationMs <= 0) { 
            ctx.getSource().sendFailure(Component.literal("§cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y"));
            return 0; 
        }
        
        // A source that is not a player cannot click a chat button, so it goes straight to the
        // mute.
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer)) {
            // Non-player sources bypass confirmation
            return executeMuteDirectly(ctx, target, timeStr, durationMs, reason);
        }
        
        String targetName = target.getName().getString();
        String timeFormatted = TimeHelper.formatRemainingTime(durationMs);
        
        // The target is written back by name and the reason by its raw text, so clicking resolves
        // the player again at that moment. For example, target <name>, time 1h and reason spam
        // give "/jakesessentials staffhelper mute <name> 1h confirm-reason spam".
        String confirmCmd = (reason != null && !reason.isEmpty()) 
            ? "/jakesessentials staffhelper mute " + targetName + " " + timeStr + " confirm-reason " + reason
            : "/jakesessentials staffhelper mute " + targetName + " " + timeStr + " confirm";
        
        String displayReason = (reason != null && !reason.isEmpty()) ? " for §e" + reason : "";
        String rawMsg = "§6[StaffHelper] §aAre you sure you want to mute §e" + targetName + " §afor §e" + timeFormatted + displayReason + "§a? §e§n[Click to Confirm]";
        Component prompt = TextHelper.clickableButton(rawMsg, "Click to confirm muting " + targetName, confirmCmd);
        
        // false keeps the prompt visible to the issuer only.
        ctx.getSource().sendSuccess(() -> prompt, false);
        return 1;
    }

    /**
     * The time is parsed again because the confirm command carries it only as text.
     */
    private static int executeConfirm(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        String timeStr = StringArgumentType.getString(ctx, "time");
        
        long durationMs = TimeHelper.parseTimeToMs(timeStr);
        if (durationMs <= 0) { 
            ctx.getSource().sendFailure(Component.literal("§cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y"));
            return 0; 
        }
        return executeMuteDirectly(ctx, target, timeStr, durationMs, reason);
    }
    
    private static int executeMuteDirectly(CommandContext<CommandSourceStack> ctx, ServerPlayer target, String timeStr, long durationMs, String reason) {
        MinecraftServer server = ctx.getSource().getServer();
        String targetName = target.getName().getString();
        
        PlayerData targetData = PlayerDataManager.loadOrCreate(server, target.getUUID(), targetName);
        // The mute is stored as an absolute epoch-millisecond expiry that replaces any earlier
        // value instead of extending it. With durationMs = 3,600,000, mutedUntil falls one hour
        // after this call.
        targetData.mutedUntil = System.currentTimeMillis() + durationMs;
        String staffName = ctx.getSource().getTextName();
        // A null or empty reason becomes "No reason specified" in the record and in every message.
        String displayReason = reason != null && !reason.isEmpty() ? reason : "No reason specified";
        // The raw time text, such as "4d", is stored in the record, not the parsed milliseconds.
        targetData.addPunishment("Mute", timeStr, displayReason, staffName);
        PlayerDataManager.save(server, targetData);
        String timeFormatted = TimeHelper.formatRemainingTime(durationMs);
        
        if (StaffHelperConfig.COMMON.broadcastMutes.get()) {
            server.getPlayerList().broadcastSystemMessage(
                MessageConfig.format(MessageConfig.COMMON.muteBroadcast,
                    "%target%", targetName,
                    "%duration%", timeFormatted,
                    "%reason%", displayReason,
                    "%staff%", staffName), false);
        } else {
            // The same muteBroadcast template goes to the issuer alone when broadcasting is off.
            // true lets it also go out as admin feedback.
            ctx.getSource().sendSuccess(() -> 
                MessageConfig.format(MessageConfig.COMMON.muteBroadcast,
                    "%target%", targetName,
                    "%duration%", timeFormatted,
                    "%reason%", displayReason,
                    "%staff%", staffName), true);
        }
        // The muted player is told the formatted duration whatever the broadcast setting is.
        target.sendSystemMessage(MessageConfig.format(MessageConfig.COMMON.msgMuted, "%time%", timeFormatted));
        return 1;
    }
}
