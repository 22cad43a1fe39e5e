/*
 * Records a warning against an online player without otherwise restricting them. It loads or
 * creates the target's stored record and privately alerts the staff member when an earlier warning
 * already falls inside the configured window. It then always adds a "Warn" history entry, saves,
 * messages the target, and either broadcasts or confirms to staff depending on broadcastWarnings.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.permission.Permissions;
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

/**
 * Usage: /warn <player> <reason>
 * Lightweight punishment: notifies but does NOT ban or mute the player.
 * Writes the warning to history.
 */
public class WarnCommand {

    /**
     * The reason is a greedy string, so it must come last and takes every remaining word, spaces
     * included. Both arguments are required before execute runs.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("warn")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.warn"))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(WarnCommand::execute)));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        String reason = StringArgumentType.getString(ctx, "reason");
        MinecraftServer server = ctx.getSource().getServer();
        String targetName = target.getName().getString();
        String staffName = ctx.getSource().getTextName();

        PlayerData targetData = PlayerDataManager.loadOrCreate(server, target.getUUID(), targetName);

        // Spam check: did they already get warned in the configured window?
        long warningDurationMs = StaffHelperConfig.COMMON.warningDurationHours.get() * 3600000L;
        // This check runs before the new entry is added, so the warning being issued now is not
        // counted against itself. It only informs the staff member and never stops the warning.
        if (targetData.hasWarningInLast(warningDurationMs)) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "§e[StaffHelper] Warning: " + targetName + " already has an active warning within the last " +
                            StaffHelperConfig.COMMON.warningDurationHours.get() + " hours!"
            ), false);
        }

        // Record the warning
        targetData.addPunishment("Warn", reason, staffName);
        // Saving after addPunishment writes the new history entry; without it the warning would
        // exist only in the loaded object.
        PlayerDataManager.save(server, targetData);

        // Notify target
        target.sendSystemMessage(Component.literal("§cYou have been warned for: §e" + reason));

        // Broadcast if configured
        if (StaffHelperConfig.COMMON.broadcastWarnings.get()) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("§c[StaffHelper] §e" + targetName + " §chas been warned by §e" + staffName + " §cfor: §e" + reason), false
            );
        } else {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "§aWarned §e" + targetName + " §afor: §e" + reason
            ), true);
        }

        return 1;
    }
}
