/*
 * Kicks an online player with a required reason. It first records a "Kick" punishment in the
 * target's stored player data and saves it, and only then disconnects the target. Afterwards it
 * either announces the kick to everyone or confirms it only to the issuer, depending on a config
 * flag.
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

public class KickCommand {
    /**
     * The player node has no executes of its own, so a reason must be given for the command to be
     * complete.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("kick")
            .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.kick"))
            .then(Commands.argument("player", EntityArgument.player())
                .then(Commands.argument("reason", StringArgumentType.greedyString())
                    .executes(KickCommand::execute)
                )
            );
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
        String reason = StringArgumentType.getString(ctx, "reason");
        MinecraftServer server = ctx.getSource().getServer();
        String targetName = target.getName().getString();
        // The source's text name is used, so the record and messages also work when the kick comes
        // from a non-player source.
        String staffName = ctx.getSource().getTextName();
        
        // The data is loaded or created by UUID before the disconnect, so the record is saved even
        // for a player with no stored data yet. "N/A" fills the duration field because a kick has
        // none.
        PlayerData targetData = PlayerDataManager.loadOrCreate(server, target.getUUID(), targetName);
        targetData.addPunishment("Kick", "N/A", reason, staffName);
        PlayerDataManager.save(server, targetData);
        
        // The disconnect screen text uses section-sign color codes around the reason and the staff
        // name.
        target.connection.disconnect(Component.literal("§cYou have been kicked!\n\n§7Reason: §e" + reason + "\n\n§7Kicked by: §c" + staffName));
        
        if (StaffHelperConfig.COMMON.broadcastKicks.get()) {
            server.getPlayerList().broadcastSystemMessage(Component.literal("§c[StaffHelper] §e" + targetName + " §chas been kicked by §e" + staffName + " §cfor: §e" + reason), false);
        } else {
            // Only shown when broadcasting is off. Passing true lets this feedback also go out as
            // admin feedback.
            ctx.getSource().sendSuccess(() -> Component.literal("§aKicked §e" + targetName + " §afor: §e" + reason), true);
        }
        
        return 1;
    }
}
