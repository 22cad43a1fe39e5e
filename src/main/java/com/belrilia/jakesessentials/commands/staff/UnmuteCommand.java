/*
 * Handles /unmute by resolving an online target, loading or creating their stored record, and
 * failing with a message when that record is not muted. Otherwise it zeroes the mute timestamp,
 * adds an "Unmute" history entry under the staff source's name and saves the record. It then
 * either broadcasts to everyone or confirms to the staff member, depending on broadcastMutes, and
 * finally tells the target.
 */
package com.belrilia.jakesessentials.commands.staff;

import com.belrilia.jakesessentials.config.StaffHelperConfig;
import com.belrilia.jakesessentials.data.PlayerData;
import com.belrilia.jakesessentials.data.PlayerDataManager;
import com.belrilia.jakesessentials.permission.Permissions;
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
 * Usage: /unmute <player>
 * Lifts an active mute punishment from the target player.
 * Clears the mutedUntil timestamp value and logs the action in history.
 */
public class UnmuteCommand {

    /**
     * Only sources that pass the admin check for the unmute node can see or run this. The player
     * argument resolves a single online player, so offline players cannot be unmuted this way.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("unmute")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.unmute"))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(UnmuteCommand::execute));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        MinecraftServer server = ctx.getSource().getServer();
        String targetName = target.getName().getString();

        PlayerData targetData = PlayerDataManager.loadOrCreate(server, target.getUUID(), targetName);

        // Returning 0 signals failure to Brigadier, and the record is left unsaved with its
        // history untouched.
        if (!targetData.isMuted()) {
            ctx.getSource().sendFailure(Component.literal("§e" + targetName + " §cis not muted!"));
            return 0;
        }

        targetData.mutedUntil = 0L; // Clear instantly

        String staffName = ctx.getSource().getTextName();
        // The reason is fixed to "N/A" because unmuting takes no reason. The entry is added before
        // save so the cleared timestamp and the history change are written together.
        targetData.addPunishment("Unmute", "N/A", staffName);
        PlayerDataManager.save(server, targetData);

        // Broadcast unmute
        if (StaffHelperConfig.COMMON.broadcastMutes.get()) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("§6[StaffHelper] §e" + targetName + " §ahas been unmuted."), false
            );
        } else {
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "§aUnmuted player §e" + targetName + "§a."
            ), true);
        }

        // Notify player
        target.sendSystemMessage(Component.literal("§aYou have been unmuted."));
        return 1;
    }
}
